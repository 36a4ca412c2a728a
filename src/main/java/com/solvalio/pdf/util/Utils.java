/*
 * Static helpers for reading numbers, stripping file extensions and rotating a box's corner.
 */
package com.solvalio.pdf.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Small conversions.
 */
public class Utils {

	/**
	 * The value of a Number, or of a String holding one.
	 */
	public static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Anything other than a Number goes through toString, so a bad string throws
		// NumberFormatException and null throws NullPointerException.
		return Double.parseDouble(value.toString());
	}

	/**
	 * The file name less its extension: "a.b.pdf" gives "a.b"; a name without one stays as it is.
	 */
	public static String removeExtension(String name) {
		int dot = name.lastIndexOf('.');
		// The check dot > 0 keeps a name that starts with a dot whole: ".pdf" stays ".pdf".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * The size of a width x height box turned by the angle.
	 */
	public static RotatedSize getRotatedSize(double radians, double width, double height) {
		// Rotates only the corner point about the origin, so 90 degrees turns (612, 792) into
		// about (-792, 612).
		return new RotatedSize(AffineTransform.getRotateInstance(radians).transform(
				new Point2D.Double(width, height), null));
	}
}
