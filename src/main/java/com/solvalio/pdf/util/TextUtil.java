/*
 * Shortens text to a pixel width by dropping characters from the end until the remainder plus
 * "..." fits.
 */
package com.solvalio.pdf.util;

import java.awt.FontMetrics;

/**
 * Text helpers.
 */
public class TextUtil {
	private static final String ELLIPSIS = "..."; //$NON-NLS-1$

	/**
	 * The text, cut and ended with "..." where it is wider than width pixels. A width of 0 or less
	 * leaves it whole.
	 */
	public static String truncate(String text, int width, FontMetrics metrics) {
		if (width <= 0 || metrics.stringWidth(text) <= width) {
			return text;
		}
		int end = text.length();
		// If not even "..." fits, end reaches 0 and the result is "..." on its own.
		while (end > 0 && metrics.stringWidth(text.substring(0, end) + ELLIPSIS) > width) {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}
}
