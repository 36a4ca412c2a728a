/*
 * Names the document after the file and parses it with PDFBox on every load call; read failures
 * come out as IOException.
 */
package com.solvalio.pdf.source;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A document read from a file.
 */
public class FilePDFSource implements PDFSource {
	private File file;

	public FilePDFSource(File file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public PDDocument load() throws IOException {
		return Loader.loadPDF(file);
	}
}
