/*
 * Records fonts as TextHits, each paired with its page and the clip in force, taking every
 * FontNode found directly inside a group node. Drawing elements add nothing. A form XObject goes
 * to a child collector whose clip is the form's bounding box, mapped through the current and form
 * matrices and intersected with the current clip; the child's hits are merged into this set.
 */
package com.solvalio.pdfWeb.collectors;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.PropertyValues;
import com.solvalio.pdf.content.nodes.ContentNode;
import com.solvalio.pdf.content.nodes.DrawElement;
import com.solvalio.pdf.content.nodes.FontNode;
import com.solvalio.pdf.content.nodes.FormNode;
import com.solvalio.pdf.content.nodes.GroupNode;
import com.solvalio.pdf.content.nodes.processing.ContentProcessor;
import com.solvalio.pdf.content.nodes.processing.GraphicsState;
import com.solvalio.pdf.objects.ObjectRef;
import com.solvalio.pdf.resources.FontResource;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.HashSet;
import java.util.List;

public class ShapeTextCollector extends ContentProcessor {
	private int pageNo;

	/**
	 * Hits are distinct per font reference, page and clip shape, so one font can appear several
	 * times on a page.
	 */
	public HashSet<TextHit> hits = new HashSet<TextHit>();
	
	public static class TextHit {
		public ObjectRef font;
		public FontResource resource;
		public int page;
		public Shape area;
		
		public TextHit(ObjectRef font, FontResource resource, int page, Shape area) {
			this.font = font;
			this.resource = resource;
			this.page = page;
			this.area = area;
		}
		
		@Override
		public int hashCode() {		
			// Area is left out of the hash, so hits that differ only in area share a bucket and
			// equals tells them apart via ShapeUtil.isSame.
			return font.getObjectNumber() ^ font.getGeneration() ^ page;
		}
		
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof TextHit))
				return false;
			TextHit o = (TextHit)other;
			return font.equals(o.font) && page == o.page && ShapeUtil.isSame(area, o.area);
		}
	}
	
	public ShapeTextCollector(Shape clip, int pageNo) {
		super(clip);
		this.pageNo = pageNo;
	}
	
	public void collectHits(List<ContentNode> nodes) throws PDFException {
		processNodes(nodes);
	}
	
	@Override
	protected void processForm(FormNode form) throws PDFException {
		// take state from base class
		GraphicsState state = currentState.copy();
		
		state.transform.concatenate(form.getForm().getMatrix());
		GeneralPath fclip = new GeneralPath(form.getForm().getBBox());
		fclip.transform(state.transform);
		Shape nclip = PropertyValues.intersect(fclip, state.clip);

		ShapeTextCollector t = new ShapeTextCollector(nclip, pageNo);

		t.collectHits(form.getForm().getNodes());
		
		hits.addAll(t.hits);
	}
	
	/**
	 * Left empty; fonts are found in processNode rather than from drawn elements.
	 */
	@Override
	protected void processElement(DrawElement element) throws PDFException {
	}

	@Override
	protected void processNode(ContentNode node) {
		if (!(node instanceof GroupNode)) 
			return;

		// Only direct children of the group are examined in this loop.
		for (ContentNode contentNode : ((GroupNode)node).getChildren()) {
			
			if (!(contentNode instanceof FontNode))
				continue;

			FontResource font = ((FontNode)contentNode).getFontResource();
			
			if (font == null)
				continue;
			
			ObjectRef fontRef = font.getReference();
			
			// only fonts with an object reference are mapped
			if (fontRef != null)
				hits.add(new TextHit(fontRef, font, pageNo, currentState.clip)); 

		}
	}
}
