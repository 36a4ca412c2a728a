/*
 * Answers isEnabled with the value given at construction; the class has no setter, so the answer
 * never changes afterwards.
 */
package com.solvalio.pdf;

/**
 * A fixed answer on whether JavaScript is enabled.
 */
public class JavaScriptEnabler implements IJavaScriptEnabler {
	private boolean enabled;

	public JavaScriptEnabler(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
