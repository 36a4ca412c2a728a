/*
 * Decides whether a document is spared the demo stamp; every document gets false.
 */
package com.solvalio.pdfViewer.util;

import com.solvalio.pdfProcess.PDFDocument;

/**
 * Licence checks on documents.
 */
public class DocumentChecks {

	/**
	 * Whether a document is exempt from the demo stamp. No document is exempt without a licence,
	 * and this copy has none.
	 */
	public static boolean isExempt(PDFDocument doc) {
		return false;
	}
}
