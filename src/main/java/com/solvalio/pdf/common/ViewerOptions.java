/*
 * Stores a viewer's options as Swing client properties under private keys, so any JComponent can
 * carry them; callers read and set them only through these static methods.
 */
package com.solvalio.pdf.common;

import javax.swing.JComponent;

/**
 * Options of a viewer, kept as its client properties. The enabled option is the synchronized
 * scrolling of side by side viewers.
 */
public class ViewerOptions {
	private static final Object DIALOG_LOCATION_KEY = "ViewerOptions.dialogLocation"; //$NON-NLS-1$
	private static final Object ENABLED_KEY = "ViewerOptions.enabled"; //$NON-NLS-1$
	private static final Object SECONDARY_ENABLED_KEY = "ViewerOptions.secondaryEnabled"; //$NON-NLS-1$

	/**
	 * The root pane client property that holds where a viewer's dialogs open (a Point).
	 */
	public static Object getDialogLocationKey() {
		return DIALOG_LOCATION_KEY;
	}

	/**
	 * The key of the enabled option; its toString() names the property change fired when it is
	 * set.
	 */
	public static Object getEnabledProperty() {
		return ENABLED_KEY;
	}

	public static boolean isEnabled(JComponent viewer) {
		// Only Boolean.TRUE counts as enabled; a missing property or a null value reads as false.
		return Boolean.TRUE.equals(viewer.getClientProperty(ENABLED_KEY));
	}

	public static void setEnabled(JComponent viewer, Boolean enabled) {
		// putClientProperty fires a property change named by the key's toString when the value
		// changes; passing null removes the property.
		viewer.putClientProperty(ENABLED_KEY, enabled);
	}

	public static boolean isSecondaryEnabled(JComponent viewer) {
		return Boolean.TRUE.equals(viewer.getClientProperty(SECONDARY_ENABLED_KEY));
	}

	public static void setSecondaryEnabled(JComponent viewer, Boolean enabled) {
		viewer.putClientProperty(SECONDARY_ENABLED_KEY, enabled);
	}
}
