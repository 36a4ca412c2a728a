/*
 * One shared string table, loaded from the notes resource bundle for the default locale when the
 * class is first used.
 */
package com.solvalio.pdfNotes.support;

import com.solvalio.pdf.common.CommonStrings;

import java.util.ResourceBundle;

/**
 * The strings of the viewer and its tools.
 */
public class NotesStrings extends CommonStrings {
	public static final NotesStrings instance = new NotesStrings();

	private NotesStrings() {
		super(ResourceBundle.getBundle("com.solvalio.pdfNotes.support.notes")); //$NON-NLS-1$
	}
}
