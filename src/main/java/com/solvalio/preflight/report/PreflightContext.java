/*
 * Acts as both the text-edit host and the progress callback for a preflight fix pass. It turns a
 * list of content elements into edit operations and forwards font, text and refresh requests to
 * the content-edit view. It also advances a progress tracker for each processed operation.
 * Operations are built once, on the first getOperations call, by an EditOperationBuilder that
 * receives this object in both roles; several callback methods are left empty.
 */
package com.solvalio.preflight.report;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.text.ContentElement;
import com.solvalio.pdf.content.text.PageContent;
import com.solvalio.pdf.content.text.resources.ResourceSet;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFObject;
import com.solvalio.pdf.objects.PDFReference;
import com.solvalio.pdf.store.ObjectStore;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.edit.text.EditOperation;
import com.solvalio.pdfProcess.edit.text.EditOperationBuilder;
import com.solvalio.pdfProcess.edit.text.TextEditCallback;
import com.solvalio.pdfProcess.edit.text.TextEditHost;
import com.solvalio.pdfViewer.changes.ContentChange;
import com.solvalio.pdfViewer.edit.ContentEditView;
import com.solvalio.preflight.fixes.text.ProgressTracker;

import java.awt.Shape;
import java.util.List;
import java.util.Vector;

public class PreflightContext implements TextEditHost, TextEditCallback {
	private ContentEditView viewer;
	private List<ContentElement> annotations;
	private Vector<EditOperation> operations;
	private ResourceSet resources = null;
	private PDFDocument document;
	private ProgressTracker progressTracker;

	public PreflightContext(ContentEditView pPdfViewer,
			List<ContentElement> pAnnotations, ResourceSet resources, PDFDocument document, ProgressTracker progressTracker) {
		viewer = pPdfViewer;
		this.annotations = pAnnotations;
		// resources must be non-null, because copy() is called on it unconditionally.
		this.resources = resources.copy();
		this.document = document;
		this.progressTracker = progressTracker;
	}

	@Override
	public void operationProcessed(EditOperation currentOperation, boolean bOnBounds) {
		// Each notification advances the tracker by one step; the operation and bOnBounds are
		// ignored.
		progressTracker.advance();
	}

	@Override
	public Shape getClip() {
		return null;
	}

	@Override
	public void finish() {
	}

	@Override
	public PDFDictionary getFontDictionary() {
		return viewer.getFontDictionary();
	}

	@Override
	public String addFont(PDFObject sFontInQuestion) throws PDFException {
		PageContent currentPageContent = viewer.getPageContent();
		// The font is registered on whichever page content the viewer currently holds, and the
		// name returned there is passed back.
		return currentPageContent.addFont(sFontInQuestion);
	}

	public void onViewerUpdate(Vector<ContentChange> changes, PageContent newPageContent,
			List<ContentElement> annotations) {

	}

	@Override
	public PDFDocument getDocument() {
		return document;
	}

	public Vector<EditOperation> getOperations() throws PDFException {
		// Built lazily on the first call and cached, so later calls return the same vector even if
		// the annotations list has changed since.
		if (operations == null) {
			operations = new EditOperationBuilder(resources, this, this).createOperations(annotations);
		}

		return operations;
	}

	@Override
	public void refresh() throws PDFException {
		viewer.refresh();
	}

	@Override
	public void setText(String sNewText) throws PDFException {
		viewer.getPageContent().setText(sNewText);
	}

	@Override
	public String addFontByReference(PDFReference ref) throws PDFException {
		PDFDictionary fontDictionary = viewer.getFontDictionary();
		// Both lookups fail with a PDFException rather than returning null, so callers get an
		// error when the viewer has no font dictionary or the dictionary has no object store.
		if (fontDictionary == null) {
			throw new PDFException("fontDictionary is null");
		}

		ObjectStore fontStore = fontDictionary.getStore();
		if (fontStore == null) {
			throw new PDFException("fontDictionary dict has no store");
		}

		// The reference is resolved through the font dictionary's own store, and the resulting
		// object is added to the current page content the same way addFont adds a direct object.
		PDFObject fontName = fontStore.resolve(ref);
		PageContent currentPageContent = viewer.getPageContent();
		return currentPageContent.addFont(fontName);
	}

	@Override
	public void operationsApplied(Vector<EditOperation> vConstructedResults, Vector<ContentChange> changes) {

	}

}
