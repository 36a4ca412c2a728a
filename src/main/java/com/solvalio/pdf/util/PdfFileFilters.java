/*
 * Builds a new one-element array on each call, holding a localized filter that accepts files
 * ending in pdf in any letter case.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.common.CommonStrings;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser filters for PDF files.
 */
public class PdfFileFilters {

	/**
	 * The filters; the first one is the PDF filter.
	 */
	public static FileFilter[] getFilters() {
		return new FileFilter[] {
				new FileNameExtensionFilter(CommonStrings.instance.getString("PdfFiles"), "pdf") }; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
