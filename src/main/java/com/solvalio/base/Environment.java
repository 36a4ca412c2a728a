/*
 * Gives the toolkit its shared logger and its licence flags; other classes report failures through
 * logError, which logs at SEVERE level.
 */
package com.solvalio.base;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The environment the toolkit runs in.
 */
public class Environment {
	private static final Logger LOGGER = Logger.getLogger("com.solvalio"); //$NON-NLS-1$

	/**
	 * The licence flags of this copy; no flag is set without a licence.
	 */
	public static int getFlags() {
		return 0;
	}

	/**
	 * Logs the message of t together with its stack trace; a null t throws NullPointerException.
	 */
	public static void logError(Throwable t) {
		LOGGER.log(Level.SEVERE, t.getMessage(), t);
	}
}
