/*
 * Adds comparison to the viewer in one of two modes. In overlay mode, a controller's dialog stays
 * open while a replacement page painter draws both documents into each page. In side-by-side mode,
 * a separate controller runs the comparison. Starting either mode ends the other, and closing the
 * overlay dialog restores the plain page painter.
 */
package com.solvalio.pdfEditor;

import com.solvalio.pdf.compare.CompareOverlayOptions;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.view.PageView;
import com.solvalio.pdfEditor.compare.CompareOverlayController;
import com.solvalio.pdfEditor.compare.SideBySideController;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfViewer.render.PageViewer.PagePainter;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A viewer that also compares its document with another one, as an overlay or side by side.
 */
public class PDFEditorBean extends PDFNotesBean {
	private CompareOverlayOptions overlayOptions = new CompareOverlayOptions();
	private CompareOverlayController overlayController;
	private SideBySideController sideBySideController;

	public int getPageCount() {
		return getDocument() == null ? 0 : getDocument().getPageCount();
	}

	/**
	 * @param pageNumber
	 *            from 1
	 */
	public PageView getPageView(int pageNumber) {
		// Converts the 1-based page number to the viewer's 0-based index.
		return getPageViewer().getPageView(pageNumber - 1);
	}

	/**
	 * The options the overlay comparison starts with.
	 */
	public CompareOverlayOptions getOverlayOptions() {
		return overlayOptions;
	}

	/**
	 * Shows an error message; may be called from any thread.
	 */
	public void showError(final String title, final Throwable t) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Falls back to toString when the throwable has no message, so the dialog never
				// shows "null" as its text.
				JOptionPane.showMessageDialog(PDFEditorBean.this, t.getMessage() != null ? t.getMessage() : t.toString(),
						title, JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Compares the document with another one; either comparison first ends the other.
	 * 
	 * @param mode
	 *            0 opens the overlay dialog, which shows the overlay in this viewer's pages while it
	 *            is open, or brings it to the front when it is open already; 1 shows both documents
	 *            side by side
	 */
	public void startCompare(final PDFDocument compareDocument, int mode, final CompareOverlayOptions options) {
		if (mode == 0) {
			// The side-by-side comparison stays open if its second viewer refuses to close; the
			// overlay starts anyway.
			stopCompareSideBySide();
			if (overlayController != null) {
				overlayController.bringToFront();
				return;
			}
			final CompareOverlayController controller = new CompareOverlayController(
					SwingUtilities.getWindowAncestor(this));
			// Set before the listener and the painter are installed, so endOverlay can recognise
			// this controller later.
			overlayController = controller;
			controller.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent e) {
					// endOverlay ignores a controller that has already been replaced, so a late
					// close event cannot remove a newer overlay's painter.
					endOverlay(controller);
				}
			});
			getPageViewer().setPagePainter(new PagePainter() {
				public void paintPage(BufferedImage image, IPDFPage page, double scale) {
					int index = page.getPageIndex();
					// Pages past the end of the compare document get no compare page; a document
					// switched off in the options is passed as null, and the options are read at
					// each render.
					IPDFPage comparePage = index < compareDocument.getPageCount() ? compareDocument.getPage(index) : null;
					controller.paintOverlay(image, options.isRenderOriginal() ? page : null,
							options.isRenderCompare() ? comparePage : null, scale);
				}
			});
			controller.open(this, getPageViewer(), compareDocument, options);
		} else {
			if (overlayController != null) {
				CompareOverlayController controller = overlayController;
				// Closing the dialog can also fire windowClosed; the identity check in endOverlay
				// makes the second call do nothing.
				controller.closeDialog();
				endOverlay(controller);
			}
			stopCompareSideBySide();
			// The old controller is kept when the previous comparison could not be closed, so the
			// new compare document is not shown in that case.
			if (sideBySideController == null) {
				sideBySideController = new SideBySideController(this, compareDocument);
			}
		}
	}

	/**
	 * Shows plain pages again once the overlay dialog of this controller is closed.
	 */
	private void endOverlay(CompareOverlayController controller) {
		if (overlayController == controller) {
			overlayController = null;
			getPageViewer().setPagePainter(null);
		}
	}

	/**
	 * Ends the side by side comparison, unless the second viewer refuses to close.
	 */
	public void stopCompareSideBySide() {
		if (sideBySideController != null && sideBySideController.closeComparison()) {
			sideBySideController = null;
		}
	}
}
