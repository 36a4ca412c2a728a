/*
 * A JDialog that can be owned by either a frame or another dialog; the owner is passed straight on
 * to JDialog.
 */
package com.solvalio.pdf.gui;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The base of the toolkit's dialogs.
 */
public class BaseDialog extends JDialog {

	public BaseDialog(Frame owner) {
		super(owner);
	}

	public BaseDialog(Dialog owner) {
		super(owner);
	}
}
