/*
 * Wraps a PDFBox optional content group; getGroup hands back the same group passed to the
 * constructor.
 */
package com.solvalio.pdf;

import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;

/**
 * A layer (optional content group) of a document; content drawn inside it can be shown or hidden.
 */
public class Layer {
	private PDOptionalContentGroup group;

	public Layer(PDOptionalContentGroup group) {
		this.group = group;
	}

	public PDOptionalContentGroup getGroup() {
		return group;
	}
}
