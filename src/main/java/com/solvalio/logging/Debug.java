/*
 * Forwards a throwable to Environment.logError, which logs it at SEVERE level.
 */
package com.solvalio.logging;

import com.solvalio.base.Environment;

/**
 * Debug logging.
 */
public class Debug {

	public static void log(Throwable t) {
		Environment.logError(t);
	}
}
