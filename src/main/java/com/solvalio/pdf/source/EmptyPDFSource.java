/*
 * Supplies a fixed display name and, on every load, a new empty PDFBox document; nothing is read
 * from disk.
 */
package com.solvalio.pdf.source;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The source of a new document that has no pages yet and no file behind it.
 */
public class EmptyPDFSource implements PDFSource {

	public String getName() {
		return "Untitled.pdf"; //$NON-NLS-1$
	}

	public PDDocument load() {
		return new PDDocument();
	}
}
