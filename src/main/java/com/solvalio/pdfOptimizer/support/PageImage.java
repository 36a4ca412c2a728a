/*
 * Describes one image as drawn on a page: the PdfImage together with the width and height it
 * covers there. ImageInfo queries are answered by delegating to the image or to ImageUtil.
 * Resolution is worked out from pixel size over displayed size, scaled by 72, so the displayed
 * size is in units of 1/72 inch.
 */
package com.solvalio.pdfOptimizer.support;

import com.solvalio.debug.Debug;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdfOptimizer.ImageInfo;
import com.solvalio.pdfProcess.images.ImageUtil;
import com.solvalio.pdfViewer.images.PdfImage;

public class PageImage implements ImageInfo {
	public PdfImage image;

	private float displayWidth;
	private float displayHeight;

	public PageImage(PdfImage image, float dw, float dh) {
		this.image = image;
		this.displayWidth = dw;
		this.displayHeight = dh;
	}
	
	@Override
	public String toString() {
		return "Image: Dim(" + image.getWidth() + " x " + image.getHeight() + ") DispDim(" + displayWidth + " x "
				+ displayHeight + ") DPI(" + getDPIX() + " x " + getDPIY() + ")";
	}

	@Override
	public int getBPC() {
		return image.getBitsPerComponent();
	}

	@Override
	public String getCompressionName() {

		String filter;
		// A PDFException is logged and turned into a fixed text instead of being thrown, so
		// callers always get a string back.
		try {
			filter = image.getCompressionName();
		} catch (PDFException e) {
			Debug.log(e);
			return "Unknown: Error getting compression string.";
		}
		return filter;
	}

	@Override
	public float getDisplayHeight() {
		return displayHeight;
	}

	@Override
	public float getDisplayWidth() {
		return displayWidth;
	}

	@Override
	public float getDPIX() {
		// Pixels per displayed unit times 72; 600 pixels shown across 144 units give 600 / 144 *
		// 72 = 300. Float division by a zero display width yields infinity, not an exception.
		return (getImageWidth() / displayWidth) * 72.0f;
	}

	@Override
	public float getDPIY() {
		return (getImageHeight() / displayHeight) * 72.0f;
	}

	@Override
	public int getImageHeight() {
		return image.getImageHeight();
	}

	@Override
	public int getImageWidth() {
		return image.getImageWidth();
	}

	@Override
	public boolean isColor() {
		return ImageUtil.isColor(image);
	}
	
	@Override
	public boolean isGray() {
		return ImageUtil.isGray(image);
	}
	
	@Override
	public boolean isMonochrome() {
		return ImageUtil.isMonochrome(image);
	}
	
	@Override
	public boolean isIndexed() {
		return ImageUtil.isIndexed(image);
	}
	
	@Override
	public String getColorSpaceName() {
		return ImageUtil.getColorSpaceName(image);
	}

}
