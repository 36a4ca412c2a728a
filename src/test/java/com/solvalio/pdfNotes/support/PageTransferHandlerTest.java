/*
 * Checks what `PageTransferHandler` offers when a selection is dragged. The drag is simulated by
 * exporting into a private clipboard and reading the resulting `Transferable` by flavour.
 * Thumbnail drags offer the document's pages, the selected pages, an action code and a file list.
 * That file is a PDF of only the selected pages, written in the background, so tests poll it until
 * its page count is right. `java.io.tmpdir` points at the test's `tempDir` for each test, so
 * extracted files are created beneath it.
 */
package com.solvalio.pdfNotes.support;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.SwingTestSupport;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.panels.BookmarkTree;
import com.solvalio.pdfProcess.PDFPage;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PageTransferHandlerTest extends SwingTestSupport {
	private String savedTempDir;
	private PDFNotesBean bean;

	@BeforeEach
	public void useTempDir() {
		// `setProperty` returns the previous value, which the after-each step puts back.
		savedTempDir = System.setProperty("java.io.tmpdir", tempDir.getPath());
	}

	@AfterEach
	public void restoreTempDir() {
		System.setProperty("java.io.tmpdir", savedTempDir);
	}

	/**
	 * Drags the selection of the component as its transfer handler offers it.
	 */
	private static Transferable drag(JComponent c) throws Exception {
		// A private clipboard keeps the system clipboard untouched. `MOVE` is the action the
		// handler is asked to export.
		Clipboard clipboard = new Clipboard("drag");
		onEdt(() -> {
			c.getTransferHandler().exportToClipboard(c, clipboard, TransferHandler.MOVE);
			return null;
		});
		return clipboard.getContents(null);
	}

	/**
	 * Selects the thumbnails of a 4-page document and drags them.
	 */
	private Transferable dragPages(int... indices) throws Exception {
		bean = showEditor(open(createPdf("report.pdf", "Alpha", 4, 50, false)));
		JList<?> thumbnails = find(bean, JList.class);
		onEdt(() -> {
			thumbnails.setSelectedIndices(indices);
			return null;
		});
		return drag(thumbnails);
	}

	/**
	 * The text of the extracted file once it is written with its pages.
	 */
	private static String extracted(Transferable t, String name, int pages) throws Exception {
		List<?> files = (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor);
		File file = (File) files.get(0);
		assertEquals(name, file.getName());
		// Loading fails or shows fewer pages while the file is still being written, and both count
		// as not ready yet.
		waitFor(name, () -> {
			try (PDDocument doc = Loader.loadPDF(file)) {
				return doc.getNumberOfPages() == pages;
			} catch (Exception notYet) {
				return false;
			}
		});
		try (PDDocument doc = Loader.loadPDF(file)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	public void draggingThumbnailsOffersThePagesAndAFileOfTheSelectedPages() throws Exception {
		Transferable t = dragPages(1, 2);
		// Four flavours are offered, and each one must report itself supported.
		assertEquals(4, t.getTransferDataFlavors().length);
		// The page flavour carries all four pages. The selected flavour carries only indices 1 and
		// 2, which are pages 2 and 3.
		assertEquals(4, ((IPDFPage[]) t.getTransferData(PageTransferHandler.pdfPageFlavor)).length);
		IPDFPage[] selected = (IPDFPage[]) t.getTransferData(PageTransferHandler.selectedPdfPagesFlavor);
		assertEquals(2, selected[1].getPageIndex());
		assertEquals(0, t.getTransferData(PageTransferHandler.actionIntFlavor));
		for (DataFlavor flavor : t.getTransferDataFlavors()) {
			assertTrue(t.isDataFlavorSupported(flavor), flavor.toString());
		}
		// A flavour built anew from `PDFPage` with the `"SelectedPdfPages"` name is also accepted.
		assertTrue(t.isDataFlavorSupported(new DataFlavor(PDFPage.class, "SelectedPdfPages")));

		// Indices 1 and 2 form a run, so the name gives the 1-based range `pages2-3`.
		String text = extracted(t, "report_pages2-3.pdf", 2);
		assertTrue(text.indexOf("Alpha page 2") < text.indexOf("Alpha page 3"), text);
		assertTrue(!text.contains("page 1") && !text.contains("page 4"), text);

		// a second drag of the same pages writes a file of its own, not in the shared temp folder
		File first = (File) ((List<?>) t.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
		Transferable again = drag(find(bean, JList.class));
		assertTrue(extracted(again, "report_pages2-3.pdf", 2).contains("Alpha page 3"));
		File second = (File) ((List<?>) again.getTransferData(DataFlavor.javaFileListFlavor)).get(0);
		assertNotEquals(first, second);
		// The extracted file sits in a folder below `tempDir`, not directly in it.
		assertNotEquals(tempDir, first.getParentFile());
	}

	@Test
	public void extractedFileNamesOneOrScatteredPages() throws Exception {
		// A single index 2 names the file `page3`. Indices 0 and 3 are not a run, so that file
		// gets the generic `extracted_pages` name.
		assertTrue(extracted(dragPages(2), "report_page3.pdf", 1).contains("Alpha page 3"));

		JList<?> thumbnails = find(bean, JList.class);
		onEdt(() -> {
			thumbnails.setSelectedIndices(new int[] { 0, 3 });
			return null;
		});
		String text = extracted(drag(thumbnails), "report_extracted_pages.pdf", 2);
		assertTrue(text.indexOf("Alpha page 1") < text.indexOf("Alpha page 4"), text);
	}

	@Test
	public void bookmarksListsAndTablesOfferTheirSelection() throws Exception {
		bean = showEditor(open(createPdf("report.pdf", "Alpha", 3, 50, false)));
		BookmarkTree tree = find(bean, BookmarkTree.class);
		onEdt(() -> {
			// Row 1 of the bookmark tree is the bookmark for A's second page.
			tree.setSelectionRow(1);
			return null;
		});
		TreePath[] paths = (TreePath[]) drag(tree).getTransferData(PageTransferHandler.treePathFlavor);
		assertEquals("Alpha 2", paths[0].getLastPathComponent().toString());

		// A plain list and table given the same handler offer their selected indices and rows as
		// `int` arrays.
		JList<String> list = new JList<String>(new String[] { "a", "b", "c" });
		list.setTransferHandler(new PageTransferHandler(bean));
		list.setSelectedIndices(new int[] { 0, 2 });
		assertArrayEquals(new int[] { 0, 2 }, (int[]) drag(list).getTransferData(PageTransferHandler.listIndicesFlavor));

		JTable table = new JTable(3, 2);
		table.setTransferHandler(new PageTransferHandler(bean));
		table.setRowSelectionInterval(1, 2);
		assertArrayEquals(new int[] { 1, 2 }, (int[]) drag(table).getTransferData(PageTransferHandler.tableRowsFlavor));
	}
}
