/*
 * Static helpers that reach a PDFDocument's package-private PDFBox document. They add a page made
 * of one image, supply the font for PageStamper's stamp and return the object to register
 * listeners on. They follow PDFDocument's locking rule: edit while holding the document's lock,
 * and notify listeners afterwards.
 */
package com.solvalio.pdfProcess;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PdfImage;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Operations on a document that its public interface leaves out.
 */
public class PDFDocumentAccess {

	/**
	 * Adds a page of width x height points that the image fills.
	 * 
	 * @param index
	 *            position of the new page; -1 appends it
	 */
	public static PDFPage appendImagePage(PDFDocument doc, PdfImage image, double width, double height,
			int index) throws PDFException {
		PDPage page = new PDPage(new PDRectangle((float) width, (float) height));
		synchronized (doc) {
			try {
				// The image is stored losslessly, so its pixels are kept exactly. Any failure here
				// throws before the page is added to the document.
				PDImageXObject xobject = LosslessFactory.createFromImage(doc.getPDDocument(), image.getImage());
				PDPageContentStream out = new PDPageContentStream(doc.getPDDocument(), page);
				// Drawn at the full page size, so an image whose proportions differ from width x
				// height is stretched.
				out.drawImage(xobject, 0, 0, (float) width, (float) height);
				out.close();
			} catch (IOException e) {
				throw new PDFException("Cannot add the image page", e); //$NON-NLS-1$
			}
			// Example on a 5-page document: index 2 inserts before the third page, so the new page
			// gets index 2. An index of -1, 5 or more appends it.
			if (index < 0 || index >= doc.getPageCount()) {
				doc.getPDDocument().addPage(page);
			} else {
				doc.getPDDocument().getPages().insertBefore(page, doc.getPDDocument().getPage(index));
			}
		}
		doc.fireDocumentChanged();
		return new PDFPage(doc, page);
	}

	/**
	 * The font of the demo stamp.
	 */
	public static PDFont getStampResources(PDFDocument doc) {
		// Returns Helvetica Bold, one of the standard 14 fonts, which PDF viewers supply without
		// embedding.
		return new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
	}

	/**
	 * The document object that change listeners are added to.
	 */
	public static PDFDocument getDocumentImpl(PDFDocument doc) {
		return doc;
	}
}
