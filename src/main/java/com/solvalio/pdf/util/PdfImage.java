package com.solvalio.pdf.util;

import java.awt.image.BufferedImage;

/**
 * An image to be placed on a PDF page.
 */
public class PdfImage {
	private BufferedImage image;

	/**
	 * @param dpiX
	 *            and dpiY: the resolution the image was made at
	 * @param compression
	 *            and flags: how a writer may store the image; this engine always stores it
	 *            lossless
	 */
	public PdfImage(BufferedImage image, int dpiX, int dpiY, int compression, int flags) {
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}
}
