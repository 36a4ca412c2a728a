/*
 * Derives file names from a document by taking its source name and stripping the last extension
 * with Utils.removeExtension.
 */
package com.solvalio.pdf.common;

import com.solvalio.pdf.util.Utils;
import com.solvalio.pdfProcess.PDFDocument;

/**
 * Names of files made from documents.
 */
public class FileNames {

	/**
	 * The document's source name less its extension: "report" for "report.pdf".
	 */
	public static String getBaseName(PDFDocument doc) {
		return Utils.removeExtension(doc.getPDFSource().getName());
	}
}
