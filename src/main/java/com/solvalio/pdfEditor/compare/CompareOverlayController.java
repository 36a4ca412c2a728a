package com.solvalio.pdfEditor.compare;

import com.solvalio.base.Environment;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.CommonStrings;
import com.solvalio.pdf.util.EditorHandlers;
import com.solvalio.pdf.util.FileChoosers;
import com.solvalio.pdf.util.PdfFileFilters;
import com.solvalio.pdf.util.PdfImage;
import com.solvalio.pdf.util.ProgressDialog;
import com.solvalio.pdf.util.RotatedSize;
import com.solvalio.pdf.util.TextUtil;
import com.solvalio.pdf.util.Utils;
import com.solvalio.pdf.compare.CompareOverlayOptions;
import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.view.PageView;
import com.solvalio.pdf.paint.BlendFunction;
import com.solvalio.pdf.paint.BlendComposite;
import com.solvalio.pdf.source.EmptyPDFSource;
import com.solvalio.pdfEditor.PDFEditorBean;
import com.solvalio.pdfNotes.DocumentFactory;
import com.solvalio.pdfNotes.support.NotesStrings;
import com.solvalio.pdfNotes.color.ColorChangeListener;
import com.solvalio.pdfNotes.color.ColorPicker;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFDocumentAccess;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfProcess.PageStamper;
import com.solvalio.pdfViewer.util.DocumentChecks;
import com.solvalio.pdfViewer.render.ColorFilter;
import com.solvalio.pdfViewer.render.PageViewer;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CompareOverlayController implements ActionListener, ColorChangeListener, ChangeListener {

	private CompareOverlayDialog dialog;
	private PDFEditorBean editor;
	private PageViewer viewer;
	private CompareOverlayOptions options;
	private PDFDocument compareDocument;

	/**
	 * This key accepts every value, so the plain Object hintValue can be passed to
	 * setRenderingHint without being rejected as incompatible.
	 */
	public static final RenderingHints.Key anyValueKey = new RenderingHints.Key(0) {
		/**
		 * All values are compatible with this key
		 */
		@Override
		public boolean isCompatibleValue(Object value) {
			return true;
		}
	};
	public static final Object hintValue = new Object();

	static final Color WHITE = new Color(255, 255, 255);
	static final Color TRANSPARENT = new Color(0, 0, 0, 0);
	
	private static final Composite overlayComposite = new BlendComposite(1, new BlendFunction(), null, 0, false);
	
	public CompareOverlayController(Window parentWindow) {
		dialog = CompareOverlayDialog.create(parentWindow);
		installKeyListeners();
	}

	private void installKeyListeners() {
		dialog.getDocARadio().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			// Arrow keys move between the radio buttons in the order Overlay, A, B, with no
			// wrap-around. Left from A goes to Overlay, and right goes to B.
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					clickButton(dialog.getDocBRadio());
				} else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					clickButton(dialog.getOverlayRadio());
				}
			}
		});
		dialog.getDocBRadio().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_LEFT) {
					clickButton(dialog.getDocARadio());
				}
			}
		});
		dialog.getOverlayRadio().addKeyListener(new KeyListener() {
			public void keyTyped(KeyEvent e) {
			}

			public void keyReleased(KeyEvent e) {
			}

			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
					clickButton(dialog.getDocARadio());
				}
			}
		});
	}

	/**
	 * Open the compare overlay dialog
	 */
	public void open(PDFEditorBean editor, PageViewer view, PDFDocument compareDocument, CompareOverlayOptions options) {

		this.editor = editor;
		this.viewer = view;
		this.options = options;
		this.compareDocument = compareDocument;


		if (EditorHandlers.getHandler(this.editor) != null) {
			// A registered handler can adjust the dialog before it is shown.
			EditorHandlers.getHandler(this.editor).prepareDialog(this.editor, dialog);
		}

		// Show doc1 and doc2 names, truncating them if they are too long
		JLabel doc1 = dialog.getDocAValueLabel();
		// The names are cut to fit the labels' current widths.
		doc1.setText(TextUtil.truncate(editor.getDocument().getPDFSource().getName(),
		        doc1.getWidth(), doc1.getFontMetrics(doc1.getFont())));
		JLabel doc2 = dialog.getDocBValueLabel();
		doc2.setText(TextUtil.truncate(compareDocument.getPDFSource().getName(),
		        doc2.getWidth(), doc2.getFontMetrics(doc2.getFont())));

		// Default to overlay mode
		clickButton(dialog.getOverlayRadio());

		// Update controls
		updateControls();
		updatePageControls();

		// Install listeners
		dialog.getDocARadio().addActionListener(this);
		dialog.getDocBRadio().addActionListener(this);
		dialog.getOverlayRadio().addActionListener(this);
		dialog.getDocAPageChooser().addColorChangeListener(this);
		dialog.getDocBPageChooser().addColorChangeListener(this);
		dialog.getXSpinner().addChangeListener(this);
		dialog.getYSpinner().addChangeListener(this);
		dialog.getRotateSpinner().addChangeListener(this);
		dialog.getScaleSpinner().addChangeListener(this);

		dialog.getCloseButton().addActionListener(this);
		dialog.getResetButton().addActionListener(this);
		dialog.getExportButton().addActionListener(this);
		dialog.getSideBySideButton().addActionListener(this);

		dialog.setVisible(true);

	}
	
	private void updateControls(){
		dialog.getDocAPageChooser().setColor(options.getColorOriginal());
		dialog.getDocBPageChooser().setColor(options.getColorCompare());
		dialog.getXSpinner().setValue(options.getX());
		dialog.getYSpinner().setValue(options.getY());
		dialog.getRotateSpinner().setValue(options.getRotation());
		// The spinner shows the scale as a percentage, so a scaleX of 1.5 is shown as 150.
		dialog.getScaleSpinner().setValue(options.getScaleX() * 100);
		// If renderOriginal is false, B is selected whatever renderCompare says. Overlay is
		// selected only when both flags are true.
		if (!options.isRenderOriginal()) {
			clickButton(dialog.getDocBRadio());
		} else if (!options.isRenderCompare()) {
			clickButton(dialog.getDocARadio());
		} else {
			clickButton(dialog.getOverlayRadio());
		}
	}
	
	private void resetOptions() {
		// Reset the comparison overlay options
		options.setRenderOriginal(true);
		options.setRenderCompare(true);
		options.setX(0);
		options.setY(0);
		options.setRotation(0);
		options.setScaleX(1.0);
	}

	/**
	 * Bring the dialog box to the front
	 */
	public void bringToFront() {
		dialog.toFront();
	}

	/**
	 * Register a native window listener
	 * 
	 * @param wl
	 *            The window listener
	 */
	public void addWindowListener(WindowAdapter wl) {
		dialog.addWindowListener(wl);
	}

	/**
	 * Close the dialog box and clean up
	 */
	public void closeDialog() {
		dialog.dispose();
	}

	/**
	 * Respond to button clicks
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == dialog.getCloseButton()) {
			dialog.dispose();
			
		} else if (e.getSource() == dialog.getDocARadio()) {
			setRenderFlags(true, false);
			
		} else if (e.getSource() == dialog.getDocBRadio()) {
			setRenderFlags(false, true);
			
		} else if (e.getSource() == dialog.getOverlayRadio()) {
			setRenderFlags(true, true);
			
		} else if (e.getSource() == dialog.getResetButton()) {
			resetOptions();
			updateControls();
		} else if (e.getSource() == dialog.getExportButton()) {
			exportOverlay();
			
		} else if (e.getSource() == dialog.getSideBySideButton()) {
			editor.startCompare(compareDocument, 1, options);
		}
	}
	
	private void setRenderFlags(boolean original, boolean compare) {
		options.setRenderOriginal(original);
		options.setRenderCompare(compare);
		refreshView();
	}

	/**
	 * Respond to spinner state changes
	 */
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == dialog.getXSpinner()) {
			options.setX(Utils.toDouble((dialog.getXSpinner()
			        .getValue())));
		} else if (e.getSource() == dialog.getYSpinner()) {
			options.setY(Utils.toDouble((dialog.getYSpinner()
			        .getValue())));
		} else if (e.getSource() == dialog.getRotateSpinner()) {
			options.setRotation(Utils.toDouble((dialog
			        .getRotateSpinner().getValue())));
		} else if (e.getSource() == dialog.getScaleSpinner()) {
			// The percentage is converted back to a factor, so 150 becomes 1.5.
			options.setScaleX(Utils.toDouble((dialog.getScaleSpinner()
			        .getValue())) / 100.0);
		}
		refreshView();
	}

	/**
	 * Respond to color changes
	 */
	@Override
	public void colorChanged(ColorPicker picker) {
		if (picker == dialog.getDocAPageChooser()) {
			options.setColorOriginal(picker.getColor());
		} else if (picker == dialog.getDocBPageChooser()) {
			options.setColorCompare(picker.getColor());
		}
		refreshView();
	}

	/**
	 * Update the rendering of all pages
	 */
	private void refreshView() {
		// Update all pages
		synchronized(viewer.getRenderLock()){ 
			// Page views are numbered from 1. Each cache is cleared under the render lock so no
			// page is redrawn from an image made with the old options.
			for (int p = 1; p <= editor.getPageCount(); p++) {
				PageView pv = editor
						.getPageView(p);
				pv.clearRenderCache();
			}
			viewer.refreshViews();
		}
		editor.getRootPane().getContentPane().repaint();
	}

	/**
	 * Click a button and give it the focus
	 * 
	 * @param button
	 *            The button to click
	 */
	private void clickButton(JRadioButton button) {
		button.doClick();
		button.requestFocus();
	}

	/**
	 * @return the compare document/comparison document
	 */
	public PDFDocument getCompareDocument() {
		return compareDocument;
	}

	/**
	 * Create a bitmap of the overlay and save it to a new document
	 */
	private void exportOverlay() {
		
		// Ask permission to proceed
		if (EditorHandlers.getHandler(editor) != null
				&& !EditorHandlers.getHandler(editor).canSave(editor))
			return;
		
		// The documents to combine
		final PDFDocument doc1 = editor.getDocument();
		final PDFDocument doc2 = compareDocument;
		
		// Ask where to save the overlay document
		String docName = Utils.removeExtension(doc1.getPDFSource().getName())
				+ "_overlay.pdf"; //$NON-NLS-1$
		final File overlayFile = FileChoosers.chooseSaveFile(editor,
				docName, true,
				FileChoosers.DEFAULT_DIRECTORY, PdfFileFilters.getFilters(),
				PdfFileFilters.getFilters()[0], "pdf"); //$NON-NLS-1$
		if (overlayFile == null)
			return;

		// Draw into a background thread
		Runnable r = new Runnable() {
			public void run() {
				// Create a progress dialog
				ProgressDialog prog = ProgressDialog
						.create(SwingUtilities
								.windowForComponent(editor),
								CommonStrings.instance.getString("Export")); //$NON-NLS-1$
				prog.setVisible(true);

				try {
					// Keep scale for higher quality rendering
					int dpi = 72;
					// With 72 dpi this makes (int)(scale * dpi) equal 150, the resolution stored
					// for the page image. A 612 x 792 point page becomes a 1275 x 1650 pixel
					// image.
					double scale = 2.0833333333333335;

					// Create a document to hold overlay pages
					PDFDocument overlayDoc = DocumentFactory.createDocument(editor);

					// Create a document that will combine all
					PDFDocument combinedDoc = DocumentFactory.createDocument(editor);

					// For each image create a new overlay PDF page
					for (int p = 0; p < doc1.getPageCount() && prog.isRunning(); p++) {
						// Update progress
						int pct = 100 * p / (doc1.getPageCount() + 2);
						prog.setProgress(pct, NotesStrings.instance
								.getString("CompareOverlay")); //$NON-NLS-1$

						// Make sure a second page exists
						PDFPage page1 = doc1.getPage(p);
						PDFPage page2 = null;
						// If the second document is shorter, page2 stays null and only the first
						// page is painted for that index.
						if (p < doc2.getPageCount()) {
							page2 = doc2.getPage(p);
						}

						// Determine the rotated page size
						RotatedSize rotatedPageSize = Utils.getRotatedSize(
								Math.toRadians(page1.getPageRotation()),
								page1.getDisplayWidth(),
								page1.getDisplayHeight());
						// Absolute values are taken because the rotated extent can be negative.
						double width = Math.abs(rotatedPageSize.extent.getX());
						double height = Math.abs(rotatedPageSize.extent.getY());

						// create a buffered image and have the pages paint
						// themselves to the image
						BufferedImage image = new BufferedImage(
								(int) (scale * width),
								(int) (scale * height),
								BufferedImage.TYPE_INT_RGB);
						paintOverlay(image, page1, page2, scale);

						// create a new page with the same size as the rotated
						// page
						PDFPage pdfPage = PDFDocumentAccess.appendImagePage(overlayDoc,
								new PdfImage(image, (int) (scale * dpi), (int) (scale
										* dpi), 4, 0), width, height, -1);
						
						if (!DocumentChecks.isExempt(overlayDoc)
								&& (Environment.getFlags() & 0x80) == 0) {
							PageStamper.stamp(
									pdfPage,
									PDFDocumentAccess.getStampResources(overlayDoc));
						}

						// Append original page with the same size as the rotated
						// image to allow annotations to be transferred later.
						combinedDoc.appendNewPage(width, height);
					}

					// Add overlay document to combined doc
					prog.setProgress(
							100 * combinedDoc.getPageCount()
									/ (combinedDoc.getPageCount() + 2),
							doc1.getPDFSource().getName());
					// The overlay image layer gets order 1. Both source documents' layers get
					// order 0.
					addOverlayLayer(overlayDoc, combinedDoc, prog, 1);

					// Add doc1 annotations
					prog.setProgress(
							100 * combinedDoc.getPageCount()
									/ (combinedDoc.getPageCount() + 2),
							doc1.getPDFSource().getName());
					addOverlayLayer(doc1, combinedDoc, prog, 0);

					// Add doc2 annotations
					prog.setProgress(100 * (combinedDoc.getPageCount() + 1)
							/ (combinedDoc.getPageCount() + 2), doc2
							.getPDFSource().getName());
					addOverlayLayer(doc2, combinedDoc, prog, 0);

					// Save the new document
					if (prog.isRunning()) {
						// Hide the progress dialog
						prog.getCancelButton().setVisible(false);
						
						// Save the document
						prog.setProgress(100, NotesStrings.instance
								.getString("SavetheDocument")); //$NON-NLS-1$
						saveDocument(combinedDoc, overlayFile);
					}
				} catch (Throwable t) {
					// Log and show an error
					Environment.logError(t);
					editor.showError(CommonStrings.instance.getString("Export"), t); //$NON-NLS-1$
				} finally {
					// Clean up
					prog.dispose();
				}
			}
		};

		// Let the thread work
		new Thread(r).start();
	}
	
	/**
     * Paint the document overlay to the provided image buffer.  Each page
     * is filtered with the color picked by the user for its document, and
     * the page2 document is translated, rotated and scaled by the overlay
     * options before it is drawn on top of page1.
     * @param image The image to paint to
     * @param page1 The first document's page
     * @param page2 The second document's page
     * @param scale Scaling to apply
     */
    public void paintOverlay (BufferedImage image, IPDFPage page1, IPDFPage page2, double scale) {
    	
		// Get graphics for destination
		Graphics2D g = image.createGraphics();

		// Paint a solid background
		clearBackground(g, image.getWidth(), image.getHeight());

		// Set the custom rendering hint
		g.setRenderingHint(CompareOverlayController.anyValueKey,
				CompareOverlayController.hintValue);

		// Scale to target 
		g.scale(scale, scale);

		// Paint first page and filter with the selected color filter
		if (page1 != null) {
		    page1.paintPage(g);
		    if (options.getColorOriginal() != null) {
				ColorFilter f = new ColorFilter(options.getColorOriginal());
				// The filter runs before the second page is drawn, so the first document's colour
				// never touches the second document's pixels.
				f.filter(image, image);
		    }
		}

		// Paint second page on top of first page
		if (page2 != null) {
		    // Create a buffer for the comparison document
		    BufferedImage img2 = new BufferedImage(image
			    .getWidth(), image.getHeight(),
			    BufferedImage.TYPE_INT_RGB);

		    // Get graphics for buffer
		    Graphics2D g2 = img2.createGraphics();

		    // Paint background for buffer
		    clearBackground(g2, img2.getWidth(),
			    img2.getHeight());
			g2.setRenderingHint(CompareOverlayController.anyValueKey, CompareOverlayController.hintValue);

		    // Apply scale to target and translation
		    g2.scale(scale, scale);
		    // The translation is applied after the output scale, so X and Y are in page points.
		    // For example, X = 10 moves the second page about 20.8 pixels (10 × 2.0833).
		    g2.translate(options.getX(), options
			    .getY());

		    // Compute rotation depending on unrotated size of page
		    double w = page2.getDisplayWidth();
		    double h = page2.getDisplayHeight();
		    // When the page is rotated by 90 or 270 degrees, width and height are swapped so that
		    // the overlay rotation turns about the centre of the page's unrotated size.
		    if(page2.getPageRotation() % 180 != 0){
		    	w = page2.getDisplayHeight();
		    	h = page2.getDisplayWidth();
		    }

		    // Apply rotation
		    AffineTransform tx = 
		    	AffineTransform.getRotateInstance(
		                		Math.toRadians(options.getRotation()),
		                    w / 2, h / 2);
		    // The rotation is applied before the overlay scale. Scaling then works from the
		    // translated origin, not from the page centre.
		    g2.transform(tx);
		    
		    // Apply scale
		    g2.scale(options.getScaleX(), options
		    		.getScaleX());

		    // Paint the buffer
		    page2.paintPage(g2);
		    
		    // Apply color filter
		    if (options.getColorCompare() != null) {
		    	ColorFilter f = new ColorFilter(options.getColorCompare());
				f.filter(img2, img2);
		    }

		    // Now apply the buffer to the image
		    g = image.createGraphics();
		    // The second page is merged using the overlay composite, not drawn opaquely, so the
		    // first page stays visible beneath it.
		    g.setComposite(CompareOverlayController.overlayComposite);
		    g.drawImage(img2, 0, 0, null);
		}		
    }
    
    /**
     * Paint the entire area with a solid white background
     */
	private void clearBackground(Graphics2D g, int w, int h) {
		Composite comp = g.getComposite();
		g.setColor(WHITE);
		// A TYPE_INT_RGB image starts out black, so it is filled with white before anything is
		// painted.
		g.fillRect(0, 0, w, h);
		g.setComposite(comp);
	}

    /**
     * Save the document to disk.
     * 
     * @param document
     *            The document to be saved
     * @param pdfFile
     *            The file location
     * @throws IOException
     *             On I/O error
     * @throws PDFException
     *             On PDF error
     */
	public void saveDocument(PDFDocument document, File pdfFile)
			throws IOException, PDFException {
		// Show wait pointer while we save the document
		JRootPane root = SwingUtilities
				.getRootPane(editor);
		if (root != null) {
			// The glass pane is shown with a wait cursor so the user can see a save is under way.
			root.getGlassPane().setVisible(true);
			root.getGlassPane().setCursor(
					java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		}
		
		try {
			// Save the document
			document.saveDocument(pdfFile.getAbsolutePath());
		} finally {
			// Restore pointer
			if (root != null) {
				root.getGlassPane().setVisible(false);
				root.getGlassPane().setCursor(
						java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
		}
	}
	
	/**
	 * Append the pages of one document to the combined document as a layer
	 * and copy their annotations
	 */
	private void addOverlayLayer(PDFDocument srcDoc,
			PDFDocument combinedDoc, ProgressDialog prog, int order)
			throws PDFException {
		// Walk through each page
		int numPages = Math.min(srcDoc.getPageCount(), combinedDoc
				.getPageCount());

		// Create a layer for this overlay set
		String description = null;
		if (srcDoc.getPDFSource() instanceof EmptyPDFSource) {
			description = NotesStrings.instance.getString("Overlay"); //$NON-NLS-1$
		} else if (srcDoc.getPageCount() > combinedDoc.getPageCount()) {
			// When the source is longer, the layer name records the copied page range. For
			// example, with 10 pages it becomes name_pages1-10.pdf, using the lowercased "Pages"
			// message.
			description = Utils.removeExtension(srcDoc.getPDFSource().getName())
					+ "_" + CommonStrings.instance.getString("Pages").toLowerCase() + 1 + "-" + numPages + ".pdf";    //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			description = srcDoc.getPDFSource().getName();
		}
		Layer layer = combinedDoc.addLayer(description, order, true);

		for (int p = 0; p < numPages && prog.isRunning(); p++) {
			PDFPage srcPage = srcDoc.getPage(p);
			PDFPage dstPage = combinedDoc.getPage(p);

			// Append new page content to existing content
			dstPage.appendPageContent(srcPage, 0, 0, 1, 1, layer);

			// Copy annotations
			dstPage.copyAnnotations(srcPage, null);
		}
	}

	/**
	 * show a warning if the compare document has more pages than the editor's document
	 */
	private void updatePageControls() {
		// The warning is shown only when the compare document is longer, because its extra pages
		// appear neither in the overlay nor in the export.
		boolean needPageChanges = editor.getDocument().getPageCount() < compareDocument
				.getPageCount();
		dialog.getPageHelpLabel().setVisible(needPageChanges);
		dialog.getPagesHiddenLabel().setVisible(needPageChanges);
	}
}
