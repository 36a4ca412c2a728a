/*
 * Wraps a PDFBox document loaded from a PDFSource, with one shared renderer for painting its pages
 * and a list of change listeners. Pages are handed out as new PDFPage wrappers. Edits made here,
 * in PDFPage, in PDFDocumentAccess and in PageStamper mark the document modified and notify
 * listeners through fireDocumentChanged, after the lock is released. In the copy methods, the
 * source document and the target document are locked one after the other and never both at once,
 * so two threads copying in opposite directions cannot deadlock.
 */
package com.solvalio.pdfProcess;

import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.listeners.DocumentChangeListener;
import com.solvalio.pdf.source.PDFSource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.PDFCloneUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A PDF document. Work on the underlying PDDocument is synchronized on this object, so pages can
 * be painted on one thread while another copies from them.
 */
public class PDFDocument {
	private PDFSource source;
	private PDDocument pdDocument;
	private PDFRenderer renderer;
	private boolean modified;
	/**
	 * Copy-on-write, so listeners can be added or removed from another thread, or during a
	 * notification, without disturbing the loop.
	 */
	private List<DocumentChangeListener> listeners = new CopyOnWriteArrayList<DocumentChangeListener>();

	/**
	 * Opens the document of a source: a file for a FilePDFSource, a document without pages for an
	 * EmptyPDFSource.
	 */
	public PDFDocument(PDFSource source) throws PDFException {
		this.source = source;
		try {
			pdDocument = source.load();
		} catch (IOException e) {
			throw new PDFException("Cannot open " + source.getName(), e); //$NON-NLS-1$
		}
		// One renderer for the whole document, shared by all its pages; PDFPage calls it only
		// while holding this object's lock.
		renderer = new PDFRenderer(pdDocument);
	}

	public PDFSource getPDFSource() {
		return source;
	}

	public int getPageCount() {
		return pdDocument.getNumberOfPages();
	}

	public PDFPage getPage(int index) {
		// Returns a new wrapper on each call; wrappers are not cached.
		return new PDFPage(this, pdDocument.getPage(index));
	}

	/**
	 * The document outline, or null when the document has no bookmarks.
	 */
	public PDDocumentOutline getOutline() {
		return pdDocument.getDocumentCatalog().getDocumentOutline();
	}

	/**
	 * Appends an empty page of the given size in points.
	 */
	public synchronized PDFPage appendNewPage(double width, double height) {
		PDPage page = new PDPage(new PDRectangle((float) width, (float) height));
		pdDocument.addPage(page);
		fireDocumentChanged();
		return new PDFPage(this, page);
	}

	/**
	 * Appends a copy of a page of another document, with its content, resources and annotations.
	 * Page scripts are left out while JavaScript is disabled.
	 */
	public PDFPage appendPage(PDFPage srcPage) throws PDFException {
		PDPage src = srcPage.getPDPage();
		COSDictionary dict;
		try {
			// inherited attributes come from the source's page tree, which is not copied
			List<COSBase> clones = cloneFromPage(srcPage, Arrays.asList(src.getCOSObject(),
					src.getResources() == null ? null : src.getResources().getCOSObject(),
					src.getMediaBox().getCOSArray(), src.getCropBox().getCOSArray()));
			// The clones come back in the order given: page dictionary, resources (null when the
			// page has none), media box, crop box.
			dict = (COSDictionary) clones.get(0);
			dict.setItem(COSName.RESOURCES, clones.get(1));
			// getMediaBox and getCropBox have already resolved inherited values, so the copy
			// states both boxes itself instead of relying on a parent.
			dict.setItem(COSName.MEDIA_BOX, clones.get(2));
			dict.setItem(COSName.CROP_BOX, clones.get(3));
			// Rotation can be inherited too. Setting it here keeps, for example, a 90 that came
			// from the source's page tree, and writes 0 when none is set.
			dict.setInt(COSName.ROTATE, src.getRotation());
		} catch (IOException e) {
			throw new PDFException("Cannot copy page " + (srcPage.getPageIndex() + 1), e); //$NON-NLS-1$
		}
		// Checked at copy time, so a page copied while scripts are enabled keeps its additional
		// actions (AA) afterwards.
		if (!JavaScriptSettings.getJSEnabler().isEnabled()) {
			dict.removeItem(COSName.AA);
		}
		PDPage page = new PDPage(dict);
		// Only the append needs this document's lock; the cloning above locked the source document
		// instead.
		synchronized (this) {
			pdDocument.addPage(page);
		}
		// Listeners are told outside the lock, so they can call back into the document.
		fireDocumentChanged();
		return new PDFPage(this, page);
	}

	/**
	 * Adds a layer, listed at position order in the document's layer list.
	 */
	public synchronized Layer addLayer(String name, int order, boolean visible) {
		PDOptionalContentProperties properties = pdDocument.getDocumentCatalog().getOCProperties();
		// A document without layers first gets a new optional content properties object.
		if (properties == null) {
			properties = new PDOptionalContentProperties();
			pdDocument.getDocumentCatalog().setOCProperties(properties);
		}
		PDOptionalContentGroup group = new PDOptionalContentGroup(name);
		// addGroup lists the group last; move it to its position
		properties.addGroup(group);
		// Relies on addGroup having created the default configuration D and its Order array.
		COSDictionary defaults = (COSDictionary) properties.getCOSObject().getDictionaryObject(COSName.D);
		COSArray orderList = (COSArray) defaults.getDictionaryObject(COSName.ORDER);
		orderList.remove(orderList.size() - 1);
		// Example: Order [A, B] becomes [A, B, G] after addGroup and [A, B] after the removal.
		// Order 1 then gives [A, G, B]; an order of 9 clamps to 2 and -1 clamps to 0.
		orderList.add(Math.min(Math.max(order, 0), orderList.size()), group.getCOSObject());
		// Passing visible as false switches the group off in the default configuration, which
		// hides its content.
		properties.setGroupEnabled(group, visible);
		fireDocumentChanged();
		return new Layer(group);
	}

	public synchronized void saveDocument(String path) throws IOException, PDFException {
		pdDocument.save(path);
	}

	public synchronized void saveDocument(OutputStream out) throws IOException, PDFException {
		pdDocument.save(out);
	}

	public boolean isModified() {
		return modified;
	}

	public void addDocumentChangeListener(DocumentChangeListener listener) {
		listeners.add(listener);
	}

	public void removeDocumentChangeListener(DocumentChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Marks the document modified and tells the listeners.
	 */
	void fireDocumentChanged() {
		// Only this method sets the flag, and saving leaves it as it is.
		modified = true;
		for (DocumentChangeListener listener : listeners) {
			listener.documentChanged(true);
		}
	}

	PDDocument getPDDocument() {
		return pdDocument;
	}

	PDFRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Clones objects of a page of another document into this one, with one cloner so that what
	 * they share stays shared. The source page's parent is taken out meanwhile: an annotation's
	 * page link would otherwise bring the source's whole page tree along.
	 */
	List<COSBase> cloneFromPage(PDFPage srcPage, List<COSBase> objects) throws IOException {
		COSDictionary srcDict = srcPage.getPDPage().getCOSObject();
		synchronized (srcPage.getDocument()) {
			// Kept in a local so the finally block can put the same parent back even when cloning
			// throws.
			COSBase parent = srcDict.getItem(COSName.PARENT);
			srcDict.removeItem(COSName.PARENT);
			try {
				PDFCloneUtility cloner = new PDFCloneUtility(pdDocument) {
				};
				List<COSBase> clones = new ArrayList<COSBase>();
				for (COSBase object : objects) {
					// Null entries pass through as null, so each clone stays at the same index as
					// its object.
					clones.add(object == null ? null : cloner.cloneForNewDocument(object));
				}
				return clones;
			} finally {
				srcDict.setItem(COSName.PARENT, parent);
			}
		}
	}
}
