/*
 * Gives one yes-or-no answer on document JavaScript; JavaScriptEnabler returns a fixed one.
 */
package com.solvalio.pdf;

/**
 * Says whether document JavaScript may run or be carried over.
 */
public interface IJavaScriptEnabler {

	boolean isEnabled();
}
