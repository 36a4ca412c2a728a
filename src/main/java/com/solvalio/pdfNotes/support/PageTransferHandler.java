/*
 * Supplies drag data from a bookmark tree, lists and tables, and offers only moves as the source
 * action. createTransferable picks a Transferable by component type. Tree paths, list indices and
 * table rows are handed over unchanged. A list of page thumbnails yields its page objects plus a
 * PDF file of the selected pages. That file is written on a background thread by the handler's
 * DocumentWriter, which saves to the stream unless replaced through setDocumentWriter.
 */
package com.solvalio.pdfNotes.support;

import com.solvalio.logging.Debug;
import com.solvalio.pdf.IJavaScriptEnabler;
import com.solvalio.pdf.JavaScriptEnabler;
import com.solvalio.pdf.JavaScriptSettings;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.FileNames;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdfNotes.DocumentFactory;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.panels.BookmarkTree;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfViewer.panels.impl.PageThumbnail;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class PageTransferHandler extends TransferHandler {
	/**
	 * These three flavors share a MIME type, name no class and differ only in presentable name,
	 * which DataFlavor.equals does not compare, so they compare equal.
	 */
	public final static DataFlavor treePathFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "TreePath"); //$NON-NLS-1$
	public final static DataFlavor listIndicesFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "int[]"); //$NON-NLS-1$
	public final static DataFlavor tableRowsFlavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType, "int[]"); //$NON-NLS-1$
	/**
	 * Both page flavors have PDFPage as representation class and differ only in name, so
	 * PageTransferable also checks the name to tell them apart.
	 */
	public final static DataFlavor pdfPageFlavor = new DataFlavor(PDFPage.class, "PdfPage"); //$NON-NLS-1$
	public final static DataFlavor selectedPdfPagesFlavor = new DataFlavor(PDFPage.class, "SelectedPdfPages"); //$NON-NLS-1$
	public final static DataFlavor actionIntFlavor = new DataFlavor(int.class, "action int"); //$NON-NLS-1$
	
	private PDFNotesBean notesBean;
	/**
	 * A writer set later through setDocumentWriter applies only to transferables created
	 * afterwards, because each extraction copies the field when it starts.
	 */
	private DocumentWriter documentWriter = new DocumentWriter() {

		@Override
		public void write(PDFDocument doc, FileOutputStream fos) throws IOException, PDFException {
			doc.saveDocument(fos);
		}};

	public PageTransferHandler(PDFNotesBean notesBean) {
		this.notesBean = notesBean;
	}

	/**
	 * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
	 */
	protected Transferable createTransferable(JComponent c) {
		// Any other component gets null, which means no transfer.
		if (c instanceof BookmarkTree) {
			return new TreePathTransferable(((BookmarkTree) c).getSelectionPaths());
		} else if (c instanceof JList) {
			JList rootList = (JList) c;
			// a list of page thumbnails transfers the pages themselves
			if (rootList.getModel() != null && rootList.getModel().getSize() > 0 && rootList.getModel().getElementAt(0) instanceof PageThumbnail) {
				return new PageTransferable(rootList);
			}
			return new IndexTransferable(rootList.getSelectedIndices());
		} else if (c instanceof JTable) {
			return new RowTransferable(((JTable) c).getSelectedRows());
		}

		return null;

	}

	/**
	 * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
	 */
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	public void setDocumentWriter(DocumentWriter documentWriter) {
		this.documentWriter = documentWriter;
	}

	class TreePathTransferable implements Transferable {
		private TreePath[] paths;
		private DataFlavor[] flavors = { treePathFlavor };

		public TreePathTransferable(TreePath[] paths) {
			this.paths = paths;
		}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		/**
		 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// isMimeTypeEqual compares MIME types only, so any flavor with this MIME type receives
			// the paths.
			if (flavor.isMimeTypeEqual(treePathFlavor.getMimeType())) {
				return paths;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

	}

	class IndexTransferable implements Transferable {
		private int[] indices;
		private DataFlavor[] flavors = { listIndicesFlavor };

		public IndexTransferable(int[] indices) {
			this.indices = indices;
		}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		/**
		 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {

			if (flavor.isMimeTypeEqual(listIndicesFlavor.getMimeType())) {
				return indices;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

	}
	
	class PageTransferable implements Transferable {
		private int[] selectedIndices;
		private IPDFPage[] pages;
		private IPDFPage[] selectedPages;
		private int action;
		/**
		 * Holds at most one file, which the worker thread removes if writing fails. Vector's
		 * synchronized methods keep that removal from interleaving with a reader's call.
		 */
		private List files = new Vector();
		private DataFlavor[] flavors;

		public PageTransferable(JList pagesList) {
			selectedIndices = pagesList.getSelectedIndices();
			// pages covers the whole list in model order; selectedPages holds only the selection,
			// in the order getSelectedIndices returns it.
			pages = new PDFPage[pagesList.getModel().getSize()];
			selectedPages = new PDFPage[selectedIndices.length];
			
			for (int i = 0; i < pagesList.getModel().getSize(); i++) {
				PageThumbnail pagePortlet = (PageThumbnail) pagesList.getModel().getElementAt(i);
				pages[i] = pagePortlet.getPage();
			}
			
			for (int i = 0; i < selectedIndices.length; i++) {
				PageThumbnail pagePortlet = (PageThumbnail) pagesList.getModel().getElementAt(selectedIndices[i]);
				selectedPages[i] = pagePortlet.getPage();
			}
			
			// Runs in the constructor, so creating the transferable already starts the write. A
			// null result leaves the file list empty.
			File extractedPages = createExtractedPagesFile(selectedPages);
			if (extractedPages != null) {
				files.add(extractedPages);
			}
			
			flavors = new DataFlavor[] { pdfPageFlavor, selectedPdfPagesFlavor, actionIntFlavor, DataFlavor.javaFileListFlavor };
		}

		private File createExtractedPagesFile(final IPDFPage[] extractedPages) {
			if (extractedPages == null || extractedPages.length < 1) return null;
			
			boolean isContiguous = true;
			
			// Each index must be exactly one more than the one before, checked in selection order.
			// Indices 4, 5, 6 stay contiguous; 1, 3 fail at the first pair.
			if (extractedPages.length > 1) {
				for (int i = 0; i < extractedPages.length - 1; i++) {
					if (extractedPages[i].getPageIndex() + 1 != extractedPages[i+1].getPageIndex()) {
						isContiguous = false;
						break;
					}
				}
			}
			
			String fileName = FileNames.getBaseName(((PDFPage)extractedPages[0]).getDocument()); //$NON-NLS-1$
			
			// Page numbers are one-based. With base name "report": index 2 alone gives
			// "report_page3.pdf", indices 4 to 6 give "report_pages5-7.pdf", and 1 and 3 give
			// "report_extracted_pages.pdf".
			if (extractedPages.length == 1) {
				fileName += "_page" + (extractedPages[0].getPageIndex() + 1) + ".pdf"; //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				if (isContiguous) {
					fileName += "_pages" +(extractedPages[0].getPageIndex() + 1) + "-" + (extractedPages[extractedPages.length-1].getPageIndex() + 1) + ".pdf"; //$NON-NLS-1$  //$NON-NLS-2$
				} else {
					fileName += "_extracted_pages.pdf"; //$NON-NLS-1$
				}
			}

			// Goes under its name in a new folder of its own in the system temp directory, so no
			// other extraction or user writes to the same file.
			final File outExtractedPages;
			try {
				// If the folder cannot be created, the error is logged and no file is offered.
				outExtractedPages = new File(Files.createTempDirectory("pages").toFile(), fileName); //$NON-NLS-1$
			} catch (IOException e) {
				Debug.log(e);
				return null;
			}
			// the writer set when this transferable was created
			final DocumentWriter writer = documentWriter;
			
			// deleteOnExit removes entries in reverse order of registration, so the file goes
			// first and its folder is empty when removed.
			outExtractedPages.getParentFile().deleteOnExit();
			outExtractedPages.deleteOnExit();
			
			Thread t = new Thread() {
				public void run() {
					FileOutputStream fos = null;
					try {
						PDFDocument extractedDoc = DocumentFactory.createDocument(notesBean);
						IJavaScriptEnabler jse = JavaScriptSettings.getJSEnabler();
						// The previous enabler is restored in the finally block even if an append
						// throws, so JavaScript stays off only while pages are appended.
						JavaScriptSettings.setJSEnabler(new JavaScriptEnabler(false));
						
						try {
							for (int i = 0; i < extractedPages.length; i++) {
								extractedDoc.appendPage((PDFPage)extractedPages[i]);
							}
						} finally {
							JavaScriptSettings.setJSEnabler(jse);
						}
						// The stream opens only after all pages are appended. It is closed in the
						// finally block, and close errors are ignored.
						fos = new FileOutputStream(outExtractedPages);
						writer.write(extractedDoc, fos);
					} catch (Exception e) {
						Debug.log(e);
						// a file that could not be written is not offered
						files.remove(outExtractedPages);
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {}
						}
					}
				}
			};
			
			t.start();
			
			// Returned at once, before the thread finishes, so a reader may find the file
			// incomplete.
			return outExtractedPages;
		}

		
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}
		
		public void setAction(int action) {
			this.action = action;
		}

		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			// The two page flavors compare equal, so the presentable name decides which array
			// comes back. An equal flavor with another name matches no branch and is rejected.
			if (flavor.equals(pdfPageFlavor) && flavor.getHumanPresentableName().equals("PdfPage")) { //$NON-NLS-1$
				return pages;
			} else if (flavor.equals(selectedPdfPagesFlavor) && flavor.getHumanPresentableName().equals("SelectedPdfPages")) { //$NON-NLS-1$
				return selectedPages;
			} else if (flavor.equals(actionIntFlavor)) {
				// action stays 0 until setAction is called and is returned boxed as an Integer.
				return action;
			} else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
				return files;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}

	class RowTransferable implements Transferable {
		private int[] rows;
		private DataFlavor[] flavors = { tableRowsFlavor };

		public RowTransferable(int[] rows) {
			this.rows = rows;
		}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor[] getTransferDataFlavors() {
			return flavors;
		}

		/**
		 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(flavors).contains(flavor);
		}

		/**
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {

			if (flavor.isMimeTypeEqual(tableRowsFlavor.getMimeType())) {
				return rows;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}
	}
}
