/*
 * Holds the process-wide enabler, which is enabled by default; the field is volatile so a
 * replacement set on one thread is seen by readers on other threads.
 */
package com.solvalio.pdf;

/**
 * The global JavaScript switch.
 */
public class JavaScriptSettings {
	private static volatile IJavaScriptEnabler enabler = new JavaScriptEnabler(true);

	public static IJavaScriptEnabler getJSEnabler() {
		return enabler;
	}

	public static void setJSEnabler(IJavaScriptEnabler jsEnabler) {
		enabler = jsEnabler;
	}
}
