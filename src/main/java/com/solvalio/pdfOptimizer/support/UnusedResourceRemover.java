/*
 * Strips names from page resource dictionaries when no content on the pages that use them refers
 * to them. removeUnusedItems gathers each page's content operators plus its collected PageImage
 * entries and pools them by PageResources object, so pages sharing one resources object are judged
 * together. For each pool, PendingRemovals starts from every name in each resource category and
 * crosses off each name the operators use. The names left over are then removed from the resources
 * and counted. Resources of any page whose operators failed to load are skipped entirely.
 */
package com.solvalio.pdfOptimizer.support;

import com.solvalio.debug.Debug;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.operators.ColorSpaceOperator;
import com.solvalio.pdf.content.operators.ExtGStateOperator;
import com.solvalio.pdf.content.operators.FontOperator;
import com.solvalio.pdf.content.operators.FormOperator;
import com.solvalio.pdf.content.operators.ImageOperator;
import com.solvalio.pdf.content.operators.ImageResourceOperator;
import com.solvalio.pdf.content.operators.PatternOperator;
import com.solvalio.pdf.content.operators.ShadingOperator;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.resources.dictionary.PageResources;
import com.solvalio.pdf.resources.dictionary.ResourceCategory;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfProcess.PageResourceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class UnusedResourceRemover {

	/**
	 * Removes the unreferenced entries and returns how many were removed.
	 */
	public static int removeUnusedItems(PDFDocument doc) {
		int removed = 0;
		// Keyed by PageResources, so pages whose getResources results are equal share one operator
		// list.
		Hashtable<PageResources, List<Object>> resLists = new Hashtable<PageResources, List<Object>>();
		// Resources of a page whose operators could not be read are left whole, since any of their
		// names may be in use.
		List<PageResources> unreadable = new Vector<PageResources>();
		PDFErrorHandling.clearErrors();
		int numPages = doc.getPageCount();
		for (int p = 0; p < numPages; p++) {
			PDFPage page = doc.getPage(p);
			PageResources pr = PageResourceHelper.getResources(page);

			try {
				List<Object> ops = new Vector<Object>();
				ops.addAll(page.getPDFGraphicsOperators());
				// Adds the PageImage entries, so collectRemovals can match images by their
				// resource name as well as by operator.
				ops.addAll(PageImageCollector.collectImages(page));

				PDFErrorHandling.checkForErrors_UsePDFException("Error getting resources for page "
						+ page.getPageIndex());

				List<Object> pageOps = resLists.get(pr);
				if (pageOps != null) {
					pageOps.addAll(ops);
				} else {
					resLists.put(pr, ops);
				}

			} catch (PDFException e) {
				e.printStackTrace();
				// This page's operators are not pooled. Because the check below uses contains, its
				// resources are skipped even when other pages that share them were read without
				// errors.
				unreadable.add(pr);
			}
		}

		Enumeration<PageResources> ks = resLists.keys();
		while (ks.hasMoreElements()) {
			PageResources res = ks.nextElement();
			// Only resources with no unreadable page are cut down; the others keep all their
			// names.
			if (!unreadable.contains(res)) {
				removed += removeUnusedInResources(res, resLists.get(res));
			}
		}
		return removed;
	}

	private static int removeUnusedInResources(PageResources res, List<Object> operators) {
		PendingRemovals pr = new PendingRemovals(res); // names in the resources, minus those the operators use
		// Usage must be fully collected before applyRemovals runs, since any name still listed at
		// that point gets deleted.
		collectRemovals(pr, operators);

		// apply the changes
		applyRemovals(res, pr);

		// After the removals the lists hold exactly the names that were deleted, so their total is
		// the count returned.
		return pr.totalCount();
	}

	private static void collectRemovals(PendingRemovals pr, List<Object> operators) {

		// The list mixes operators with PageImage objects, so each item is tested by type; items
		// of any other type are passed over.
		for (int i = 0; i < operators.size(); i++) {
			Object op = operators.get(i);

			if (op instanceof ImageResourceOperator) {
				pr.removeImageName(((ImageResourceOperator) op).getResourceName());
			} else if (op instanceof ColorSpaceOperator) {
				pr.removeColorSpaceName(((ColorSpaceOperator) op).getColorSpaceName());
			} else if (op instanceof FontOperator) {
				PdfObject dict = ((FontOperator) op).getFont();
				// A font given as anything other than a name crosses off nothing.
				if (dict instanceof PdfName) {
					pr.removeFontName(((PdfName) dict).getName());
				}
			} else if (op instanceof PatternOperator) {
				pr.removePatternName(((PatternOperator) op).getPatternName());
			} else if (op instanceof ShadingOperator) {
				pr.removeShadingName(((ShadingOperator) op).getShadingName());
			} else if (op instanceof FormOperator) {
				pr.removeXObjectName(((FormOperator) op).getXObjectName());
				// Recurses into the form's operators, so names the form uses are crossed off in
				// this page's resources.
				collectRemovals(pr, ((FormOperator) op).getForm().getOperators());
			} else if (op instanceof ImageOperator) {
				pr.removeXObjectName(((ImageOperator) op).getXObjectName());
			} else if (op instanceof ExtGStateOperator) {
				PdfObject dict = ((ExtGStateOperator) op).getExtGState();
				if (dict instanceof PdfName) {
					pr.removeExtGStateName(((PdfName) dict).getName());
				}
			} else if (op instanceof PageImage) {

				// Failing to get an image's resource name is only logged, so that name stays
				// listed and will be removed.
				try {
					pr.removeImageName(((PageImage) op).image.getResourceName());
				} catch (PDFException e) {
					Debug.log(e);
				}
			}

		}

	}

	private static void applyRemovals(PageResources res, PendingRemovals pr) {

		removeNamedEntries(res.getFonts(), pr.getFontNames());
		removeNamedEntries(res.getImages(), pr.getImageNames());
		removeNamedEntries(res.getColorSpaces(), pr.getColorSpaceNames());
		removeNamedEntries(res.getPatterns(), pr.getPatternNames());
		removeNamedEntries(res.getShadings(), pr.getShadingNames());
		removeNamedEntries(res.getXObjects(), pr.getXObjectNames());

		// Each ExtGState name is removed on its own; a failure is printed and the loop goes on
		// with the next name.
		List<String> gstates = pr.getExtGStateNames();
		for (int i = 0; i < gstates.size(); i++) {
			try {
				res.getExtGStates().remove(gstates.get(i));
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes each listed name in turn; a PDFException on one is printed and does not stop the
	 * others.
	 */
	static void removeNamedEntries(ResourceCategory res, List<String> entries) {
		for (int i = 0; i < entries.size(); i++) {
			try {
				res.remove(entries.get(i));
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds, per resource category, the names not yet seen in use. It starts as every name in the
	 * resources and only shrinks.
	 */
	static class PendingRemovals {

		List<String> fontNames;
		List<String> imageNames;
		List<String> colorSpaceNames;
		List<String> patternNames;
		List<String> extGStateNames;
		List<String> shadingNames;
		List<String> xobjectNames;

		public PendingRemovals(PageResources pr) {
			fontNames = toList(pr.getFonts().getNames());
			imageNames = toList(pr.getImages().getNames());
			colorSpaceNames = toList(pr.getColorSpaces().getNames());
			patternNames = toList(pr.getPatterns().getNames());
			extGStateNames = toList(pr.getExtGStates().getNames());
			shadingNames = toList(pr.getShadings().getNames());
			xobjectNames = toList(pr.getXObjects().getNames());
		}

		/**
		 * A null enumeration becomes an empty list, so a missing category yields nothing to
		 * remove.
		 */
		private List<String> toList(Enumeration<String> enu) {

			if (enu != null) {
				return Collections.list(enu);
			} else {
				return new ArrayList<String>();
			}
		}

		public List<String> getFontNames() {
			return fontNames;
		}

		public List<String> getImageNames() {
			return imageNames;
		}

		public List<String> getColorSpaceNames() {
			return colorSpaceNames;
		}

		public List<String> getPatternNames() {
			return patternNames;
		}

		public List<String> getExtGStateNames() {
			return extGStateNames;
		}

		public List<String> getShadingNames() {
			return shadingNames;
		}

		public List<String> getXObjectNames() {
			return xobjectNames;
		}

		/**
		 * List.remove drops the first matching entry only; a name that is not listed, or is
		 * crossed off a second time, changes nothing.
		 */
		public void removeFontName(String n) {
			fontNames.remove(n);
		}

		public void removeImageName(String n) {
			imageNames.remove(n);
		}

		public void removeColorSpaceName(String n) {
			colorSpaceNames.remove(n);
		}

		public void removePatternName(String n) {
			patternNames.remove(n);
		}

		public void removeExtGStateName(String n) {
			extGStateNames.remove(n);
		}

		public void removeShadingName(String n) {
			shadingNames.remove(n);
		}

		public void removeXObjectName(String n) {
			xobjectNames.remove(n);
		}

		/**
		 * Sums the sizes of all seven lists.
		 */
		public int totalCount() {
			return fontNames.size() + imageNames.size() + colorSpaceNames.size() + patternNames.size()
					+ extGStateNames.size() + shadingNames.size() + xobjectNames.size();
		}
	}

}
