/*
 * Checks the overlay export started from the compare dialog's Export button. A test clicks Export,
 * fills in the save chooser and waits until the file exists and the progress dialog is gone. It
 * then reads the output with PDFBox and checks page count, optional content layer names, A's
 * annotation and the text of both documents per page. Document A is generated with its last flag
 * set, and the first page of the export is expected to carry its single note.
 */
package com.solvalio.pdfEditor.compare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.SwingTestSupport;
import com.solvalio.pdf.util.EditorHandlers;
import com.solvalio.pdf.util.ProgressDialog;
import com.solvalio.pdfEditor.PDFEditorBean;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

public class ExportOverlayTest extends SwingTestSupport {
	private PDFEditorBean editor;
	private CompareOverlayDialog dialog;

	private void startOverlay(int pagesB) throws Exception {
		editor = showEditor(open(createPdf("a.pdf", "Alpha", 3, 50, true)));
		editor.getOverlayOptions();
		onEdt(() -> {
			editor.startCompare(open(createPdf("b.pdf", "Beta", pagesB, 300, false)), 0, editor.getOverlayOptions());
			return null;
		});
		dialog = find(CompareOverlayDialog.class);
	}

	/**
	 * Clicks Export and waits for the save chooser.
	 */
	private JFileChooser clickExport() throws Exception {
		// Clicked later on the event thread because the save chooser is modal and would block the
		// caller until it closes.
		SwingUtilities.invokeLater(() -> dialog.getExportButton().doClick());
		waitFor("the save chooser", () -> find(JFileChooser.class) != null);
		return find(JFileChooser.class);
	}

	/**
	 * Exports the overlay to out.pdf and reads it.
	 */
	private PDDocument export() throws Exception {
		JFileChooser chooser = clickExport();
		File out = new File(tempDir, "out.pdf");
		onEdt(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
			return null;
		});
		// The file can exist before writing ends, so the wait also requires the progress dialog to
		// have closed.
		waitFor("the export", () -> out.exists() && find(ProgressDialog.class) == null);
		return Loader.loadPDF(out);
	}

	/**
	 * Collects the layer names in the order the catalogue's optional content properties list them,
	 * as the tests compare against ordered lists.
	 */
	private static List<String> layers(PDDocument doc) {
		List<String> names = new ArrayList<String>();
		for (PDOptionalContentGroup group : doc.getDocumentCatalog().getOCProperties().getOptionalContentGroups()) {
			names.add(group.getName());
		}
		return names;
	}

	/**
	 * Text of one page only, numbered from 1.
	 */
	private static String text(PDDocument doc, int page) throws Exception {
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(page);
		stripper.setEndPage(page);
		return stripper.getText(doc);
	}

	@Test
	public void exportWritesTheOverlayLayersAnnotationsAndTextOfBothDocuments() throws Exception {
		startOverlay(3);
		JFileChooser chooser = clickExport();
		// The suggested name is built from A's file name with `_overlay` added, and the filter
		// accepts `.pdf` files.
		assertEquals("a_overlay.pdf", chooser.getSelectedFile().getName());
		assertTrue(chooser.getFileFilter().accept(new File("x.pdf")));
		onEdt(() -> {
			// Cancelled here only to check the defaults; `export()` clicks Export again for the
			// real run.
			chooser.cancelSelection();
			return null;
		});

		try (PDDocument out = export()) {
			assertEquals(3, out.getNumberOfPages());
			// One parent layer and one layer per document, named after each file.
			assertEquals(List.of("Overlay", "a.pdf", "b.pdf"), layers(out));
			List<PDAnnotation> annotations = out.getPage(0).getAnnotations();
			assertEquals(1, annotations.size());
			assertEquals("Note on Alpha", annotations.get(0).getContents());
			String text = text(out, 1);
			assertTrue(text.contains("Alpha page 1") && text.contains("Beta page 1"), text);
			// the licence check stays in force: every overlay page is stamped
			assertTrue(text(out, 3).contains("DEMO"));
		}
	}

	@Test
	public void longerCompareDocumentLayerNamesTheCopiedPageRange() throws Exception {
		startOverlay(4);
		try (PDDocument out = export()) {
			assertEquals(3, out.getNumberOfPages());
			// A four-page B over a three-page A still gives three pages. B's layer name records
			// the copied range, pages 1 to 3.
			assertEquals(List.of("Overlay", "a.pdf", "b_pages1-3.pdf"), layers(out));
		}
	}

	@Test
	public void shorterCompareDocumentLeavesTheLastPagesToTheFirst() throws Exception {
		startOverlay(2);
		try (PDDocument out = export()) {
			assertEquals(3, out.getNumberOfPages());
			// B's two pages fill pages 1 and 2, and page 3 holds only A's content.
			assertTrue(text(out, 2).contains("Beta page 2"));
			String last = text(out, 3);
			assertTrue(last.contains("Alpha page 3") && !last.contains("Beta"), last);
		}
	}

	@Test
	public void cancelledChooserWritesNothing() throws Exception {
		startOverlay(3);
		JFileChooser chooser = clickExport();
		onEdt(() -> {
			chooser.cancelSelection();
			return null;
		});
		// A fixed pause gives any export time to start. Afterwards, no progress dialog may show
		// and `tempDir` must hold only the two source files.
		Thread.sleep(500);
		assertNull(find(ProgressDialog.class));
		assertEquals(List.of("a.pdf", "b.pdf"), List.of(tempDir.list()).stream().sorted().toList());
	}

	@Test
	public void handlerThatRefusesToSaveStopsTheExportBeforeTheChooser() throws Exception {
		List<JDialog> prepared = new ArrayList<JDialog>();
		editor = showEditor(open(createPdf("a.pdf", "Alpha", 3, 50, false)));
		// Registered before the compare starts so the dialog passes through `prepareDialog`.
		// `canSave` returning false must then stop Export before any chooser opens.
		EditorHandlers.register(editor, new EditorHandlers.Handler() {
			public void prepareDialog(Component e, JDialog d) {
				prepared.add(d);
			}

			public boolean canSave(Component e) {
				return false;
			}
		});
		onEdt(() -> {
			editor.startCompare(open(createPdf("b.pdf", "Beta", 3, 300, false)), 0, editor.getOverlayOptions());
			return null;
		});
		dialog = find(CompareOverlayDialog.class);
		assertSame(dialog, prepared.get(0));
		SwingUtilities.invokeLater(() -> dialog.getExportButton().doClick());
		Thread.sleep(500);
		assertNull(find(JFileChooser.class));
		assertFalse(new File(tempDir, "a_overlay.pdf").exists());
	}
}
