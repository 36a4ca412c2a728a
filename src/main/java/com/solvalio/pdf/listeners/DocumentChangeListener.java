package com.solvalio.pdf.listeners;

/**
 * Told when a document changes.
 */
public interface DocumentChangeListener {

	/**
	 * @param completed true when the change is complete
	 */
	void documentChanged(boolean completed);
}
