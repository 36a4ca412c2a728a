/*
 * A square icon, size pixels on each side, painted as two translucent squares: red at the top
 * left, blue at the bottom right, overlapping in the middle.
 */
package com.solvalio.pdfViewer.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Two overlapping pages, the icon of the overlay comparison.
 */
public class OverlayIcon implements Icon {
	private int size;

	public OverlayIcon(int size) {
		this.size = size;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Each square is two thirds of the size, rounded down. Size 24 gives 16, so the squares
		// overlap in an 8 x 8 area where the colours mix.
		int page = size * 2 / 3;
		g2.setColor(new Color(220, 0, 0, 160));
		g2.fillRect(x, y, page, page);
		g2.setColor(new Color(0, 0, 220, 160));
		g2.fillRect(x + size - page, y + size - page, page, page);
		g2.dispose();
	}

	public int getIconWidth() {
		return size;
	}

	public int getIconHeight() {
		return size;
	}
}
