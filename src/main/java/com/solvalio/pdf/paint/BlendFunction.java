/*
 * Multiplies two channels on a 0 to 255 scale: 255 and 128 give 128, either at 0 gives 0, and the
 * integer division rounds down.
 */
package com.solvalio.pdf.paint;

/**
 * How a source colour channel and a destination channel combine; multiply unless a subclass
 * says otherwise.
 */
public class BlendFunction {

	/**
	 * @return the blended channel, 0 to 255, of source and destination channels of 0 to 255
	 */
	public int blend(int source, int destination) {
		return source * destination / 255;
	}
}
