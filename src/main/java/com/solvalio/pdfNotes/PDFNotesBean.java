/*
 * Swing panel that shows a document in a split pane: thumbnail and bookmark tabs on the left, a
 * scrolling PageViewer on the right. setDocument rebuilds the page list, the thumbnails and the
 * bookmark tree together, so all three show the same document. Scale, rotation and the column
 * count live in the PageViewer. Zoom mode, page mode and the ruler and grid settings are only
 * stored here.
 */
package com.solvalio.pdfNotes;

import com.solvalio.pdf.common.CommonStrings;
import com.solvalio.pdfNotes.panels.BookmarkTree;
import com.solvalio.pdfNotes.support.NotesStrings;
import com.solvalio.pdfNotes.support.PageTransferHandler;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfViewer.panels.impl.PageThumbnail;
import com.solvalio.pdfViewer.render.PageViewer;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * A PDF viewer: the pages of a document beside its page thumbnails and bookmarks, from which pages
 * and bookmarks can be dragged.
 * <p>
 * Setting the scale fires the property change "viewerScale", unless the client property
 * "SyncScale" is Boolean.FALSE.
 */
public class PDFNotesBean extends JPanel {
	private PDFDocument document;
	private PageViewer pageViewer = new PageViewer();
	private JScrollPane scrollPane = new JScrollPane(pageViewer);
	private JList<PageThumbnail> thumbnailList = new JList<PageThumbnail>();
	private BookmarkTree bookmarkTree = new BookmarkTree();
	private JTabbedPane navigation = new JTabbedPane();
	private int zoomMode;
	private int pageMode;
	private RulerSettings rulerSettings = new RulerSettings();
	private GridSettings gridSettings = new GridSettings();

	public PDFNotesBean() {
		super(new BorderLayout());
		// One handler serves both the thumbnail list and the bookmark tree, so a drag from either
		// goes through the same code.
		PageTransferHandler transferHandler = new PageTransferHandler(this);
		thumbnailList.setTransferHandler(transferHandler);
		thumbnailList.setDragEnabled(true);
		bookmarkTree.setTransferHandler(transferHandler);
		bookmarkTree.setDragEnabled(true);
		navigation.addTab(CommonStrings.instance.getString("Pages"), new JScrollPane(thumbnailList)); //$NON-NLS-1$
		navigation.addTab(NotesStrings.instance.getString("Bookmarks"), new JScrollPane(bookmarkTree)); //$NON-NLS-1$
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, navigation, scrollPane));
	}

	public PDFDocument getDocument() {
		return document;
	}

	/**
	 * Shows the document; null shows none.
	 */
	public void setDocument(PDFDocument document) {
		this.document = document;
		List<PDFPage> pages = new ArrayList<PDFPage>();
		DefaultListModel<PageThumbnail> thumbnails = new DefaultListModel<PageThumbnail>();
		// Because the null check is in the loop condition, a null document gives empty pages and
		// thumbnails.
		for (int i = 0; document != null && i < document.getPageCount(); i++) {
			pages.add(document.getPage(i));
			// pages.get(i) is the page just added, so each thumbnail shares its page object with
			// the viewer.
			thumbnails.addElement(new PageThumbnail(pages.get(i)));
		}
		pageViewer.setPages(pages);
		thumbnailList.setModel(thumbnails);
		bookmarkTree.setOutline(document == null ? null : document.getOutline());
	}

	public boolean isModified() {
		return document != null && document.isModified();
	}

	/**
	 * Stops showing the document. The document itself stays open for whoever holds it.
	 * 
	 * @param ask
	 *            whether to ask the user before a modified document is dropped
	 * @return false when the user chose to keep the document
	 */
	public boolean close(boolean ask) {
		// Only a modified document with ask set brings up the prompt; answering no or closing the
		// prompt returns false and leaves the document shown.
		if (ask && isModified() && JOptionPane.showConfirmDialog(this,
				NotesStrings.instance.getString("CloseModified"), document.getPDFSource().getName(), //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return false;
		}
		setDocument(null);
		return true;
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	protected PageViewer getPageViewer() {
		return pageViewer;
	}

	public int getRotation() {
		return pageViewer.getRotation();
	}

	/**
	 * @param rotation
	 *            degrees clockwise the pages are turned by, a multiple of 90
	 */
	public void setRotation(int rotation) {
		pageViewer.setRotation(rotation);
	}

	public double getScale2D() {
		return pageViewer.getScale();
	}

	/**
	 * @param scale
	 *            1 shows pages at 72 dpi
	 */
	public void setScale2D(double scale) {
		// Read before the new scale is set, because it becomes the event's old value.
		double oldScale = pageViewer.getScale();
		pageViewer.setScale(scale);
		// This is an identity check: only Boolean.FALSE suppresses the event, while a missing
		// property or TRUE lets it fire. firePropertyChange also stays silent when the scale did
		// not change.
		if (getClientProperty("SyncScale") != Boolean.FALSE) { //$NON-NLS-1$
			firePropertyChange("viewerScale", oldScale, scale); //$NON-NLS-1$
		}
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public void setZoomMode(int zoomMode) {
		this.zoomMode = zoomMode;
	}

	public int getPageMode() {
		return pageMode;
	}

	/**
	 * @param pageMode
	 *            0 shows the pages in one column, any other mode two side by side
	 */
	public void setPageMode(int pageMode) {
		// The exact mode is kept, because the viewer only receives the column count derived from
		// it.
		this.pageMode = pageMode;
		// Mode 0 gives 1 column; any other value, such as 1 or 3, gives 2.
		pageViewer.setColumns(pageMode == 0 ? 1 : 2);
	}

	/**
	 * @param splitPolicy
	 *            0 shows the thumbnails and bookmarks beside the pages, any other policy the pages
	 *            alone
	 */
	public void setSplitPolicy(int splitPolicy) {
		// Only the navigation tabs are hidden or shown; the document and the page view are
		// untouched.
		navigation.setVisible(splitPolicy == 0);
	}

	public RulerSettings getRulerSettings() {
		return rulerSettings;
	}

	public void setRulerSettings(RulerSettings rulerSettings) {
		// Stored as given; the bean neither copies nor checks it.
		this.rulerSettings = rulerSettings;
	}

	public GridSettings getGridSettings() {
		return gridSettings;
	}

	public void setGridSettings(GridSettings gridSettings) {
		// Stored as given, like the ruler settings.
		this.gridSettings = gridSettings;
	}
}
