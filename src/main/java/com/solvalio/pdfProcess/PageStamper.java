/*
 * Draws a fixed red text near the top of a page by appending a content stream while holding the
 * document's lock, then notifies the document's listeners.
 */
package com.solvalio.pdfProcess;

import java.awt.Color;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;

/**
 * Marks pages made by an unlicensed copy.
 */
public class PageStamper {
	private static final String STAMP = "DEMO"; //$NON-NLS-1$
	private static final float FONT_SIZE = 24;

	/**
	 * Writes the demo stamp over the page, centred at its top.
	 */
	public static void stamp(PDFPage page, PDFont font) throws IOException {
		PDFDocument doc = page.getDocument();
		synchronized (doc) {
			PDRectangle box = page.getPDPage().getCropBox();
			// Glyph widths are in thousandths of the font size: a string width of 2500 gives 2500
			// / 1000 * 24 = 60 points.
			float width = font.getStringWidth(STAMP) / 1000 * FONT_SIZE;
			PDPageContentStream out = new PDPageContentStream(doc.getPDDocument(), page.getPDPage(),
					AppendMode.APPEND, true, true);
			out.setNonStrokingColor(Color.RED);
			out.beginText();
			out.setFont(font, FONT_SIZE);
			// Example: on a crop box 612 points wide starting at 0, the 60-point text starts at x
			// = 276. The baseline sits two font sizes (48 points) below the top.
			out.newLineAtOffset(box.getLowerLeftX() + (box.getWidth() - width) / 2, box.getUpperRightY() - 2 * FONT_SIZE);
			out.showText(STAMP);
			out.endText();
			out.close();
		}
		doc.fireDocumentChanged();
	}
}
