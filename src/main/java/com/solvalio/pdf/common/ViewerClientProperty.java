/*
 * Reads the host's value from a viewer's client properties under KEY; the result is null when
 * nothing has been put there.
 */
package com.solvalio.pdf.common;

import javax.swing.JComponent;

/**
 * A value the host attaches to a viewer, under KEY, and that viewers made for it carry on.
 */
public class ViewerClientProperty {
	public static final String KEY = "ViewerClientProperty"; //$NON-NLS-1$

	public static Object getValue(JComponent viewer) {
		return viewer.getClientProperty(KEY);
	}
}
