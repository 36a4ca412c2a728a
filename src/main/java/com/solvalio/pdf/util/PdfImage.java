/*
 * Carries a BufferedImage to be placed on a page; getImage returns the same instance that was
 * given to the constructor.
 */
package com.solvalio.pdf.util;

import java.awt.image.BufferedImage;

/**
 * An image to be placed on a PDF page.
 */
public class PdfImage {
	private BufferedImage image;

	/**
	 * The resolution (dpiX, dpiY), compression and flags tell a writer how it may store the image;
	 * this engine always stores images lossless, at the size of the page they are placed on.
	 */
	public PdfImage(BufferedImage image, int dpiX, int dpiY, int compression, int flags) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}
}
