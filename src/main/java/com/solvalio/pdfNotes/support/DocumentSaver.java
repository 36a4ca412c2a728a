/*
 * Checks, writes and re-links a document when it is saved. prepareForSave runs the permission and
 * confirmation checks, commits pending edits, flattens signature and initials annotations and runs
 * will-save JavaScript. It returns false when a save should stop. writeDocument puts the bytes on
 * disk. reloadAfterSave points the document at the written file, clears modified and undo state
 * and then runs did-save JavaScript.
 */
package com.solvalio.pdfNotes.support;

import com.solvalio.logging.Debug;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.actions.JSAction;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Widget;
import com.solvalio.pdf.annotations.impl.BaseAnnotation;
import com.solvalio.pdf.common.DemoOptions;
import com.solvalio.pdf.common.Dialogs;
import com.solvalio.pdf.form.FormField;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.impl.AcroFormImpl;
import com.solvalio.pdf.javascript.JSHandler;
import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFDocumentAccess;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfViewer.licensing.DemoCheck;
import com.solvalio.pdfViewer.panels.impl.BookmarkPanelImpl;
import com.solvalio.pdfViewer.panels.impl.BookmarkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class DocumentSaver {

	/**
	 * Nothing is written here. A false return after the bookmark and edit commits leaves those
	 * commits applied to the document.
	 */
	public static boolean prepareForSave(PDFNotesBean bean, File file, PDFDocument doc, boolean ignoreSigning,
			boolean showEncryptWarning) {
		if (file.exists() && !file.canWrite()) {
			Dialogs.showMessage(bean, Messages.bundle.getString("FileisReadonly"));
			return false;
		}

		// Only a result of 0 lets the save go on; any other answer cancels it.
		if (file.exists() && DemoCheck.isDemoDocument((PDFDocument) doc)
				&& !DemoOptions.isWarningDisabled() && Dialogs.showConfirm(bean, Messages.bundle.getString("DemoVersionSaveWarning"), 3) != 0) {
			return false;
		}

		if (showEncryptWarning) {
			// This warning needs both flags set and an AcroForm with signatures, so it never shows
			// when showEncryptWarning is false.
			if (ignoreSigning && doc.getAcroForm() != null && ((AcroFormImpl) doc.getAcroForm()).hasSignatures()) {
				if (Dialogs.showConfirm(bean, Messages.bundle.getString("SignatureSaveWarning"), 3) != 0) {
					return false;
				}
			}
		}

		if (bean.isModified()) {
			BookmarkUtil.applyChanges((BookmarkPanelImpl) bean.getBookmarkPanel());
		}

		bean.commitEdits();

		// flatten signature and initials annotations
		boolean bFlattenedSigOrInitAnnotation = false;
		for (int idx = 0; idx < doc.getPageCount(); idx++) {
			PDFPage page = doc.getPage(idx);
			try {
				Vector annotations = page.getAnnotations();
				for (int j = 0; j < annotations.size(); j++) {
					if (annotations.get(j) instanceof BaseAnnotation
							&& ((BaseAnnotation) annotations.get(j)).isSignatureOrInitials()) {
						// The question is asked once, before the first match is flattened, so
						// declining leaves every annotation unflattened. Without an AcroForm,
						// matching annotations are flattened without asking.
						if (!bFlattenedSigOrInitAnnotation && doc.getAcroForm() != null) {
							if (Dialogs.showConfirm(bean, Messages.bundle.getString("SaveWithSigOrInit"),
									3) != 0) {
								return false;
							}
						}
						bFlattenedSigOrInitAnnotation = true;
						page.flattenAnnotation((Annotation) annotations.get(j));
					}
				}
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}

		// After any flattening, every non-signature field becomes read-only with locked widgets. A
		// null field list gives zero iterations.
		if (bFlattenedSigOrInitAnnotation && doc.getAcroForm() != null) {
			Vector fields = doc.getAcroForm().getFieldList();
			for (int n = 0; n < (fields == null ? 0 : fields.size()); n++) {
				if (!(fields.get(n) instanceof SignatureField)) {
					((FormField) fields.get(n)).setReadOnly(true);
					Vector vWidgets = ((FormField) fields.get(n)).getWidgets();
					for (int m = 0; m < vWidgets.size(); m++) {
						((Widget) vWidgets.get(m)).setLocked(true);
					}
				}
			}
		}

		// Runs last, so the actions see the document after flattening and locking.
		runWillSaveActions(doc);
		return true;
	}

	/**
	 * Entries that are not JSAction are skipped. A failing action is printed only with debugging
	 * on, so the later actions still run.
	 */
	private static void runWillSaveActions(PDFDocument inDoc) {
		if (inDoc.getJSHandler() == null || inDoc.getAdditionalActions() == null) {
			return;
			}
		Vector willSaveActions = inDoc.getAdditionalActions().getDocWillSaveActions();
		if (willSaveActions != null && willSaveActions.size() > 0) {
			JSHandler jsHandler = inDoc.getJSHandler();
			for (int n = 0; n < willSaveActions.size(); n++) {
				if (willSaveActions.get(n) instanceof JSAction) {
					try {
						jsHandler.runWillSaveAction((JSAction) willSaveActions.get(n));
					} catch (PDFException e) {
						if (Debug.isEnabled()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	public static void reloadAfterSave(PDFNotesBean bean, File file, PDFDocument doc) throws PDFException {
		PDFDocumentAccess.setSource(doc, new FilePDFSource(file));
		PDFDocumentAccess.setModified((PDFDocument) bean.getDocument(), false);
		bean.getUndoManager().clearUndoList();
		// Did-save actions are queued on the Swing event thread, so they run after this method has
		// returned.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				runDidSaveActions(doc);

			}
		});
	}

	private static void runDidSaveActions(PDFDocument inDoc) {
		if (inDoc.getJSHandler() == null || inDoc.getAdditionalActions() == null) {
			return;
			}
		Vector didSaveActions = inDoc.getAdditionalActions().getDocDidSaveActions();
		if (didSaveActions != null && didSaveActions.size() > 0) {
			JSHandler jsHandler = inDoc.getJSHandler();
			for (int n = 0; n < didSaveActions.size(); n++) {
				if (didSaveActions.get(n) instanceof JSAction) {
					try {
						jsHandler.runDidSaveAction((JSAction) didSaveActions.get(n));
					} catch (PDFException e) {
						if (Debug.isEnabled()) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * An existing file is replaced only after a complete temp copy was written. A new file is
	 * written directly.
	 */
	public static void writeDocument(File file, PDFDocument doc, boolean isLinearized) throws IOException, PDFException {
		if (file.exists()) {
			// fails early if the existing file cannot be opened for writing
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.close();
			
			FileOutputStream out = null;
			// The temp file sits in the target's directory so the rename stays on one file system;
			// with a null suffix its name ends in ".tmp".
			File outFile = File.createTempFile("pdf", null, file.getAbsoluteFile().getParentFile());
			try {
				if (isLinearized) {
					out = new FileOutputStream(outFile.getAbsolutePath());
					try {
						doc.saveDocumentLinearized(out);
					} finally {
						out.close();
					}
				} else {
					doc.saveDocument(outFile.getAbsolutePath());
				}
			} catch (Exception e) {
				// a failed save leaves the original as it was and no temp file behind
				outFile.delete();
				throw e;
			}
			// The original is deleted before the rename. Each failing step throws, and the rename
			// message carries the temp path.
			if (!file.delete()){
				throw new PDFException("Error deleting original file.");
			}
			if (!outFile.renameTo(file)) {
				throw new PDFException("Error renaming temp file at " + outFile.getAbsolutePath());
			}
		} else {
			if (isLinearized) {
				FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
				try {
					doc.saveDocumentLinearized(out);
				} finally {
					out.close();
				}
			} else {
				doc.saveDocument(file.getAbsolutePath());
			}
		}
	}

}
