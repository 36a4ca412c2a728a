/*
 * Makes a new empty document backed by an EmptyPDFSource, so it has no file and a fixed display
 * name.
 */
package com.solvalio.pdfNotes;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.source.EmptyPDFSource;
import com.solvalio.pdfProcess.PDFDocument;

/**
 * Creates the documents a viewer works with.
 */
public class DocumentFactory {

	/**
	 * A new document without pages, for the given bean.
	 */
	public static PDFDocument createDocument(PDFNotesBean bean) throws PDFException {
		return new PDFDocument(new EmptyPDFSource());
	}
}
