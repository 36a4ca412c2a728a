/*
 * Dialog for long work on another thread. The worker reports through setProgress and polls
 * isRunning, while the Cancel button, on the event thread, clears the running flag. Cancelling
 * only asks the worker to stop: the dialog does not close itself and interrupts nothing.
 */
package com.solvalio.pdf.util;

import com.solvalio.pdf.common.CommonStrings;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows the progress of work done on another thread, with a Cancel button that stops it.
 */
public class ProgressDialog extends JDialog {
	/**
	 * The range is 0 to 100, so setProgress takes a percentage.
	 */
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private JLabel noteLabel = new JLabel(" "); //$NON-NLS-1$
	private JButton cancelButton = new JButton(CommonStrings.instance.getString("Cancel")); //$NON-NLS-1$
	/**
	 * Volatile because the event thread writes it and the worker thread reads it.
	 */
	private volatile boolean running = true;

	private ProgressDialog(Window owner, String title) {
		super(owner, title);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(noteLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		panel.add(cancelButton, BorderLayout.EAST);
		setContentPane(panel);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				running = false;
				// Disabled so a second click does nothing more; running is never set back to true.
				cancelButton.setEnabled(false);
			}
		});
		setSize(400, 100);
		setLocationRelativeTo(owner);
	}

	public static ProgressDialog create(Window owner, String title) {
		return new ProgressDialog(owner, title);
	}

	/**
	 * Shows the percentage done and a note on the current step; may be called from any thread.
	 */
	public void setProgress(final int percent, final String note) {
		// Swing components must be changed on the event thread, so the update is queued there;
		// queued updates apply in the order of the calls.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progressBar.setValue(percent);
				noteLabel.setText(note);
			}
		});
	}

	/**
	 * False once the user has cancelled.
	 */
	public boolean isRunning() {
		return running;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}
}
