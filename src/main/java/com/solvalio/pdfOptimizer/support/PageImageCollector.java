/*
 * Walks a page's content operators through OperatorProcessor and records each image drawn,
 * together with its displayed size, and each form XObject it meets. The constructor is private;
 * collectImages and collectForms each build a fresh collector from the page's crop box and process
 * all of the page's operators. Forms are entered recursively, so images inside them are recorded
 * under the graphics state in force where the form is drawn. Only collectImages clears the shared
 * error state and throws a PDFException if processing recorded errors.
 */
package com.solvalio.pdfOptimizer.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.DrawOperator;
import com.solvalio.pdf.content.operators.FormOperator;
import com.solvalio.pdf.content.operators.ImageOperator;
import com.solvalio.pdf.content.operators.processing.OperatorProcessor;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfViewer.images.PdfImage;
import com.solvalio.pdfViewer.xobjects.FormXObject;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Vector;

public class PageImageCollector extends OperatorProcessor {

	private List<PageImage> images;
	private List<FormXObject> forms;

	private PageImageCollector(Rectangle2D crop) {
		super(crop);
		images = new Vector<PageImage>();
		forms = new Vector<FormXObject>();
	}

	public static List<PageImage> collectImages(PDFPage page) throws PDFException {
		PageImageCollector collector = new PageImageCollector(page.getCropBox());
		PDFErrorHandling.clearErrors();
		collector.processOperators(page.getPDFGraphicsOperators());
		PDFErrorHandling.checkForErrors_UsePDFException("Error getting resources for page " + page.getPageIndex());
		return collector.images;
	}

	public static List<FormXObject> collectForms(PDFPage page) throws PDFException {
		PageImageCollector collector = new PageImageCollector(page.getCropBox());
		collector.processOperators(page.getPDFGraphicsOperators());
		return collector.forms;
	}

	@Override
	protected void addForm(FormOperator form) throws PDFException {
		FormXObject xForm = form.getForm();
		forms.add(xForm);
		// Processes the form's own operators with this same collector, so images and nested forms
		// inside it land in the same lists.
		processOperators(xForm.getOperators());
	}

	@Override
	protected void addImage(DrawOperator op) {
		// Only image operators are recorded; other draw operators are ignored.
		if (op instanceof ImageOperator) {
			ImageOperator imgOp = (ImageOperator) op;
			// displayed size of the image on the page
			PdfImage image = imgOp.getImage();
			int pw = image.getWidth();
			int ph = image.getHeight();

			// Combines the current transform with a scale by 1/width and -1/height. deltaTransform
			// ignores translation, so the translate step does not change dw or dh.
			AffineTransform unitsX = new AffineTransform(graphicsState.ctm);
			unitsX.scale(1.0 / image.getWidth(), -1.0 / image.getHeight());
			unitsX.translate(0, -image.getHeight());

			// With a ctm scaling by 200 across and 100 up, (pw, 0) maps to (1, 0) and then to
			// (200, 0), so dw is 200; (0, ph) maps to (0, -1) and then to (0, -100), so dh is 100.
			// Taking the length keeps the sizes correct under rotation or flipping.
			float dw = (float) unitsX.deltaTransform(new Point2D.Float(pw, 0), null).distance(0.0, 0.0);
			float dh = (float) unitsX.deltaTransform(new Point2D.Float(0, ph), null).distance(0.0, 0.0);
			images.add(new PageImage(image, dw, dh));
		}
	}
}
