/*
 * A Swing button whose icon is a swatch of the current colour. Clicking opens a colour dialog,
 * stores the choice and then tells each registered listener. Calling setColor directly only
 * updates the swatch, so a colour set by code is not reported back to the listeners.
 */
package com.solvalio.pdfNotes.color;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

/**
 * A button that shows a colour and lets the user pick another one.
 */
public class ColorPicker extends JButton {
	/**
	 * Side of the swatch in pixels, and also the icon's width and height.
	 */
	private static final int SWATCH = 14;

	private Color color;
	private boolean allowNone;
	private List<ColorChangeListener> listeners = new CopyOnWriteArrayList<ColorChangeListener>();

	/**
	 * @param allowNone
	 *            whether cancelling the colour dialog picks no colour (null) rather than keeping
	 *            the colour
	 */
	public ColorPicker(boolean allowNone) {
		this.allowNone = allowNone;
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// A null colour leaves the swatch unfilled, so only the grey frame shows.
				if (color != null) {
					g.setColor(color);
					g.fillRect(x, y, SWATCH, SWATCH);
				}
				g.setColor(Color.GRAY);
				// Size minus one because drawRect covers width + 1 pixels, so this keeps the frame
				// inside the 14-pixel icon.
				g.drawRect(x, y, SWATCH - 1, SWATCH - 1);
			}

			public int getIconWidth() {
				return SWATCH;
			}

			public int getIconHeight() {
				return SWATCH;
			}
		});
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The tooltip text becomes the dialog title, and the dialog returns null when it
				// is cancelled.
				Color picked = JColorChooser.showDialog(ColorPicker.this, getToolTipText(), color);
				// A cancel without allowNone changes nothing and calls no listener.
				if (picked != null || ColorPicker.this.allowNone) {
					setColor(picked);
					for (ColorChangeListener listener : listeners) {
						listener.colorChanged(ColorPicker.this);
					}
				}
			}
		});
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Shows the colour; listeners are not told.
	 */
	public void setColor(Color color) {
		this.color = color;
		repaint();
	}

	public void addColorChangeListener(ColorChangeListener listener) {
		listeners.add(listener);
	}
}
