/*
 * Command-line demo that loads two PDF files, shows the first in an editor window, and starts an
 * overlay comparison with the second.
 */
package com.solvalio.example;

import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdfEditor.PDFEditorBean;
import com.solvalio.pdfProcess.PDFDocument;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Opens the first PDF file in an editor and compares it with the second as an overlay.
 * <p>
 * Usage: CompareOverlayExample first.pdf second.pdf
 */
public class CompareOverlayExample {

	public static void main(final String[] args) throws Exception {
		// Both documents are read on the main thread before any window exists, so a missing
		// argument or an unreadable file fails before the UI starts.
		final PDFDocument document = new PDFDocument(new FilePDFSource(new File(args[0])));
		final PDFDocument compareDocument = new PDFDocument(new FilePDFSource(new File(args[1])));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame(args[0]);
				PDFEditorBean editor = new PDFEditorBean();
				editor.setDocument(document);
				// The editor must sit in the frame before startCompare, because the overlay dialog
				// takes the editor's window ancestor as its owner.
				frame.setContentPane(editor);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setSize(1000, 800);
				frame.setVisible(true);
				editor.startCompare(compareDocument, 0, editor.getOverlayOptions());
			}
		});
	}
}
