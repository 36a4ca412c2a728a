/*
 * Checked exception for PDF failures; the two-argument constructor keeps the underlying cause for
 * the stack trace.
 */
package com.solvalio.pdf;

/**
 * A failure reading, changing or writing a PDF document.
 */
public class PDFException extends Exception {

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
