/*
 * Reads the screen scale as the X scale of the default screen's default transform.
 */
package com.solvalio.pdf.common;

import java.awt.GraphicsEnvironment;

/**
 * The scale of the screen over a standard 96 dpi screen.
 */
public class ScreenScale {

	/**
	 * 1 on a standard screen, 2 on one with twice its resolution; 1 without a screen.
	 */
	public static double getFactor() {
		// Without a display, querying the screen device throws HeadlessException, so 1 is returned
		// before that query is made.
		if (GraphicsEnvironment.isHeadless()) {
			return 1;
		}
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getDefaultTransform().getScaleX();
	}
}
