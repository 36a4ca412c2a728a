/*
 * Wraps one PDFBox page of a PDFDocument for painting, reading its size and rotation, and drawing
 * other pages' content and annotations onto it. Each read or write of the page takes the owning
 * document's lock. Copies from another page take the source document's lock first and release it
 * before taking this one. Each change ends with fireDocumentChanged on the document, outside the
 * lock.
 */
package com.solvalio.pdfProcess;

import com.solvalio.base.Environment;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.dom.IPDFPage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

/**
 * A page of a PDFDocument.
 */
public class PDFPage implements IPDFPage {
	private PDFDocument document;
	private PDPage page;

	PDFPage(PDFDocument document, PDPage page) {
		this.document = document;
		this.page = page;
	}

	public PDFDocument getDocument() {
		return document;
	}

	PDPage getPDPage() {
		return page;
	}

	/**
	 * Paints the page with its annotations. A page that cannot be read is logged and left blank.
	 */
	public void paintPage(Graphics2D g) {
		// Works on a copy of the graphics, so the background and any state the renderer changes do
		// not leak into the caller's graphics.
		Graphics2D pageGraphics = (Graphics2D) g.create();
		// the renderer clears the page area with the background colour first
		pageGraphics.setBackground(Color.WHITE);
		try {
			synchronized (document) {
				// The page is looked up by its current index, so it still renders correctly after
				// pages before it are added.
				document.getRenderer().renderPageToGraphics(getPageIndex(), pageGraphics);
			}
		} catch (IOException e) {
			Environment.logError(e);
		} finally {
			pageGraphics.dispose();
		}
	}

	// the page's inherited attributes are read under the document's lock, as a copy of the page
	// may take its page tree out for a moment

	public double getDisplayWidth() {
		synchronized (document) {
			return page.getCropBox().getWidth();
		}
	}

	public double getDisplayHeight() {
		synchronized (document) {
			return page.getCropBox().getHeight();
		}
	}

	public int getPageRotation() {
		synchronized (document) {
			return page.getRotation();
		}
	}

	public int getPageIndex() {
		// Searches the page tree, so the cost grows with the page count; returns -1 when the page
		// is not in the document.
		return document.getPDDocument().getPages().indexOf(page);
	}

	/**
	 * Draws the page src on top of this page's content, moved by (x, y) and scaled by (sx, sy), in
	 * the given layer, or outside any layer when it is null.
	 */
	public void appendPageContent(PDFPage src, double x, double y, double sx, double sy, Layer layer)
			throws PDFException {
		try {
			PDFormXObject form;
			synchronized (src.getDocument()) {
				// The source page becomes a form XObject of this document; only the source's lock
				// is held while it is read.
				form = new LayerUtility(document.getPDDocument()).importPageAsForm(
						src.getDocument().getPDDocument(), src.page);
			}
			synchronized (document) {
				// The last two flags compress the new stream and wrap the existing content in
				// save/restore, so any graphics state the old content leaves behind cannot shift
				// the new drawing.
				PDPageContentStream out = new PDPageContentStream(document.getPDDocument(), page,
						AppendMode.APPEND, true, true);
				if (layer != null) {
					// The marked content is tagged with the layer's group, so hiding the layer
					// hides the copied page.
					out.beginMarkedContent(COSName.OC, layer.getGroup());
				}
				out.saveGraphicsState();
				// Scale first, then offset, in page units. For example, sx = sy = 0.5 with x = 100
				// and y = 0 draws the source at half size with its origin 100 points right of this
				// page's origin.
				out.transform(new Matrix((float) sx, 0, 0, (float) sy, (float) x, (float) y));
				out.drawForm(form);
				out.restoreGraphicsState();
				if (layer != null) {
					out.endMarkedContent();
				}
				out.close();
			}
		} catch (IOException e) {
			throw new PDFException("Cannot copy the content of page " + (src.getPageIndex() + 1), e); //$NON-NLS-1$
		}
		document.fireDocumentChanged();
	}

	/**
	 * Adds copies of the annotations of src that the filter accepts (all when it is null).
	 */
	public void copyAnnotations(PDFPage src, AnnotationFilter filter) throws PDFException {
		try {
			List<COSBase> annotations = new ArrayList<COSBase>();
			synchronized (src.getDocument()) {
				// Only the COS objects are gathered here, under the source's lock; cloneFromPage
				// then does its own locking.
				for (PDAnnotation annotation : src.page.getAnnotations()) {
					if (filter == null || filter.accept(annotation)) {
						annotations.add(annotation.getCOSObject());
					}
				}
			}
			List<COSBase> copies = document.cloneFromPage(src, annotations);
			synchronized (document) {
				List<PDAnnotation> pageAnnotations = page.getAnnotations();
				for (COSBase copy : copies) {
					PDAnnotation annotation = PDAnnotation.createAnnotation(copy);
					// Cloning followed the annotation's page link to a copy of the source page;
					// this call points the link at this page instead.
					annotation.setPage(page);
					pageAnnotations.add(annotation);
				}
				// Sets the list back on the page, so the page's annotations entry holds the
				// additions.
				page.setAnnotations(pageAnnotations);
			}
		} catch (IOException e) {
			throw new PDFException("Cannot copy the annotations of page " + (src.getPageIndex() + 1), e); //$NON-NLS-1$
		}
		// Listeners are told even when the filter accepted no annotation.
		document.fireDocumentChanged();
	}
}
