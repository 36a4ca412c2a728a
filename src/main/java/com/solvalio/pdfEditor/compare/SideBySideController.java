/*
 * Turns a single-document viewer into a side-by-side comparison inside its enclosing split pane. A
 * second editor bean is created for the other document, and both scroll panes are shown in a
 * two-column grid under a header with each document's title and a toolbar holding close and
 * overlay buttons. Two ScrollSyncListener instances mirror scroll bars between the beans, and a
 * viewerScale change on either bean makes the other copy its rotation, zoom mode, page mode and
 * scale while mirroring is suspended. The constructor sets all of this up; closeComparison undoes
 * the first bean's part once the second bean agrees to close.
 */
package com.solvalio.pdfEditor.compare;

import com.solvalio.pdf.common.IconSizes;
import com.solvalio.pdf.common.ViewerClientProperty;
import com.solvalio.pdf.common.ViewerOptions;
import com.solvalio.pdf.gui.ScrollBarPlacement;
import com.solvalio.pdf.listeners.DocumentChangeListener;
import com.solvalio.pdfEditor.PDFEditorBean;
import com.solvalio.pdfNotes.GridSettings;
import com.solvalio.pdfNotes.PDFNotesBean;
import com.solvalio.pdfNotes.RulerSettings;
import com.solvalio.pdfNotes.support.NotesStrings;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFDocumentAccess;
import com.solvalio.pdfViewer.icons.OverlayIcon;
import com.solvalio.pdfViewer.panels.toolbars.CloseableToolbar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class SideBySideController {
	private PDFNotesBean firstBean = null;
	private PDFNotesBean secondBean = null;
	private JSplitPane splitPane = null;
	private ScrollSyncListener scrollSync1 = new ScrollSyncListener();
	private ScrollSyncListener scrollSync2 = new ScrollSyncListener();

	/**
	 * Page mode of the first bean before the comparison; the constructor sets mode 0 and
	 * closeComparison restores this value.
	 */
	private int savedPageMode = 0;
	/**
	 * The first bean's document and the listeners that keep both titles up to date; closeComparison
	 * removes them again.
	 */
	private PDFDocument firstDocument = null;
	private DocumentChangeListener firstTitleListener = null;
	private DocumentChangeListener secondTitleListener = null;
	private PropertyChangeListener viewerScaleListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Both beans share this listener, so the source decides which bean leads; events from
			// other sources are ignored.
			if (getFirstBean() == evt.getSource() || getSecondBean() == evt.getSource()) {
				final PDFNotesBean first;
				final PDFNotesBean second;

				if (getFirstBean() == evt.getSource()) {
					first = getFirstBean();
					second = getSecondBean();
				} else {
					first = getSecondBean();
					second = getFirstBean();
				}

				// The follower's SyncScale is turned off and scroll mirroring removed from both
				// beans, so the rotation, zoom and scale changes below cannot echo back to the
				// leader.
				second.putClientProperty("SyncScale", Boolean.FALSE);
				unsyncScroll(getFirstBean(), scrollSync1);
				unsyncScroll(getSecondBean(), scrollSync2);

				if (second.getRotation() != first.getRotation()) {
					second.setRotation(first.getRotation());
				}
				second.setZoomMode(first.getZoomMode());
				second.setPageMode(first.getPageMode());
				second.setScale2D(first.getScale2D());

				// The viewport position is copied one event-loop turn later, after the follower
				// has applied its new scale. Mirroring is then re-enabled in a further deferred
				// task, so it runs after events already queued by the position change.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						second.getScrollPane().getViewport().setViewPosition(first.getScrollPane().getViewport().getViewPosition());
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								second.putClientProperty("SyncScale", Boolean.TRUE);
								syncScroll(scrollSync1, getFirstBean());
								syncScroll(scrollSync2, getSecondBean());
							}
						});
					}
				});
			}
		}

		private void syncScroll(AdjustmentListener listener, PDFNotesBean bean) {
			bean.putClientProperty("SyncScroll", listener);
			bean.getScrollPane().getVerticalScrollBar().addAdjustmentListener(listener);
			bean.getScrollPane().getHorizontalScrollBar().addAdjustmentListener(listener);
		}
	};

	/**
	 * Fallback width until getSecondBean replaces it with the measured preferred width of the
	 * second bean's vertical scroll bar.
	 */
	private double scrollBarWidth = 17;

    /**
     * Re-applies scroll bar placement to the second bean whenever the first bean's enabled option
     * changes, using the first bean's new setting.
     */
    private PropertyChangeListener scrollBarPlacementUpdater = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            ScrollBarPlacement.apply(getSecondBean(), ViewerOptions.isEnabled(getFirstBean()), scrollBarWidth);
        }
    };

	/**
	 * Clears the SyncScroll marker and detaches the listener from both bars; syncScroll in
	 * viewerScaleListener is its exact counterpart.
	 */
	private void unsyncScroll(PDFNotesBean bean, AdjustmentListener listener) {
		bean.putClientProperty("SyncScroll", null);
		bean.getScrollPane().getVerticalScrollBar().removeAdjustmentListener(listener);
		bean.getScrollPane().getHorizontalScrollBar().removeAdjustmentListener(listener);
	}

	public SideBySideController(PDFNotesBean firstBean, PDFDocument secondDocument) {
		this.firstBean = firstBean;
		// firstBean must already be assigned here, because the first getSecondBean call reads
		// options from the first bean and registers a listener on it.
		savedPageMode = firstBean.getPageMode();
		firstBean.setPageMode(0);
        getFirstBean().setName("notesBean1");
        getSecondBean().setName("notesBean2");
		// The second bean starts with the first bean's ruler and grid settings; setRulerSettings2
		// and setGridSettings2 can change them later.
		getSecondBean().setRulerSettings(getFirstBean().getRulerSettings());
		getSecondBean().setGridSettings(getFirstBean().getGridSettings());
		getSecondBean().putClientProperty(ViewerClientProperty.KEY, ViewerClientProperty.getValue(getFirstBean()));
		getSecondBean().setSplitPolicy(1);
		getSecondBean().setDocument(secondDocument);

		// These client properties are markers for other code to read. SyncScale is switched off on
		// the follower while viewerScaleListener aligns it.
		getFirstBean().putClientProperty("SyncScale", Boolean.TRUE);
		getSecondBean().putClientProperty("SyncScale", Boolean.TRUE);

		getFirstBean().putClientProperty("SyncViewer", getSecondBean());
		getSecondBean().putClientProperty("SyncViewer", getFirstBean());

		getFirstBean().putClientProperty("SyncScroll", scrollSync1);
		// Each bean gets its own listener on both bars, so scrolling either side drives the other.
		getFirstBean().getScrollPane().getVerticalScrollBar().addAdjustmentListener(scrollSync1);
		getFirstBean().getScrollPane().getHorizontalScrollBar().addAdjustmentListener(scrollSync1);

		getSecondBean().putClientProperty("SyncScroll", scrollSync2);
		getSecondBean().getScrollPane().getVerticalScrollBar().addAdjustmentListener(scrollSync2);
		getSecondBean().getScrollPane().getHorizontalScrollBar().addAdjustmentListener(scrollSync2);

		getFirstBean().addPropertyChangeListener("viewerScale", viewerScaleListener);
		getSecondBean().addPropertyChangeListener("viewerScale", viewerScaleListener);

		// Find the split pane that holds the viewer
		Container container = firstBean.getScrollPane().getParent();
		// The first bean's scroll pane must be inside a JSplitPane; if none is found, splitPane
		// stays null.
		while (container != null && !(container instanceof JSplitPane)) {
			container = container.getParent();
		}
		splitPane = (JSplitPane) container;

		JPanel compPanel = new JPanel(new BorderLayout());

		JPanel bothPanel = new JPanel(new GridLayout(1, 2));
		compPanel.add(bothPanel);

		// Two equal title columns over the two viewers, and a final column for the toolbar.
		final JPanel headerPanel = new JPanel(new MigLayout("gap 0, ins 0, fill",
				"[50%][50%][]"));

		headerPanel.setBorder(new Border() {
			// Paints only the top, left and right edges of the scroll pane border
			public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
				Graphics g2 = g.create();

				g2.clipRect(0, 0, headerPanel.getWidth(), headerPanel.getHeight() - 1);

				Rectangle r1 = new Rectangle(0, 0, headerPanel.getWidth(), headerPanel.getHeight());
				Area r2 = new Area(r1);

				// Subtracting an inner rectangle that starts at (1, 1) and reaches past the bottom
				// leaves a one-pixel frame on the top, left and right. For a 400 by 30 header,
				// that is row y=0 plus columns x=0 and x=399.
				r2.subtract(new Area(new Rectangle(1, 1, headerPanel.getWidth() - 2, headerPanel.getHeight())));

				g2.setClip(r2);

				getFirstBean().getScrollPane().getBorder().paintBorder(c, g2, x, y, width, height);
			}

			@Override
			public boolean isBorderOpaque() {
				// Opacity and insets follow the scroll pane border, so the header's edges line up
				// with the viewers below.
				return getFirstBean().getScrollPane().getBorder().isBorderOpaque();
			}

			@Override
			public Insets getBorderInsets(Component c) {
				return getFirstBean().getScrollPane().getBorder().getBorderInsets(c);
			}
		});

		final JLabel firstTitle = new JLabel(getDocumentTitle(getFirstBean()));
		firstTitle.setHorizontalAlignment(SwingConstants.CENTER);
		final JLabel secondTitle = new JLabel(getDocumentTitle(getSecondBean()));
		secondTitle.setHorizontalAlignment(SwingConstants.CENTER);

		headerPanel.add(firstTitle, "align center");
		headerPanel.add(secondTitle, "align center");

		CloseableToolbar controlBar = new CloseableToolbar();
		controlBar.setBorder(null);
		headerPanel.add(controlBar);

		compPanel.add(headerPanel, BorderLayout.NORTH);

		// Adding the scroll panes here moves them out of their old parents. That is why the split
		// pane search must run first, and why closeComparison puts the first scroll pane back.
		bothPanel.add(getFirstBean().getScrollPane());
		bothPanel.add(getSecondBean().getScrollPane());

		controlBar.getCloseButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((PDFEditorBean)getFirstBean()).stopCompareSideBySide();
			}
		});

        JButton overlayButton = new JButton(new OverlayIcon(IconSizes.scaled(16)));
        overlayButton.setToolTipText(NotesStrings.instance.getString("OverlayTooltip")); //$NON-NLS-1$
        controlBar.getButtonPanel().add(overlayButton);

		overlayButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				((PDFEditorBean)getFirstBean()).startCompare(getSecondDocument(), 0, ((PDFEditorBean)getFirstBean()).getOverlayOptions());
			}
		});

		// Replaces the first viewer in the split pane with the comparison panel while keeping the
		// divider in place.
		replaceRightComponent(compPanel);

		getFirstBean().getRootPane().getContentPane().requestFocus();

		firstDocument = getFirstBean().getDocument();
		// Each title label is rebuilt from its bean on every change, so an edit to either document
		// refreshes the name and the modified marker.
		firstTitleListener = new DocumentChangeListener() {
			@Override
			public void documentChanged(boolean completed) {
				firstTitle.setText(getDocumentTitle(getFirstBean()));
			}
		};
		PDFDocumentAccess.getDocumentImpl(firstDocument).addDocumentChangeListener(firstTitleListener);
		secondTitleListener = new DocumentChangeListener() {
			@Override
			public void documentChanged(boolean completed) {
				secondTitle.setText(getDocumentTitle(getSecondBean()));
			}
		};
		PDFDocumentAccess.getDocumentImpl(getSecondBean().getDocument()).addDocumentChangeListener(secondTitleListener);
	}

	private PDFNotesBean getFirstBean() {
		return firstBean;
	}

	/**
	 * Created once. This also measures scrollBarWidth and registers scrollBarPlacementUpdater on the
	 * first bean, so these happen exactly once.
	 */
	public PDFNotesBean getSecondBean() {
		// Reads the first bean's options, so firstBean must be set before the first call.
		if (secondBean == null) {
		    secondBean = new PDFEditorBean();
            boolean syncEnabled = ViewerOptions.isEnabled(getFirstBean());
            scrollBarWidth = secondBean.getScrollPane().getVerticalScrollBar().getPreferredSize().getWidth();

            getFirstBean().addPropertyChangeListener(ViewerOptions.getEnabledProperty().toString(), scrollBarPlacementUpdater);

            ViewerOptions.setEnabled(secondBean, syncEnabled);
            ViewerOptions.setSecondaryEnabled(secondBean, ViewerOptions.isSecondaryEnabled(getFirstBean()));

            ScrollBarPlacement.apply(secondBean, syncEnabled, scrollBarWidth);
        }
		return secondBean;
	}

	public boolean closeComparison() {
		// Read before close(true) so the title listener can still be removed from the document it
		// was registered on.
		PDFDocument secondDocument = getSecondDocument();
        // If the second bean refuses to close, nothing is undone and the comparison stays on
        // screen.
        if (getSecondBean().close(true)) {
			getFirstBean().putClientProperty("SyncScale", Boolean.FALSE);

			PDFDocumentAccess.getDocumentImpl(firstDocument).removeDocumentChangeListener(firstTitleListener);
			PDFDocumentAccess.getDocumentImpl(secondDocument).removeDocumentChangeListener(secondTitleListener);

			unsyncScroll(getFirstBean(), scrollSync1);
			getFirstBean().removePropertyChangeListener("viewerScale", viewerScaleListener);

			getFirstBean().removePropertyChangeListener(ViewerOptions.getEnabledProperty().toString(), scrollBarPlacementUpdater);

			// Returns the first bean's scroll pane to the split pane, then restores the page mode
			// saved by the constructor.
			replaceRightComponent(getFirstBean().getScrollPane());
			getFirstBean().setPageMode(savedPageMode);
			
			return true;
		}
        return false;
	}

	public PDFDocument getSecondDocument() {
		// Uses the field directly; the constructor creates the second bean, so it is set by the
		// time this can be called.
		return secondBean.getDocument();
	}

	private void replaceRightComponent(JComponent rComponent) {
		int savedLocation = splitPane.getDividerLocation();
		splitPane.setRightComponent(rComponent);
		splitPane.setDividerLocation(savedLocation);
		splitPane.doLayout();
	}

	/**
	 * Returns the source name with a trailing * when the bean reports unsaved changes, e.g. a.pdf
	 * becomes a.pdf*; returns an empty string when there is no document.
	 */
	private String getDocumentTitle(PDFNotesBean bean) {
		StringBuffer sbuffer = new StringBuffer();

		if (bean.getDocument() != null) {
			sbuffer.append(bean.getDocument().getPDFSource().getName());
			if (bean.isModified())
				sbuffer.append("*"); //$NON-NLS-1$
		}

		return sbuffer.toString();
	}
	
	public void setGridSettings2(GridSettings gridSettings) {
		getSecondBean().setGridSettings(gridSettings);
	}
	
	public void setRulerSettings2(RulerSettings rulerSettings) {
		getSecondBean().setRulerSettings(rulerSettings);
	}

	/**
	 * Copies the raw value from one bar to the matching bar of the other bean, vertical to
	 * vertical and horizontal to horizontal. A vertical value of 800 is applied as 800 on the
	 * other side, and the other bar's model keeps the value within its own range.
	 */
	private class ScrollSyncListener implements AdjustmentListener {
		public void adjustmentValueChanged(AdjustmentEvent e) {
			if (e.getSource() == getFirstBean().getScrollPane().getVerticalScrollBar()) {
				getSecondBean().getScrollPane().getVerticalScrollBar().setValue(e.getValue());
			} else if (e.getSource() == getSecondBean().getScrollPane().getVerticalScrollBar()) {
				getFirstBean().getScrollPane().getVerticalScrollBar().setValue(e.getValue());
			} else if (e.getSource() == getFirstBean().getScrollPane().getHorizontalScrollBar()) {
				getSecondBean().getScrollPane().getHorizontalScrollBar().setValue(e.getValue());
			} else if (e.getSource() == getSecondBean().getScrollPane().getHorizontalScrollBar()) {
				getFirstBean().getScrollPane().getHorizontalScrollBar().setValue(e.getValue());
			}
		}
	}

}
