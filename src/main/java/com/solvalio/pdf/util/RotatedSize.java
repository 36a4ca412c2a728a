/*
 * Holds the point (width, height) after rotation about the origin, as Utils.getRotatedSize
 * computes it; callers take absolute values.
 */
package com.solvalio.pdf.util;

import java.awt.geom.Point2D;

/**
 * The size of a box after a rotation.
 */
public class RotatedSize {
	/**
	 * The corner (width, height) of the box turned by the angle; its coordinates may be negative.
	 */
	public final Point2D extent;

	public RotatedSize(Point2D extent) {
		this.extent = extent;
	}
}
