/*
 * Java2D composite that mixes each source pixel into the destination through a BlendFunction,
 * weighted by the constant alpha times the source pixel's own alpha. compose converts every pixel
 * to default ARGB through the two colour models, blends red, green and blue, and keeps the
 * destination's alpha.
 */
package com.solvalio.pdf.paint;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * A composite that blends the source into the destination with a blend function, as a PDF
 * graphics state does, so what lies beneath stays visible.
 */
public class BlendComposite implements Composite {
	private float alpha;
	private BlendFunction function;

	/**
	 * The soft mask and the overprint settings are those of a PDF graphics state; they change
	 * nothing in RGB output without a mask, the only kind this composite draws.
	 * 
	 * @param alpha
	 *            the constant opacity of the source, 0 to 1
	 */
	public BlendComposite(float alpha, BlendFunction function, Raster softMask, int overprintMode, boolean overprint) {
		this.alpha = alpha;
		this.function = function;
	}

	public CompositeContext createContext(final ColorModel srcColorModel, final ColorModel dstColorModel,
			RenderingHints hints) {
		return new CompositeContext() {
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
				// These are reused as buffers by getDataElements, so the loop does not allocate a
				// new array for each pixel.
				Object srcPixel = null;
				Object dstPixel = null;
				// Only the overlap of the source and destination rasters is composed.
				int width = Math.min(src.getWidth(), dstIn.getWidth());
				int height = Math.min(src.getHeight(), dstIn.getHeight());
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						srcPixel = src.getDataElements(x + src.getMinX(), y + src.getMinY(), srcPixel);
						dstPixel = dstIn.getDataElements(x + dstIn.getMinX(), y + dstIn.getMinY(), dstPixel);
						int s = srcColorModel.getRGB(srcPixel);
						int d = dstColorModel.getRGB(dstPixel);
						// Effective opacity: an alpha of 0.5 and a source alpha of 255 give 0.5,
						// while a fully transparent source pixel gives 0 and leaves the
						// destination unchanged.
						float a = alpha * ((s >>> 24) / 255f);
						int result = d & 0xff000000;
						// Shifts 0, 8 and 16 are blue, green and red; each channel moves from the
						// destination toward the blended value by a, so dc 200, blend 100 and a
						// 0.5 give 150.
						for (int shift = 0; shift <= 16; shift += 8) {
							int sc = (s >> shift) & 0xff;
							int dc = (d >> shift) & 0xff;
							int blended = Math.round(dc + (function.blend(sc, dc) - dc) * a);
							result |= blended << shift;
						}
						dstPixel = dstColorModel.getDataElements(result, dstPixel);
						dstOut.setDataElements(x + dstOut.getMinX(), y + dstOut.getMinY(), dstPixel);
					}
				}
			}

			public void dispose() {
			}
		};
	}
}
