/*
 * Switches a viewer's scroll pane between hiding its vertical scroll bar and showing it only when
 * needed.
 */
package com.solvalio.pdf.gui;

import com.solvalio.pdfNotes.PDFNotesBean;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Places the vertical scroll bar of a viewer that scrolls in step with another one.
 */
public class ScrollBarPlacement {

	/**
	 * With synchronized scrolling enabled the viewer shows no vertical scroll bar of its own and
	 * keeps its width free instead, so its view is as wide as the other viewer's; otherwise it
	 * shows its scroll bar as needed.
	 */
	public static void apply(PDFNotesBean bean, boolean enabled, double scrollBarWidth) {
		JScrollPane scrollPane = bean.getScrollPane();
		if (enabled) {
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			// An empty right border as wide as the scroll bar keeps this viewport as wide as a
			// viewer whose bar is showing; the width is truncated to whole pixels, so 15.7 gives
			// 15.
			scrollPane.setViewportBorder(BorderFactory.createEmptyBorder(0, 0, 0, (int) scrollBarWidth));
		} else {
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setViewportBorder(null);
		}
	}
}
