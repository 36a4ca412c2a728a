/*
 * Maps each pixel by its lightness. Every channel runs linearly from the tint colour at lightness
 * 0 to 255 at lightness 255, and the source alpha is kept.
 */
package com.solvalio.pdfViewer.render;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Tints an image with a colour: black becomes the colour, white stays white and the greys in
 * between are blended.
 */
public class ColorFilter {
	private Color color;

	public ColorFilter(Color color) {
		this.color = color;
	}

	/**
	 * Writes the tinted src into dst, which may be src itself.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		int[] tint = { color.getRed(), color.getGreen(), color.getBlue() };
		for (int y = 0; y < src.getHeight(); y++) {
			for (int x = 0; x < src.getWidth(); x++) {
				int rgb = src.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				// lightness 0 (black) to 255 (white)
				int light = (r * 299 + g * 587 + b * 114) / 1000;
				int tinted = rgb & 0xff000000;
				for (int c = 0; c < 3; c++) {
					// Example: tint red 255,0,0 at lightness 128 gives 255, then 0 + 255 * 128 /
					// 255 = 128, then 128, a pink. No channel can exceed 255, so nothing spills
					// into the next byte.
					tinted |= (tint[c] + (255 - tint[c]) * light / 255) << (16 - 8 * c);
				}
				dst.setRGB(x, y, tinted);
			}
		}
		return dst;
	}
}
