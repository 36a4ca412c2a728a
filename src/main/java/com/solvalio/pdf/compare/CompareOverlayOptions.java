/*
 * Mutable settings bean for an overlay comparison. PDFEditorBean's page painter reads the render
 * flags each time a page is rendered, so a change shows on the next render. By default the
 * original is tinted red and the compare document blue, both are drawn, and the compare document
 * is neither moved, turned nor scaled.
 */
package com.solvalio.pdf.compare;

import java.awt.Color;

/**
 * How two documents are overlaid: the colours they are tinted with, which of them are drawn, and
 * how the compare document is moved (points), turned (degrees) and scaled over the original.
 */
public class CompareOverlayOptions {
	private Color colorOriginal = Color.RED;
	private Color colorCompare = Color.BLUE;
	private boolean renderOriginal = true;
	private boolean renderCompare = true;
	/**
	 * x, y and rotation start at 0, so the compare page starts exactly over the original.
	 */
	private double x;
	private double y;
	private double rotation;
	/**
	 * Horizontal scale factor; the default of 1 leaves the compare document unscaled.
	 */
	private double scaleX = 1.0;

	public Color getColorOriginal() {
		return colorOriginal;
	}

	public void setColorOriginal(Color colorOriginal) {
		this.colorOriginal = colorOriginal;
	}

	public Color getColorCompare() {
		return colorCompare;
	}

	public void setColorCompare(Color colorCompare) {
		this.colorCompare = colorCompare;
	}

	public boolean isRenderOriginal() {
		return renderOriginal;
	}

	public void setRenderOriginal(boolean renderOriginal) {
		this.renderOriginal = renderOriginal;
	}

	public boolean isRenderCompare() {
		return renderCompare;
	}

	public void setRenderCompare(boolean renderCompare) {
		this.renderCompare = renderCompare;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public double getScaleX() {
		return scaleX;
	}

	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}
}
