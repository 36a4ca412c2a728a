/*
 * Scales a standard icon size by the screen factor and rounds the result: 16 on a factor-1.5
 * screen gives 24.
 */
package com.solvalio.pdf.common;

/**
 * Icon sizes for the screen.
 */
public class IconSizes {

	/**
	 * The size in pixels for an icon of the given size on a standard screen.
	 */
	public static int scaled(int size) {
		return (int) Math.round(size * ScreenScale.getFactor());
	}
}
