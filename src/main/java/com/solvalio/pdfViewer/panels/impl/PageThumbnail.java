/*
 * An icon showing a page, after rotation, scaled so its longer side is 100 pixels. The size is
 * worked out in the constructor; the page image is rendered with PageViewer.PLAIN on the first
 * paint and reused after that.
 */
package com.solvalio.pdfViewer.panels.impl;

import com.solvalio.pdf.dom.IPDFPage;
import com.solvalio.pdf.util.RotatedSize;
import com.solvalio.pdf.util.Utils;
import com.solvalio.pdfViewer.render.PageViewer;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * A small picture of a page, rendered when it is first shown.
 */
public class PageThumbnail implements Icon {
	private static final double SIZE = 100;

	private IPDFPage page;
	private double scale;
	private int width;
	private int height;
	private BufferedImage image;

	public PageThumbnail(IPDFPage page) {
		this.page = page;
		RotatedSize size = Utils.getRotatedSize(Math.toRadians(page.getPageRotation()), page.getDisplayWidth(),
				page.getDisplayHeight());
		// The absolute values give the width and height of the rotated page.
		double w = Math.abs(size.extent.getX());
		double h = Math.abs(size.extent.getY());
		// Example: an unrotated 612 x 792 letter page gives scale 100 / 792 ≈ 0.126, so the icon
		// is 78 x 100; rotated 90 degrees it is 100 x 78.
		scale = SIZE / Math.max(w, h);
		width = (int) Math.ceil(w * scale);
		height = (int) Math.ceil(h * scale);
	}

	public IPDFPage getPage() {
		return page;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (image == null) {
			image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			// Rendered on the painting thread at the first paint, so thumbnails that are never
			// shown cost nothing; the image is kept for later paints.
			PageViewer.PLAIN.paintPage(image, page, scale);
		}
		g.drawImage(image, x, y, null);
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}
}
