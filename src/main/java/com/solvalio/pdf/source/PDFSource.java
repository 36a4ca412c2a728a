package com.solvalio.pdf.source;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Where a document comes from.
 */
public interface PDFSource {

	/**
	 * The name shown for the document, e.g. "report.pdf".
	 */
	String getName();

	/**
	 * Reads the document from this source.
	 */
	PDDocument load() throws IOException;
}
