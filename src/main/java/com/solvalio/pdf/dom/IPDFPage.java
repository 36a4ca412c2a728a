package com.solvalio.pdf.dom;

import java.awt.Graphics2D;

/**
 * A page that can paint itself.
 */
public interface IPDFPage {

	/**
	 * Paints the page as it is displayed, with its rotation, at 72 dpi from the origin of g.
	 */
	void paintPage(Graphics2D g);

	/**
	 * Width of the crop box in points, before the page rotation.
	 */
	double getDisplayWidth();

	/**
	 * Height of the crop box in points, before the page rotation.
	 */
	double getDisplayHeight();

	/**
	 * The page rotation in degrees: 0, 90, 180 or 270.
	 */
	int getPageRotation();

	/**
	 * Zero-based index of the page in its document.
	 */
	int getPageIndex();
}
