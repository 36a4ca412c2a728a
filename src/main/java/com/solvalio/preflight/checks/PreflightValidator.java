/*
 * Runs a document through a profile filter, built from the active profile registry and a PDF/UA
 * minimum-version constraint. When the filter accepts the document, each registered check runs
 * against it. One shared instance is created when the class loads.
 */
package com.solvalio.preflight.checks;

import com.solvalio.pdf.PDFException;

import java.util.ArrayList;
import java.util.List;

public class PreflightValidator implements PreflightCheck {
	private ProfileFilter filter;
	List<PreflightCheck> handlers;
	
	
	public static PreflightValidator instance = new PreflightValidator();

	private PreflightValidator() {
		filter = new ProfileMatcher(ProfileRegistry.active(), 
				new ConstraintSet(new MinimumVersion(Standard.PDF_UA, Level.DEFAULT)));
		handlers = new ArrayList<PreflightCheck>();
		handlers.add(StructureChecks.TAGGED_STRUCTURE);
	}

	@Override
	public void validate(PreflightSubject doc) throws PDFException {
		if (!filter.accepts(doc)) {
			return;
		}
		
		// Checks run in the order they were added; a PDFException from one propagates and skips
		// the checks after it.
		for (PreflightCheck check : handlers) {
			check.validate(doc);
		}
	}

}
