package com.solvalio.pdfWeb.collectors;

import com.solvalio.diagnostics.Debug;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.PropertyValues;
import com.solvalio.pdf.content.nodes.ContentNode;
import com.solvalio.pdf.content.nodes.DrawElement;
import com.solvalio.pdf.content.nodes.FormNode;
import com.solvalio.pdf.content.nodes.TextElement;
import com.solvalio.pdf.content.nodes.TextNode;
import com.solvalio.pdf.content.nodes.processing.ContentProcessor;
import com.solvalio.pdf.content.nodes.processing.GraphicsState;
import com.solvalio.pdfViewer.fonts.EncodedFontDefinition;
import com.solvalio.pdfViewer.fonts.FontDefinition;
import com.solvalio.pdfViewer.fonts.PDFFont;
import com.solvalio.pdfViewer.fonts.StandardFont;
import com.solvalio.pdfViewer.fonts.data.FontData;
import com.solvalio.pdfViewer.fonts.data.FontEncoding;
import com.solvalio.pdfViewer.fonts.data.GlyphSet;
import com.solvalio.pdfViewer.fonts.data.SimpleFontData;
import com.solvalio.pdfWeb.SVGOptions;

import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Collects, per font, the characters drawn on a page and gives each one a distinct code, folding
 * in runs found inside nested forms.
 */
public class TextGlyphCollector extends ContentProcessor {
	/**
	 * textRuns - maps a font key to the FontCharMap of that font
	 */
	private HashMap<String, FontCharMap> textRuns = new HashMap<String, FontCharMap>();

	private static final Character spaceChar = ' ';
	private static final String spaceString = " ";

	public TextGlyphCollector(GraphicsState state) {
		super(state);
	}
	
	public HashMap<String, FontCharMap> getTextRuns() {
		return textRuns;
	}

	/**
	 * When resetState is true, processing starts from a fresh GraphicsState instead of the
	 * constructor's; form children pass false so they keep the form's transform and clip.
	 */
	public void collectText(List<ContentNode> nodes, boolean resetState) throws PDFException {
		if (resetState)
			currentState = new GraphicsState();
		
		// Glyph sets are added first; the plain text added below only adds chars that no glyph set
		// supplied, since each map is keyed by that char.
		processNodes(nodes);

		// make sure all extracted text plus the text from the drawing primitives
		// are collected in a font map
		for (ContentNode node : nodes) {
			if (!(node instanceof TextNode)) 
				continue;
			
			TextNode text = (TextNode) node;
			PDFFont font  = text.getFont();
			String fontKey = FontUtil.getFontKey(font);
			FontCharMap fontMap = textRuns.get(fontKey);
			if (fontMap == null) {
				fontMap = new FontCharMap();
				fontMap.font = font;
				textRuns.put(fontKey, fontMap);
			}
			fontMap.addPlainText(String.copyValueOf(text.getChars()));
		}

		// assign unicode values for all glyphs, check for collisions
		// and reassign character values if needed
		for (FontCharMap fontMap : textRuns.values()) {
			// Runs only after every entry is in, because collisions are checked across the whole
			// map of a font.
			fontMap.assignUnicodes();
		}
	}

	@Override
	protected void processElement(DrawElement element) throws PDFException {
		if (!(element instanceof TextElement))
			return;

		// make sure a glyph set exists for this text element in the target font
		TextElement textElement = (TextElement) element;
		GlyphSet glyphs = textElement.getGlyphSet(currentState.textState);
		if (glyphs != null) {

			// use the name & id of the font of this text element as a key
			PDFFont font = currentState.textState.font;
			// Key is the font name and object number, e.g. a font "Times-Roman" in object 12 gives
			// "Times-Roman~12"; the font must have an object reference here.
			String key = String.format("%s~%d", font.getName(), font.getReference().getObjectNumber());
			FontCharMap fontMap = textRuns.get(key);
			if (fontMap == null) {
				fontMap = new FontCharMap();
				fontMap.font = font;
				textRuns.put(key, fontMap);
			}
			
			fontMap.addGlyphs(glyphs, textElement, font);
		}
	}

	@Override
	protected void processForm(FormNode form) throws PDFException {
		// take state from base class
		GraphicsState state = currentState.copy();
		
		state.transform.concatenate(form.getForm().getMatrix());
		GeneralPath fclip = new GeneralPath(form.getForm().getBBox());
		fclip.transform(state.transform);
		// The clip is the form bounding box mapped to page space, intersected with the current
		// clip.
		state.clip = PropertyValues.intersect(fclip, state.clip);
		
		// extract text glyphs from the form nodes
		TextGlyphCollector glyphs = new TextGlyphCollector(state);
		// false keeps the inherited state built above; the child has already run assignUnicodes on
		// its own maps.
		glyphs.collectText(form.getForm().getNodes(), false);
		HashMap<String, FontCharMap> formRuns = glyphs.getTextRuns();
		
		// merge the form's runs into our own map
		mergeRuns(textRuns, formRuns);
	}

	private void mergeRuns(HashMap<String, FontCharMap> thisRuns, HashMap<String, FontCharMap> formRuns) {

		// A font seen only in the form adopts the form's map object; otherwise form entries with
		// the same original char overwrite ours.
		for (String key: formRuns.keySet()) {
			FontCharMap formRun = formRuns.get(key);
			
			FontCharMap thisRun = thisRuns.get(key);
			if (thisRun == null) {
				thisRuns.put(key, formRun);
			} else {
				thisRun.glyphs.putAll(formRun.glyphs);
			}
		}
	}

	public static class FontCharMap {
		private PDFFont font;
		private String runName;
		private TreeMap<Character, GlyphEntry> glyphs = new TreeMap<Character, GlyphEntry>();

		public PDFFont getFont() {
			return font;
		}

		public String getRunName() {
			return runName;
		}

		public void setRunName(String name) {
			runName = name;
		}
		
		public TreeMap<Character, GlyphEntry> getGlyphs() {
			return glyphs;
		}

		/**
		 * collect the glyphs of a glyph set with their unicode values and char codes
		 * 
		 * @param font
		 */
		private void addGlyphs(GlyphSet glyphSet, TextElement textElement, PDFFont font) {
			
			char[] origGlyphs = glyphSet.getChars(true);
			List<String> textGlyphs = glyphSet.getTexts();
			char[] glyphUnicodes = glyphSet.getUnicodes(false);
			
			FontDefinition fontDef = font.getFontDefinition();
			char[] charCodes;
			
			if (fontDef instanceof EncodedFontDefinition) {
				// use the codes from the font definition
				EncodedFontDefinition pdfFont = (EncodedFontDefinition) fontDef;
				charCodes = glyphSet.getCharCodes(pdfFont.getCodeMap());
			} else {
				// just use the extracted char codes
				charCodes = glyphSet.getDefaultCharCodes(false);
			}

			for (int i = 0; i < origGlyphs.length; i++) {
				char unicode;
				String textGlyph  = textGlyphs.get(i);
				char charStart = textGlyph.charAt(0);
				// U+FFFD means no reliable Unicode, so the raw char stands in; multi-char text
				// such as a ligature gets 0xffff, a marker that assignUnicodes replaces with a
				// private use code.
				if (charStart == 0xfffd) {
					// use non-unicode chars when uncertain of font encoding
					unicode = origGlyphs[i];
				} else  {
					unicode = charStart;
					if (textGlyph.length() > 1) {
						unicode = 0xffff;
					}
				}
				GlyphEntry entry = new GlyphEntry(origGlyphs[i], unicode, textGlyphs.get(i));
				entry.setOrder(glyphUnicodes[i]);
				
				entry.setMappedChar(charCodes[i]);
				
				// Keyed by original char, so a later glyph with the same char replaces the earlier
				// entry.
				glyphs.put(origGlyphs[i], entry);
			}
		}
		
		/**
		 * Each char not yet in the map stands for itself; no order or mapped char is set.
		 */
		private void addPlainText(String text) {

			char[] origGlyphs = text.toCharArray();
			
			for (int i = 0; i < origGlyphs.length; i++) {

				GlyphEntry entry = new GlyphEntry(origGlyphs[i], origGlyphs[i], String.valueOf(origGlyphs[i]));
				glyphs.putIfAbsent(origGlyphs[i], entry);
			} 
		}
		
		// assign unicode values to all items in a TreeMap indexed by the
		// original values; resolve code range and uniqueness 
		public void assignUnicodes() {
			TreeMap<Character, GlyphEntry> glyphMap = getGlyphs();

			// divide characters into private use and definite (don't require private use unicodes)
			Set<Character> privates = new HashSet<Character>();
			Set<Character> definites = new HashSet<Character>();
			
			// Controls below 0x20, 0x7f to 0x9e, and a space drawn with a visible glyph in a
			// non-standard font need private use codes; everything else keeps its value.
			for (GlyphEntry glyph : glyphMap.values()) {
				char orig = glyph.getUnicode();
				boolean isDefinite = true;
				if (orig < 0x20)
					isDefinite = false;
				else if (orig >= 0x7f && orig < 0x9f)
					isDefinite = false;
				else if (orig == 0x20 &&  !(font instanceof StandardFont) && !FontUtil.isBlankGlyph(font.getGlyph(glyph.getOriginalChar())))
					isDefinite = false;
				
				if (isDefinite) {
					definites.add(orig);
				} else {
					privates.add(orig);
				}
			}
		
			// Start of the BMP Private Use Area, which runs from E000 to F8FF.
			char privateBase = 0xe000;

			// give each private use character a code that is not used in the definites set
			for (Character privateChar : privates) { 
				// find next available code
				while (true) {
					if (!definites.contains(privateBase)) {
						definites.add(privateBase);
						// Every entry sharing this value moves to the same code, e.g. two entries
						// at 0x01 both become 0xE000 when that code is free.
						for (GlyphEntry glyph : glyphMap.values()) {
							if (glyph.getUnicode() == privateChar)
								glyph.setUnicode(privateBase);							
						}
						break;
					}
					privateBase++;
				}
			}
			
			// assign a unicode value to anything that hasn't been set yet
			for (GlyphEntry glyph : glyphMap.values()) {
				char orig = glyph.getUnicode();
				if (orig != 0xffff) 
					continue;
					
				while (true) {
					// 0xF900 is just past the Private Use Area; an entry reaching it keeps 0xffff.
					if (privateBase == 0xf900) {
						Debug.log("ERROR - can't determine Unicode value for character: " + glyph.getText());
						break;
					}

					if (!definites.contains(privateBase)) {
						definites.add(privateBase);
						glyph.setUnicode(privateBase);							
						break;
					} else
						privateBase++;
				}
			}
		}
	}
	
	public static class GlyphEntry {
		private char originalChar;
		private int order;
		private char mappedChar;
		private char unicode;
		private String text;  // real text associated with the char
		private boolean assigned;
		private String mappedText;
		
		public GlyphEntry(char originalChar, char unicodeChar, String textChar) {
			this.originalChar = originalChar;
			this.unicode = unicodeChar;
			this.text = textChar;
			this.assigned = false;
		}
		
		/*
		 * @return true when the object argument is a GlyphEntry having the
		 * same original char value as this one.
		 */
		@Override
		public boolean equals(Object glyph) {
			// Equality and hashCode use only originalChar, matching the key of the glyph map.
			if (!(glyph instanceof GlyphEntry))
				return false;
			
			if (originalChar == ((GlyphEntry)glyph).originalChar)
				return true;
			else 
				return false;
		}
		
		public int compareByChar(GlyphEntry glyph) {
			if (glyph.originalChar < originalChar) {
				return -1;
			} else if (glyph.originalChar > originalChar) {
				return 1;
			} else {
				return 0;
			}
		}
		
		@Override
		public int hashCode() {
			return originalChar;
		}
		
		public char getOriginalChar() {
			 return originalChar;
		}
		
		public void setUnicode(char unicode) {
			this.unicode = unicode;
		}
		
		public char getUnicode() {
			return unicode;
		}
		
		public String getText() {
			return text;
		}
		
		public void setAssigned(boolean assigned) {
			this.assigned = assigned;
		}
		
		public boolean isAssigned() {
			return assigned;
		}
		
		public void setOrder(int order) {
			this.order = order;
		}
		
		public int getOrder() {
			return order;
		}
		
		public void setMappedChar(char mappedChar) {
			this.mappedChar = mappedChar;
		}
		
		public char getMappedChar() {
			return mappedChar;
		}
		
		/**
		 * Setting mapped text marks the entry assigned, which remapChars relies on to skip it when
		 * handing out private codes.
		 */
		public void setMappedText(String mappedText) {
			this.mappedText = mappedText;
			assigned = true;
		}
		
		public String getMappedText() {
			return mappedText;
		}
	}

	/**
	 * Run numbers follow the map's iteration order, not the order in which fonts were met.
	 */
	public void assignNames(SVGOptions svgOptions, int pageIndex) {
		int runNum = 0;
		for (FontCharMap fontMap : textRuns.values()) {
			nameRun(fontMap, pageIndex, runNum++);
			remapChars(fontMap, svgOptions);
		}
	}
	
	private void nameRun(FontCharMap fontMap, int pageIndex, int runIndex) {
		// e.g. page 2 and the third run give "f2-2".
		fontMap.setRunName("f" + pageIndex + "-" + runIndex);		
	}
	
	
	public void remapChars(FontCharMap fontMap, SVGOptions svgOptions) {
		PDFFont font = fontMap.getFont();
		FontData fontData = font.getFontData();

		boolean winAnsi = false, macRoman = false;
		
		if (fontData instanceof SimpleFontData) {
				FontEncoding encoding = ((SimpleFontData)fontData).getEncoding();
				if (encoding != null) {
					if (encoding.getName().equals("WinAnsiEncoding"))
						winAnsi = true;
					else if (encoding.getName().equals("MacRomanEncoding"))
						macRoman = true;
				}
		}

		boolean extractionFriendly = false;
		// Any TextFidelity value containing "extract", in any letter case, selects the mode that
		// keeps ligature text.
		String fidelity = svgOptions.getExtraOption("TextFidelity").toLowerCase();
		if (fidelity.contains("extract"))
			extractionFriendly = true;
		
		TreeMap<Character, GlyphEntry> glyphs = fontMap.getGlyphs();
		Set<Character> assignedChars = new HashSet<Character>();
		
		for (GlyphEntry glyph : glyphs.values()) {
			char origChar = glyph.getOriginalChar();
			char unicodeChar = glyph.getUnicode();
			
			// Default mode: a glyph keeps its Unicode only when no other entry in this font shares
			// it; the rest fall to private use codes below.
			if (!extractionFriendly) {
				// only "proper" unicode characters may be used
				if (winAnsi && unicodeChar == ' ' && (origChar == 0xa0 || origChar == ' ')) {
					// map spaces and non-breaking spaces to a plain space in WinAnsiEncoding fonts
					glyph.setMappedText(spaceString);
					assignedChars.add(spaceChar);
					
				} else if (macRoman && unicodeChar == ' ' && (origChar == '*' || origChar == ' ')) {
					// MacRoman fonts treat '*' or a space whose Unicode is a space the same way.
					glyph.setMappedText(spaceString);
					assignedChars.add(spaceChar);

				} else if (unicodeChar >= 0x20 && isUniqueGlyph(glyphs, unicodeChar)) {
					glyph.setMappedText(Character.toString(unicodeChar));
					assignedChars.add(unicodeChar);
				}
				continue;
			} 
	
			// extractable text is preferred; ligatures keep their text
			String mappedText = glyph.getText();

			if (winAnsi && unicodeChar == ' ' && (origChar == 0xa0 || origChar == ' ')) {
				// map spaces and non-breaking spaces to a plain space in WinAnsiEncoding fonts
				glyph.setMappedText(spaceString);
				assignedChars.add(spaceChar);
				
			} else if (macRoman && unicodeChar == ' ' && (origChar == '*' || origChar == ' ')) {
				glyph.setMappedText(spaceString);
				assignedChars.add(spaceChar);
				
			} else if (mappedText.length() > 1) {     // keep ligatures intact
				// Ligature text is kept only when no other entry carries the same text; it is not
				// added to assignedChars.
				if (isUniqueText(glyphs, mappedText)) {
					glyph.setMappedText(mappedText);
				}
			} else if (unicodeChar >= 0x20 && !assignedChars.contains(unicodeChar)) {
				// A single char keeps its Unicode value unless an earlier entry took it; a later
				// entry sharing it gets a private use code below.
				glyph.setMappedText(Character.toString(unicodeChar));
				assignedChars.add(unicodeChar);
			}
		}
		
		// Unassigned entries get the lowest codes from 0xE000 upward that are not already used in
		// this font.
		char nextFree = 0xe000;

		for (GlyphEntry glyph : glyphs.values()) {
			if (glyph.isAssigned()) 
				continue;
			
			nextFree = nextFreeChar(nextFree, assignedChars);
			// 0xffff means no free code was found; the remaining entries stay without mapped text.
			if (nextFree == 0xffff)
				return;		// bad font?  run out of private use chars
			glyph.setMappedText(Character.toString(nextFree));
			assignedChars.add(nextFree);
		}
	}
	
	/**
	 * Returns the first code at or above nextFree that is not in assigned, or 0xffff when none is
	 * left.
	 */
	private static char nextFreeChar(char nextFree, Set<Character> assigned) {
		while (nextFree < 0xffff ) { 
			if (!assigned.contains(nextFree))
				break;
			nextFree++;
		}
		return nextFree;
	}
	
	private boolean isUniqueGlyph(Map<Character, GlyphEntry> glyphs, char unicodeChar) {
		// The entry being tested is counted too, so a second match means a duplicate.
		int count = 0;  // account for self in iteration
		for (GlyphEntry entry : glyphs.values()) {
			if (entry.getUnicode() == unicodeChar)
				count++;
			if (count > 1)
				return false;
		}
		return true;
	}
	
	private boolean isUniqueText(Map<Character, GlyphEntry> glyphs, String mappedText) {
		int count = 0;  // account for self in iteration
		for (GlyphEntry entry : glyphs.values()) {
			if (mappedText.equals(entry.getText()))
				count++;
			if (count > 1)
				return false;
		}
		return true;
	}
}
