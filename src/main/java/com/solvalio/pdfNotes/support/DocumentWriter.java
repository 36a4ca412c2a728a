/*
 * Callback that saves a PDFDocument to an already opened file stream, reporting I/O and PDF
 * failures as checked exceptions.
 */
package com.solvalio.pdfNotes.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdfProcess.PDFDocument;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a document to a file stream.
 */
public interface DocumentWriter {

	void write(PDFDocument doc, FileOutputStream fos) throws IOException, PDFException;
}
