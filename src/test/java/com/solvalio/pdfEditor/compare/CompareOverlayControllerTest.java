/*
 * Checks the compare overlay dialog against a shown editor. Each test generates two PDFs, opens A
 * in the editor and starts the compare with the `options` field. It then works the dialog's
 * controls on the event thread. The checks cover both the options values and pixel colours sampled
 * from the rendered page. The dialog edits this same options object, so a test can preset flags
 * before opening and read the results after any control change. While overlaid, A's square renders
 * red and B's renders blue; once the dialog closes, A alone renders black on white.
 */
package com.solvalio.pdfEditor.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.SwingTestSupport;
import com.solvalio.pdf.compare.CompareOverlayOptions;
import com.solvalio.pdfEditor.PDFEditorBean;
import com.solvalio.pdfProcess.PDFDocument;

import java.awt.Color;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

public class CompareOverlayControllerTest extends SwingTestSupport {
	/**
	 * Sample x positions, one inside A's square and one inside B's square. The squares do not
	 * overlap, so each pixel shows at most one document.
	 */
	private static final int A_SQUARE = 125;
	private static final int B_SQUARE = 375;

	private PDFEditorBean editor;
	private PDFDocument compareDocument;
	/**
	 * Passed to `startCompare` and edited by the dialog, so tests set render flags or scale here
	 * before opening and assert on it afterwards.
	 */
	private CompareOverlayOptions options = new CompareOverlayOptions();

	/**
	 * Opens A (black square on the left) in an editor and overlays B (square on the right).
	 */
	private CompareOverlayDialog startOverlay(int pagesA, int pagesB) throws Exception {
		editor = showEditor(open(createPdf("a.pdf", "Alpha", pagesA, 50, false)));
		compareDocument = open(createPdf("b.pdf", "Beta", pagesB, 300, false));
		return startOverlay();
	}

	/**
	 * Reuses the current editor and compare document, so a test can swap `compareDocument` and
	 * open again. Mode 0 opens the overlay dialog, while the side-by-side tests pass 1.
	 */
	private CompareOverlayDialog startOverlay() throws Exception {
		onEdt(() -> {
			editor.startCompare(compareDocument, 0, options);
			return null;
		});
		return find(CompareOverlayDialog.class);
	}

	/**
	 * Samples page `page` of the editor at `x` on the shared `SQUARE_Y` row, with the page taken
	 * as 612 by 792.
	 */
	private Color at(int page, int x) throws Exception {
		return colorAt(editor.getPageView(page), 612, 792, x, SQUARE_Y);
	}

	private void click(JButton button) throws Exception {
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/**
	 * Sends the key press straight to the radio so the dialog's arrow handling runs without the
	 * radio needing keyboard focus.
	 */
	private void press(JRadioButton radio, int key) throws Exception {
		onEdt(() -> {
			radio.dispatchEvent(new KeyEvent(radio, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
	}

	@Test
	public void overlayShowsBothDocumentsInTheEditorUntilClosed() throws Exception {
		CompareOverlayDialog dialog = startOverlay(3, 3);
		assertEquals("Compare Overlay", dialog.getTitle());
		assertEquals("a.pdf", dialog.getDocAValueLabel().getText());
		assertEquals("b.pdf", dialog.getDocBValueLabel().getText());
		assertTrue(dialog.getOverlayRadio().isSelected());
		// Overlaid, each document is tinted: A's square red, B's square blue.
		assertEquals(Color.RED, at(1, A_SQUARE));
		assertEquals(Color.BLUE, at(1, B_SQUARE));

		// a second start brings the same dialog to the front
		assertSame(dialog, startOverlay());

		click(dialog.getCloseButton());
		assertFalse(dialog.isDisplayable());
		// After closing, the page renders A alone: its square is black again and B's spot is plain
		// white.
		assertEquals(Color.BLACK, at(1, A_SQUARE));
		assertEquals(Color.WHITE, at(1, B_SQUARE));
	}

	@Test
	public void radiosAndArrowKeysShowOneDocumentOrBoth() throws Exception {
		CompareOverlayDialog dialog = startOverlay(3, 3);
		// The arrow keys step through overlay, A and B: Right moves one step on and Left one step
		// back. Each step also rewrites the two render flags.
		press(dialog.getOverlayRadio(), KeyEvent.VK_RIGHT);
		assertTrue(dialog.getDocARadio().isSelected());
		assertTrue(options.isRenderOriginal() && !options.isRenderCompare());
		assertEquals(Color.RED, at(1, A_SQUARE));
		assertEquals(Color.WHITE, at(1, B_SQUARE));

		press(dialog.getDocARadio(), KeyEvent.VK_RIGHT);
		assertTrue(dialog.getDocBRadio().isSelected());
		assertTrue(!options.isRenderOriginal() && options.isRenderCompare());
		assertEquals(Color.WHITE, at(1, A_SQUARE));
		assertEquals(Color.BLUE, at(1, B_SQUARE));

		press(dialog.getDocBRadio(), KeyEvent.VK_LEFT);
		assertTrue(dialog.getDocARadio().isSelected());
		press(dialog.getDocARadio(), KeyEvent.VK_LEFT);
		assertTrue(dialog.getOverlayRadio().isSelected());
		assertTrue(options.isRenderOriginal() && options.isRenderCompare());
	}

	@Test
	public void radioAtOpenFollowsTheRenderFlags() throws Exception {
		// With the original not rendered, the dialog opens on the B radio; with the compare not
		// rendered, it opens on the A radio.
		options.setRenderOriginal(false);
		CompareOverlayDialog dialog = startOverlay(3, 3);
		assertTrue(dialog.getDocBRadio().isSelected());
		click(dialog.getCloseButton());

		options.setRenderOriginal(true);
		options.setRenderCompare(false);
		assertTrue(startOverlay().getDocARadio().isSelected());
	}

	@Test
	public void scaleSpinnerShowsTheScaleAsAPercent() throws Exception {
		options.setScaleX(1.5);
		CompareOverlayDialog dialog = startOverlay(3, 3);
		// The spinner works in percent: a scale of 1.5 shows as 150.0, and entering 50.0 stores
		// 0.5.
		assertEquals(150.0, dialog.getScaleSpinner().getValue());
		onEdt(() -> {
			dialog.getScaleSpinner().setValue(50.0);
			return null;
		});
		assertEquals(0.5, options.getScaleX());
	}

	@Test
	public void spinnersMoveAndColourPickersTintTheCompareDocument() throws Exception {
		CompareOverlayDialog dialog = startOverlay(3, 3);
		onEdt(() -> {
			dialog.getXSpinner().setValue(100.0);
			return null;
		});
		// An X of 100 moves B's square right by 100, so the old sample is white and the shifted
		// sample is blue.
		assertEquals(100.0, options.getX());
		assertEquals(Color.WHITE, at(1, B_SQUARE));
		assertEquals(Color.BLUE, at(1, B_SQUARE + 100));

		// Clicked through `invokeLater` because the colour chooser is modal and would block an
		// `onEdt` call until closed.
		SwingUtilities.invokeLater(() -> dialog.getDocAPageChooser().doClick());
		waitFor("the colour chooser", () -> find(JColorChooser.class) != null);
		JColorChooser chooser = find(JColorChooser.class);
		onEdt(() -> {
			chooser.setColor(Color.GREEN);
			// The OK button is found by the look and feel's own label text.
			findButton(SwingUtilities.getWindowAncestor(chooser), UIManager.getString("ColorChooser.okText")).doClick();
			return null;
		});
		// The colour is stored only after the modal chooser returns, so the test waits for it
		// instead of asserting at once.
		waitFor("the picked colour", () -> Color.GREEN.equals(options.getColorOriginal()));
		assertEquals(Color.GREEN, at(1, A_SQUARE));
	}

	@Test
	public void resetPutsPositionRotationScaleAndOverlayBack() throws Exception {
		CompareOverlayDialog dialog = startOverlay(3, 3);
		// Every change and the reset run in one event-thread task. Reset must then undo the
		// position, rotation, scale and the A-only view together.
		onEdt(() -> {
			dialog.getXSpinner().setValue(10.0);
			dialog.getYSpinner().setValue(20.0);
			dialog.getRotateSpinner().setValue(30.0);
			dialog.getScaleSpinner().setValue(200.0);
			dialog.getDocARadio().doClick();
			dialog.getResetButton().doClick();
			return null;
		});
		assertEquals(0.0, options.getX());
		assertEquals(0.0, options.getY());
		assertEquals(0.0, options.getRotation());
		assertEquals(1.0, options.getScaleX());
		assertTrue(options.isRenderOriginal() && options.isRenderCompare());
		assertTrue(dialog.getOverlayRadio().isSelected());
		assertEquals(100.0, dialog.getScaleSpinner().getValue());
	}

	@Test
	public void pagesHiddenWarningOnlyWhenTheCompareDocumentIsLonger() throws Exception {
		// B has four pages against A's three, so both the hidden-pages warning and its help label
		// show.
		CompareOverlayDialog dialog = startOverlay(3, 4);
		assertTrue(dialog.getPagesHiddenLabel().isVisible());
		assertTrue(dialog.getPageHelpLabel().isVisible());
		click(dialog.getCloseButton());

		// The same editor is kept and a two-page compare document is opened instead.
		compareDocument = open(createPdf("c.pdf", "Gamma", 2, 300, false));
		CompareOverlayDialog shorter = startOverlay();
		assertFalse(shorter.getPagesHiddenLabel().isVisible());
		assertFalse(shorter.getPageHelpLabel().isVisible());
		// past the end of the shorter document the page shows A alone
		assertEquals(Color.RED, at(3, A_SQUARE));
		assertEquals(Color.WHITE, at(3, B_SQUARE));
	}

	@Test
	public void longNamesAreCutToFitTheirLabels() throws Exception {
		editor = showEditor(open(createPdf("a.pdf", "Alpha", 1, 50, false)));
		compareDocument = open(createPdf("a_compare_document_with_a_name_too_long_for_its_label.pdf", "Beta", 1, 300, false));
		JLabel label = startOverlay().getDocBValueLabel();
		assertTrue(label.getText().startsWith("a_compare") && label.getText().endsWith("..."), label.getText());
		// The cut text plus its ellipsis must fit within the label's laid-out width.
		assertTrue(label.getFontMetrics(label.getFont()).stringWidth(label.getText()) <= label.getWidth());
	}
}
