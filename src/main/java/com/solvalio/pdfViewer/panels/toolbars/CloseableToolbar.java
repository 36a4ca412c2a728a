/*
 * A panel holding a right-aligned row of caller-supplied buttons and a close button at its right
 * edge. Callers add their buttons to getButtonPanel and attach the close action to getCloseButton.
 */
package com.solvalio.pdfViewer.panels.toolbars;

import com.solvalio.pdf.common.CommonStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A tool bar with a row of buttons and a close button at its end.
 */
public class CloseableToolbar extends JPanel {
	/**
	 * Gaps of 2 pixels between buttons and none above or below.
	 */
	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
	private JButton closeButton = new JButton("\u00d7"); //$NON-NLS-1$

	public CloseableToolbar() {
		super(new BorderLayout());
		closeButton.setToolTipText(CommonStrings.instance.getString("Close")); //$NON-NLS-1$
		add(buttonPanel, BorderLayout.CENTER);
		add(closeButton, BorderLayout.EAST);
	}

	public JButton getCloseButton() {
		return closeButton;
	}

	public JPanel getButtonPanel() {
		return buttonPanel;
	}
}
