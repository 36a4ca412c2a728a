/*
 * Result record for PDF/UA checks that also carries the rule that produced it, returned by
 * getCause, alongside the header, detail, page, bounds and fix flags kept by the base record.
 */
package com.solvalio.preflight.pdfua.results;

import com.solvalio.pdfPreflight.profiles.PDFUA_Rule;
import com.solvalio.pdfPreflight.results.PDFUA_ResultRecord;
import com.solvalio.pdfPreflight.results.ResultRecord;
import com.solvalio.pdfPreflight.results.impl.BasicResultRecord;

import java.awt.geom.Rectangle2D;

public class PdfUaResultRecord extends BasicResultRecord implements ResultRecord, PDFUA_ResultRecord {
	private PDFUA_Rule cause;

	public PdfUaResultRecord(String header, String detail, int page, Rectangle2D bounds, boolean fixable, boolean attemptedFix, PDFUA_Rule cause) {
		super(header, detail, page, bounds, fixable, attemptedFix);
		this.cause = cause;
	}
	
	/**
	 * Shorthand that passes true for attemptedFix to the full constructor.
	 */
	public PdfUaResultRecord(String header, String detail, int page, Rectangle2D bounds, boolean fixable, PDFUA_Rule cause) {
		this (header, detail, page, bounds, fixable, true, cause);
	}

	@Override
	public PDFUA_Rule getCause() {
		return cause;
	}
}
