/*
 * A grey panel that lays out one PageView per page in a grid of one or two columns, and holds the
 * scale, rotation and page painter the views render with. Changing the painter or the scale clears
 * every view's rendered image while holding the render lock, then lays the views out again and
 * repaints them.
 */
package com.solvalio.pdfViewer.render;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.view.PageView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Shows pages one below the other, or two side by side, at a scale and rotation. Each page view
 * keeps the image its page was rendered to until its render cache is cleared.
 */
public class PageViewer extends JPanel {
	/**
	 * Pixels between pages and around the edge.
	 */
	private static final int GAP = 10;

	/**
	 * Renders a page to an image.
	 */
	public interface PagePainter {

		/**
		 * @param image
		 *            as large as the page, with its rotation, at the scale
		 * @param scale
		 *            1 renders the page at 72 dpi
		 */
		void paintPage(BufferedImage image, IPDFPage page, double scale);
	}

	/**
	 * Paints a page as it is, on white.
	 */
	public static final PagePainter PLAIN = new PagePainter() {
		public void paintPage(BufferedImage image, IPDFPage page, double scale) {
			Graphics2D g = image.createGraphics();
			// Filled white first because a new RGB image starts black; the scale is applied next,
			// so page points map to pixels.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.scale(scale, scale);
			page.paintPage(g);
			g.dispose();
		}
	};

	private final Object renderLock = new Object();
	private List<PageView> views = new ArrayList<PageView>();
	private PagePainter painter = PLAIN;
	private double scale = 1;
	private int rotation;

	public PageViewer() {
		// Zero rows lets the grid add rows as needed; setColumns changes how many pages share a
		// row.
		super(new GridLayout(0, 1, GAP, GAP));
		setBackground(Color.GRAY);
		setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
	}

	/**
	 * Shows these pages instead of those shown before.
	 */
	public void setPages(List<? extends IPDFPage> pages) {
		// The views list and the panel's children are rebuilt in the same order, so getPageView(i)
		// is both the i-th component and the i-th page.
		removeAll();
		views.clear();
		for (IPDFPage page : pages) {
			PageView view = new PageView(this, page);
			views.add(view);
			add(view);
		}
		refreshViews();
	}

	/**
	 * @param index
	 *            zero-based
	 */
	public PageView getPageView(int index) {
		return views.get(index);
	}

	/**
	 * Held while page images are rendered and while render caches are cleared.
	 */
	public Object getRenderLock() {
		return renderLock;
	}

	/**
	 * Lays the views out again and repaints them.
	 */
	public void refreshViews() {
		revalidate();
		repaint();
	}

	public PagePainter getPagePainter() {
		return painter;
	}

	/**
	 * Renders the pages with this painter from now on; null renders them plain.
	 */
	public void setPagePainter(PagePainter pagePainter) {
		synchronized (renderLock) {
			// The change and the cache clearing happen under the same lock, so a render holding
			// the lock cannot store an image made with the old painter after the caches are
			// emptied.
			painter = pagePainter == null ? PLAIN : pagePainter;
			clearRenderCaches();
		}
		// Layout and repaint run after the lock is released.
		refreshViews();
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		synchronized (renderLock) {
			this.scale = scale;
			clearRenderCaches();
		}
		refreshViews();
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * @param rotation
	 *            degrees clockwise, a multiple of 90
	 */
	public void setRotation(int rotation) {
		// Render caches are kept here; only layout and painting are redone.
		this.rotation = rotation;
		refreshViews();
	}

	/**
	 * @param columns
	 *            1 or 2 pages side by side
	 */
	public void setColumns(int columns) {
		((GridLayout) getLayout()).setColumns(columns);
		refreshViews();
	}

	private void clearRenderCaches() {
		for (PageView view : views) {
			view.clearRenderCache();
		}
	}
}
