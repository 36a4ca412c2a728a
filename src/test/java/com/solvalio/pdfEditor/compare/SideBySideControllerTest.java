/*
 * Checks side-by-side comparison, started with mode 1. The editor's scroll pane moves out of the
 * split pane's right side into a comparison container. That container holds a viewer panel, with
 * the editor's scroll pane first, and a header of document titles. Titles follow edits until the
 * comparison is closed, which puts the editor's scroll pane back. The editor and the second
 * document's viewer share scroll, scale, rotation and zoom mode, and an overlay button switches to
 * the overlay dialog and back.
 */
package com.solvalio.pdfEditor.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.SwingTestSupport;
import com.solvalio.pdfEditor.PDFEditorBean;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfViewer.icons.OverlayIcon;
import com.solvalio.pdfViewer.panels.toolbars.CloseableToolbar;

import java.awt.Container;
import java.awt.Point;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

import org.junit.jupiter.api.Test;

public class SideBySideControllerTest extends SwingTestSupport {
	private PDFEditorBean editor;
	private PDFDocument second;

	private void showDocuments() throws Exception {
		editor = showEditor(open(createPdf("a.pdf", "Alpha", 3, 50, false)));
		second = open(createPdf("b.pdf", "Beta", 3, 300, false));
	}

	private JSplitPane splitPane() throws Exception {
		return find(editor, JSplitPane.class);
	}

	/**
	 * Joins the text of the direct `JLabel` children, each followed by a space, giving for example
	 * `"a.pdf b.pdf "`.
	 */
	private String titles(Container c) {
		StringBuilder titles = new StringBuilder();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JLabel) {
				titles.append(((JLabel) child).getText()).append(' ');
			}
		}
		return titles.toString();
	}

	@Test
	public void sideBySideShowsBothDocumentsUnderTheirTitlesUntilClosed() throws Exception {
		showDocuments();
		JSplitPane split = onEdt(() -> {
			editor.startCompare(second, 1, editor.getOverlayOptions());
			return (JSplitPane) find(editor, JSplitPane.class);
		});
		// Component 0 of the comparison is the viewer panel and component 1 is the header.
		Container comparison = (Container) split.getRightComponent();
		assertNotSame(editor.getScrollPane(), comparison);
		Container viewers = (Container) comparison.getComponent(0);
		assertSame(editor.getScrollPane(), viewers.getComponent(0));
		Container header = (Container) comparison.getComponent(1);
		assertEquals("a.pdf b.pdf ", titles(header));

		// Adding a page to A marks it changed, and its title gains a `*`.
		onEdt(() -> editor.getDocument().appendNewPage(100, 100));
		assertEquals("a.pdf* b.pdf ", titles(header));

		onEdt(() -> {
			find(header, CloseableToolbar.class).getCloseButton().doClick();
			return null;
		});
		assertSame(editor.getScrollPane(), split.getRightComponent());

		// the closed comparison no longer follows the documents
		onEdt(() -> second.appendNewPage(100, 100));
		// B was changed after closing, yet its title stays as it was.
		assertEquals("a.pdf* b.pdf ", titles(header));
	}

	@Test
	public void scrollingEitherViewerScrollsTheOther() throws Exception {
		showDocuments();
		// Built directly, without `startCompare`, to reach the second viewer through
		// `getSecondBean`.
		PDFNotesBean other = onEdt(() -> new SideBySideController(editor, second).getSecondBean());
		onEdt(() -> {
			// Validated first so the scroll bar has a range large enough to hold the value 300.
			splitPane().validate();
			editor.getScrollPane().getVerticalScrollBar().setValue(300);
			return null;
		});
		assertEquals(300, other.getScrollPane().getVerticalScrollBar().getValue());
		onEdt(() -> {
			other.getScrollPane().getVerticalScrollBar().setValue(120);
			return null;
		});
		assertEquals(120, editor.getScrollPane().getVerticalScrollBar().getValue());
	}

	@Test
	public void scaleChangeOnEitherViewerIsCopiedToTheOther() throws Exception {
		showDocuments();
		PDFNotesBean other = onEdt(() -> new SideBySideController(editor, second).getSecondBean());
		onEdt(() -> {
			// Rotation, zoom mode and scale set on the editor must all appear on the other viewer.
			editor.setRotation(90);
			editor.setZoomMode(2);
			editor.setScale2D(2.0);
			return null;
		});
		assertEquals(2.0, other.getScale2D());
		assertEquals(90, other.getRotation());
		assertEquals(2, other.getZoomMode());

		// the copy back waits until both deferred steps have run
		waitFor("scale sync on again", () -> onEdt(() -> Boolean.TRUE.equals(other.getClientProperty("SyncScale"))));
		onEdt(() -> {
			// The view position is set before the scale change, and the editor's viewport must end
			// at the same position once the deferred sync has run.
			other.getScrollPane().getViewport().setViewPosition(new Point(0, 500));
			other.setScale2D(0.5);
			return null;
		});
		assertEquals(0.5, editor.getScale2D());
		waitFor("the view position", () -> onEdt(() -> editor.getScrollPane().getViewport().getViewPosition()
				.equals(other.getScrollPane().getViewport().getViewPosition())));
	}

	@Test
	public void closingRestoresTheEditorAndOverlayButtonReturnsToTheOverlay() throws Exception {
		showDocuments();
		onEdt(() -> {
			// Side by side sets page mode 0, and returning to the overlay restores the mode 1 set
			// here.
			editor.setPageMode(1);
			editor.startCompare(second, 1, editor.getOverlayOptions());
			return null;
		});
		assertEquals(0, editor.getPageMode());
		JButton overlayButton = onEdt(() -> {
			CloseableToolbar toolbar = find(editor, CloseableToolbar.class);
			// The first button in the toolbar's button panel is the overlay switch, recognised by
			// its `OverlayIcon`.
			return (JButton) toolbar.getButtonPanel().getComponent(0);
		});
		assertTrue(overlayButton.getIcon() instanceof OverlayIcon);
		onEdt(() -> {
			overlayButton.doClick();
			return null;
		});
		assertSame(editor.getScrollPane(), splitPane().getRightComponent());
		assertEquals(1, editor.getPageMode());
		CompareOverlayDialog dialog = find(CompareOverlayDialog.class);
		assertEquals("b.pdf", dialog.getDocBValueLabel().getText());

		// and back to side by side from the dialog
		onEdt(() -> {
			dialog.getSideBySideButton().doClick();
			return null;
		});
		// The side-by-side button closes the overlay dialog and puts the comparison container back
		// in the split pane.
		assertNull(find(CompareOverlayDialog.class));
		assertNotSame(editor.getScrollPane(), splitPane().getRightComponent());
	}
}
