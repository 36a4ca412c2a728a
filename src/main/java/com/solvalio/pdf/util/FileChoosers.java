/*
 * Runs a save dialog that opens in a given folder with a proposed name, adds a default extension,
 * and can ask before an existing file is replaced.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.common.CommonStrings;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * File choosers.
 */
public class FileChoosers {
	/**
	 * The folder a chooser opens in.
	 */
	public static final File DEFAULT_DIRECTORY = new File(System.getProperty("user.home")); //$NON-NLS-1$

	/**
	 * Asks where to save a file.
	 * 
	 * @param name
	 *            the proposed file name
	 * @param confirmOverwrite
	 *            whether to ask before an existing file is chosen
	 * @param extension
	 *            added to a chosen name that has no extension
	 * @return the chosen file, or null when the user cancels
	 */
	public static File chooseSaveFile(Component parent, String name, boolean confirmOverwrite, File directory,
			FileFilter[] filters, FileFilter filter, String extension) {
		JFileChooser chooser = new JFileChooser(directory);
		for (FileFilter f : filters) {
			chooser.addChoosableFileFilter(f);
		}
		chooser.setFileFilter(filter);
		chooser.setSelectedFile(new File(directory, name));
		// Loops so that declining the replace question shows the chooser again; cancelling or
		// closing the chooser ends the loop and returns null.
		while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// Any dot counts as an extension: with extension "pdf", "report" becomes "report.pdf",
			// but "v1.2" is kept as it is.
			if (file.getName().indexOf('.') < 0) {
				file = new File(file.getPath() + "." + extension); //$NON-NLS-1$
			}
			// Short-circuits: when confirmOverwrite is false or the file is new, no question is
			// asked.
			if (!confirmOverwrite || !file.exists() || JOptionPane.showConfirmDialog(parent,
					CommonStrings.instance.getString("ReplaceFile"), file.getName(), //$NON-NLS-1$
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				return file;
			}
		}
		return null;
	}
}
