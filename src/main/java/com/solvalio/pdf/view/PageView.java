/*
 * Component for one page. It renders the page once into a cached image through the viewer's page
 * painter, sized from the page's own rotation and the viewer's scale. It then paints that image
 * centred and turned by the viewer's rotation. clearRenderCache has to be called after the scale,
 * the painter or the page content changes; otherwise the old image keeps being drawn.
 */
package com.solvalio.pdf.view;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.util.RotatedSize;
import com.solvalio.pdf.util.Utils;
import com.solvalio.pdfViewer.render.PageViewer;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Shows one page of a PageViewer, rendered by the viewer's page painter at the viewer's scale and
 * turned by its rotation.
 */
public class PageView extends JComponent {
	private PageViewer viewer;
	private IPDFPage page;
	private BufferedImage renderCache;

	public PageView(PageViewer viewer, IPDFPage page) {
		this.viewer = viewer;
		this.page = page;
	}

	/**
	 * Drops the rendered image, so the page is rendered again when it is next painted.
	 */
	public void clearRenderCache() {
		renderCache = null;
	}

	/**
	 * The size of the page's image: the page with its rotation, at the viewer's scale.
	 */
	private Dimension getImageSize() {
		RotatedSize size = Utils.getRotatedSize(Math.toRadians(page.getPageRotation()), page.getDisplayWidth(),
				page.getDisplayHeight());
		double scale = viewer.getScale();
		// The absolute values are taken because rotated corners can be negative; a 612 x 792 page
		// turned 90 degrees gives 792 x 612 times the scale, rounded up.
		return new Dimension((int) Math.ceil(Math.abs(size.extent.getX()) * scale),
				(int) Math.ceil(Math.abs(size.extent.getY()) * scale));
	}

	/**
	 * The rendered page, rendered now if there is none.
	 */
	private BufferedImage getRenderedImage() {
		// Holding the viewer's render lock means page views of one viewer render one at a time,
		// and the cache check and fill happen as one step.
		synchronized (viewer.getRenderLock()) {
			if (renderCache == null) {
				Dimension size = getImageSize();
				renderCache = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
				viewer.getPagePainter().paintPage(renderCache, page, viewer.getScale());
			}
			return renderCache;
		}
	}

	public Dimension getPreferredSize() {
		Dimension size = getImageSize();
		// A view rotation of 90 or 270 swaps the cell's width and height; the image keeps its own
		// size and is turned when it is painted.
		if (viewer.getRotation() % 180 != 0) {
			return new Dimension(size.height, size.width);
		}
		return size;
	}

	protected void paintComponent(Graphics g) {
		BufferedImage image = getRenderedImage();
		Dimension size = getPreferredSize();
		Graphics2D g2 = (Graphics2D) g.create();
		// centred in the view's cell, turned about the centre
		g2.translate((getWidth() - size.width) / 2, (getHeight() - size.height) / 2);
		g2.rotate(Math.toRadians(viewer.getRotation()), size.width / 2.0, size.height / 2.0);
		g2.drawImage(image, (size.width - image.getWidth()) / 2, (size.height - image.getHeight()) / 2, null);
		g2.dispose();
	}
}
