/*
 * Looks up localized strings by key in a resource bundle; the shared instance reads the common
 * bundle, which is loaded once when the class initializes.
 */
package com.solvalio.pdf.common;

import java.util.ResourceBundle;

/**
 * The strings shared by all parts of the toolkit.
 */
public class CommonStrings {
	public static final CommonStrings instance = new CommonStrings(
			ResourceBundle.getBundle("com.solvalio.pdf.common.common")); //$NON-NLS-1$

	private ResourceBundle bundle;

	/**
	 * @param bundle
	 *            the bundle the strings are read from
	 */
	protected CommonStrings(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * A key that is not in the bundle throws MissingResourceException.
	 */
	public String getString(String key) {
		return bundle.getString(key);
	}
}
