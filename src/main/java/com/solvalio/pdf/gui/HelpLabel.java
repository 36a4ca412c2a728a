/*
 * Shows the look-and-feel's question icon, with the given text as its tooltip, so the help text
 * appears on hover.
 */
package com.solvalio.pdf.gui;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * A help icon whose tooltip shows the help text.
 */
public class HelpLabel extends JLabel {

	public HelpLabel(String text) {
		super(UIManager.getIcon("OptionPane.questionIcon")); //$NON-NLS-1$
		setToolTipText(text);
	}
}
