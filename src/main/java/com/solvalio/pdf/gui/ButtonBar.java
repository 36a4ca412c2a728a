/*
 * Lays buttons out in a single MigLayout row with no insets and no grid, filling the width.
 */
package com.solvalio.pdf.gui;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A row of dialog buttons, ordered as the platform orders them by their MigLayout tags.
 */
public class ButtonBar extends JPanel {

	private ButtonBar() {
		super(new MigLayout("ins 0, nogrid, fillx")); //$NON-NLS-1$
	}

	public static ButtonBar create() {
		return new ButtonBar();
	}

	/**
	 * @param tag
	 *            the button's MigLayout constraint, e.g. "tag cancel"
	 */
	public void addButton(JButton button, String tag) {
		// The tag is the MigLayout component constraint, so tagged buttons are ordered by platform
		// convention rather than by the order they are added.
		add(button, tag);
	}
}
