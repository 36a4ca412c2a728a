/*
 * Callback interface; the picker passes itself, so the listener can read its new colour.
 */
package com.solvalio.pdfNotes.color;

/**
 * Told when the user picks a colour.
 */
public interface ColorChangeListener {

	void colorChanged(ColorPicker picker);
}
