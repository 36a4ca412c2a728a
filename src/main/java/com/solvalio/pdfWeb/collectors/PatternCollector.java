/*
 * Records filled paths painted with a pattern as PatternHits of pattern, page and clip in force,
 * and has the shared TextGlyphCollector gather the text inside that pattern's contents. A form
 * XObject goes to a child collector whose clip is the form's bounding box, mapped through the
 * current and form matrices and intersected with the current clip; the child's hits are merged
 * back.
 */
package com.solvalio.pdfWeb.collectors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.PropertyValues;
import com.solvalio.pdf.content.nodes.ContentNode;
import com.solvalio.pdf.content.nodes.DrawElement;
import com.solvalio.pdf.content.nodes.FormNode;
import com.solvalio.pdf.content.nodes.PathElement;
import com.solvalio.pdf.content.nodes.processing.ContentProcessor;
import com.solvalio.pdf.content.nodes.processing.GraphicsState;
import com.solvalio.pdf.objects.ObjectRef;
import com.solvalio.pdfViewer.paint.PatternPaint;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.HashSet;
import java.util.List;

public class PatternCollector extends ContentProcessor {
	private int pageNo;
	private TextGlyphCollector runs;

	/**
	 * At most one hit per pattern reference and page; a repeat keeps the first hit's area.
	 */
	public HashSet<PatternHit> patterns = new HashSet<PatternHit>();
	
	public static class PatternHit {
		public PatternPaint pattern;
		public ObjectRef patternId;
		public int page;
		public Shape area;
		
		public PatternHit(PatternPaint pattern, int page, Shape area) {
			this.pattern = pattern;
			this.patternId = pattern.getPatternObject().getReference();
			this.page = page;
			this.area = area;
		}
		
		@Override
		public int hashCode() {		
			// e.g. object 12, generation 0, page 3 gives 12^0^3 = 15.
			return patternId.getObjectNumber() ^ patternId.getGeneration() ^ page;
		}
		
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof PatternHit))
				return false;
			
			PatternHit o = (PatternHit)other;
			return patternId.equals(o.patternId) && page == o.page;
		}
	}
	
	public PatternCollector(Shape clip, int pageNo, TextGlyphCollector runs) {
		super(clip);
		this.pageNo = pageNo;
		this.runs = runs;
	}
	
	public void collectPatterns(List<ContentNode> nodes) throws PDFException {
		processNodes(nodes);
	}
	
	@Override
	protected void processForm(FormNode form) throws PDFException {
		// take state from base class
		GraphicsState state = currentState.copy();
		
		// Works on a copy, so the form matrix never alters this collector's own state.
		state.transform.concatenate(form.getForm().getMatrix());
		GeneralPath fclip = new GeneralPath(form.getForm().getBBox());
		fclip.transform(state.transform);
		Shape nclip = PropertyValues.intersect(fclip, state.clip);

		// The child gets only the narrowed clip, plus this page number and the same text
		// collector.
		PatternCollector t = new PatternCollector(nclip, pageNo, runs);

		t.collectPatterns(form.getForm().getNodes());
		
		patterns.addAll(t.patterns);
	}
	
	@Override
	protected void processElement(DrawElement element) throws PDFException {
		if (!(element instanceof PathElement))
			return;

		if (!((PathElement)element).isFilled())
			return;

		if (!(currentState.paint instanceof PatternPaint))
			return;

		PatternPaint pattern = (PatternPaint)currentState.paint;
		// The collectText call below passes resetState true, so the pattern's contents start from
		// a fresh GraphicsState.
		patterns.add(new PatternHit(pattern, pageNo, currentState.clip));
		
		// generate map of text runs contained in the pattern
		runs.collectText(pattern.getContents(), true);		
	}

	public static String patternKey(PatternPaint pattern) {
		ObjectRef pid = pattern.getPatternObject().getReference();
		// e.g. object 12, generation 0 gives "pat_12_0".
		return "pat_" + pid.getObjectNumber() + "_" + pid.getGeneration();
	}
}
