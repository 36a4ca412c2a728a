/*
 * A ColorPicker under another name; it adds no behaviour of its own.
 */
package com.solvalio.pdfNotes.widgets;

import com.solvalio.pdfNotes.color.ColorPicker;

/**
 * Picks the colour a page is shown in.
 */
public class PageChooser extends ColorPicker {

	public PageChooser(boolean allowNone) {
		super(allowNone);
	}
}
