package com.solvalio.pdfNotes.support;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.common.FontNames;
import com.solvalio.pdf.common.UIScale;
import com.solvalio.pdf.objects.PDFArray;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.pdf.objects.PDFObject;
import com.solvalio.pdf.resources.impl.FontResource;
import com.solvalio.pdf.resources.impl.ResourceManagerImpl;
import com.solvalio.pdfNotes.icons.TrueTypeFontIcon;
import com.solvalio.pdfNotes.icons.Type1FontIcon;
import com.solvalio.pdfNotes.icons.Type3FontIcon;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFDocumentAccess;
import com.solvalio.pdfViewer.fonts.BuiltInFonts;
import com.solvalio.pdfViewer.fonts.CIDType0Font;
import com.solvalio.pdfViewer.fonts.CIDType2Font;
import com.solvalio.pdfViewer.fonts.StandardFontInfo;
import com.solvalio.pdfViewer.fonts.TrueTypeFont;
import com.solvalio.pdfViewer.fonts.Type1Font;
import com.solvalio.pdfViewer.fonts.Type3Font;
import com.solvalio.pdfViewer.fonts.ViewerFont;
import com.solvalio.pdfViewer.fonts.metrics.FontMetricsInfo;

import javax.swing.Icon;

/**
 * Static helpers that turn PDF font dictionaries into display names, type labels, encoding labels
 * and icons.
 */
public class FontInfo {
	
	private static final String TRUE_TYPE = "TrueType";
	private static final String TYPE0 = "Type0";
	private static final String TYPE1 = "Type1";
	private static final String TYPE3 = "Type3";
	private static final String TYPE1_CID = "Type1 (CID)";
	private static final String TRUE_TYPE_CID = "TrueType (CID)";
	private static final String CID_FONT_TYPE0 = "CIDFontType0";
	private static final String CID_FONT_TYPE2 = "CIDFontType2";
	private static final String ANSI = "Ansi";
	private static final String ROMAN = "Roman";

	public static String getDisplayName(ViewerFont font) {
		String baseName = font.getFontName();
		
		if (FontNames.isSubsetName(baseName)) {
			baseName = FontNames.removeSubsetPrefix(baseName) + " (" + Messages.bundle.getString("EmbeddedSubset") + ")";
		}
		
		// Adds a space after each comma, e.g. "Arial,Bold" becomes "Arial, Bold".
		return baseName.replaceAll(",", ", ");
	}
	
	
	/**
	 * Display name of the font, noting whether it is embedded.
	 */
	public static String getFontDisplayName(PDFDictionary font, PDFDocument inDoc)
	throws PDFException {
		String fName = null;
		// Type0 names come from the loaded font rather than BaseFont. Type3 returns early and
		// never gets an embedded suffix.
		if (TYPE0.equals(getSubtype(font))) {
			fName = PDFDocumentAccess.getFontManager(inDoc).getFont(font).getFontName();
		} else if (TYPE3.equals(getSubtype(font))) {
			return extractFontName(font, (ResourceManagerImpl) inDoc.getResourceManager());
		} else {
			fName = getBaseFont(font);
		}
		
		// A subset name already implies embedding, so the embedded check is skipped for it.
		if (FontNames.isSubsetName(fName)) {
			fName = FontNames.removeSubsetPrefix(fName) + " (" + Messages.bundle.getString("EmbeddedSubset") + ")";
		} else if (isEmbedded(font)) {
			fName += " (" + Messages.bundle.getString("Embedded") + ")"; 
		}
		
		return fName;
	}
	
	/**
	 * Determine if the font is embedded in the pdf document
	 */
	public static boolean isEmbedded(PDFDictionary inFont) throws PDFException {
		
		if (TYPE0.equals(getSubtype(inFont))) {
			// A Type0 font is judged by its first descendant only; DescendantFonts must hold at
			// least one dictionary.
			PDFArray descendantFonts = (PDFArray) inFont.get("DescendantFonts");
			return isEmbedded((PDFDictionary) descendantFonts.get(0));
		}
		
		PDFObject fontDescriptor = inFont
		.get("FontDescriptor");
		
		if (fontDescriptor == null) {
			return false;
		} else {
			PDFDictionary fontDict = (PDFDictionary) fontDescriptor;
			PDFObject fontFile = fontDict
			.get("FontFile");
			PDFObject fontFile2 = fontDict
			.get("FontFile2");
			PDFObject fontFile3 = fontDict
			.get("FontFile3");

			// Any one of FontFile, FontFile2 or FontFile3 counts as embedded.
			if (fontFile == null && fontFile2 == null && fontFile3 == null) {
				return false;
			} else {
				return true;
			}
		}
	}
	
	
	/**
	 * When Java has a built-in equivalent use that name - otherwise use the 
	 * font name from the pdf - if not specified try to set it to something 
	 * useful.
	 */
	public static String getFontName(FontResource inFont, ResourceManagerImpl rsrcMgr) throws PDFException {
		
		PDFDictionary pdfFont =  inFont.getFontDictionary();
		
		if (TYPE3.equals(getSubtype(pdfFont))) {
			return extractFontName(pdfFont, rsrcMgr);
		}
		
		String baseFont =  getBaseFont(pdfFont);
		
		// Lookup order: standard-font metrics, then a Java built-in font, then a font created from
		// the dictionary, then the localized "Unknown".
		StandardFontInfo info = BuiltInFonts.getStandardFont(baseFont);
		if (info != null) {
			FontMetricsInfo d = info.getMetrics();
			if (d != null) {
				return d.getFullName();
			}
		}
		
		java.awt.Font awtFont = BuiltInFonts.getJavaFont(baseFont);
		if (awtFont != null) {
			return awtFont.getFontName();
		}
		
		ViewerFont newFont = rsrcMgr.getFontFactory().createFont(pdfFont, -1.0F, null);
		if (newFont != null) {
			return newFont.getFontInfo().getName();
		}

		return Messages.bundle.getString("Unknown");
	}
	
	
	/**
	 * Determine if the font is described as a TrueType / Type1 / Type3 font. 
	 * This will try to do so based on the name and if not that will determine based
	 * on the the mapped object.
	 */
	public static String getFontType(FontResource inFont, ResourceManagerImpl rsrcMgr) throws PDFException {
		
		PDFDictionary pdfFont =  inFont.getFontDictionary();
		
		if (TYPE3.equals(getSubtype(pdfFont))) {
			return TYPE3;
		}
		
		String baseFont =  getBaseFont(pdfFont);
		
		StandardFontInfo info = BuiltInFonts.getStandardFont(baseFont);
		if (info != null){
			// Any name matching a standard font is reported as Type1, and any name mapped to a
			// Java font as TrueType, whatever the dictionary's Subtype says.
			return TYPE1;  
		}
		
		java.awt.Font awtFont = BuiltInFonts.getJavaFont(baseFont);
		if (awtFont != null) {
			return TRUE_TYPE;
		}
		
		// see if we can use it
		ViewerFont newFont = rsrcMgr.getFontFactory().createFont(pdfFont, -1.0F, null);
		if (newFont != null){
			if (newFont instanceof TrueTypeFont) {
				return TRUE_TYPE;
			} else if (newFont instanceof Type1Font) {
				return TYPE1;
			} else if (newFont instanceof Type3Font) {
				return TYPE3;
			} else if (newFont instanceof CIDType0Font) {
				return TYPE1_CID;
			} else if (newFont instanceof CIDType2Font) {
				return TRUE_TYPE_CID;
			}
		}
		// The fallback is localized, so callers cannot compare the result against the type
		// constants alone.
		return Messages.bundle.getString("Unknown");
	}

	/**
	 * Get any subtype information for display
	 */
	public static String getFontSubtype(PDFDictionary font) throws PDFException {

		// Type0 resolves through its first descendant. CIDFontType0 and CIDFontType2 match
		// case-insensitively; any other Subtype is returned raw, or null if absent.
		if (TYPE0.equals(getSubtype(font))) {
			PDFArray descendantFonts = (PDFArray) font.get("DescendantFonts");
			return getFontSubtype ((PDFDictionary) descendantFonts.get(0));
		} else if (CID_FONT_TYPE0.equalsIgnoreCase(getSubtype(font))) {
			return TYPE1_CID;
		} else if (CID_FONT_TYPE2.equalsIgnoreCase(getSubtype(font))) {
			return TRUE_TYPE_CID;
		}
		
		return getSubtype(font);
	}
	
	public static String getEncodingName(PDFDictionary inFont) throws PDFException {
		String encoding;
		// get encoding
		PDFObject eEntry = inFont.get("Encoding");
		// No entry gives "BuiltIn" and a dictionary gives "Custom". Names are shortened by
		// substring, e.g. "WinAnsiEncoding" becomes "Ansi" and "MacRomanEncoding" becomes "Roman".
		if (eEntry == null) {
			encoding = Messages.bundle.getString("BuiltIn"); //$NON-NLS-1$
		} else if (eEntry instanceof PDFDictionary) {
			encoding = Messages.bundle.getString("Custom"); //$NON-NLS-1$
		} else if (eEntry.getStringValue().indexOf(ANSI) != -1) {
			encoding = ANSI;
		} else if (eEntry.getStringValue().indexOf(ROMAN) != -1) {
			encoding = ROMAN;
		} else {
			encoding = eEntry.getStringValue();
		}
		return encoding;
	}

	public static Icon getFontIcon(PDFDictionary inFont) throws PDFException {
		
		Icon icon = null;
		
		String subtype = getFontSubtype(inFont);
		
		// Matches by substring, so "TrueType (CID)" also gets the TrueType icon. CID Type1 shares
		// the Type3 icon. Icons are 16 pixels scaled for the UI.
		if (subtype != null && subtype.indexOf(TRUE_TYPE) != -1) {
			icon = new TrueTypeFontIcon(UIScale.scale(16));
		} else if (TYPE1_CID.equals(subtype) || TYPE3.equals(subtype)) {
			icon = new Type3FontIcon(UIScale.scale(16));
		} else {
			// TODO: Icon for Unknown type icon
			icon = new Type1FontIcon(UIScale.scale(16));
		}
		
		return icon;
	}
	
	private static String extractFontName(PDFDictionary inFont, ResourceManagerImpl rsrcMgr) throws PDFException {
		// Size -1 loads the font only to read its name.
		ViewerFont viewerFont = rsrcMgr.getFont(inFont, -1.0F, null);
		
		return viewerFont.getFontName();
	}

	/**
	 * Retrieve the subtype name from the resource, such as Type1, TrueType, etc. 
	 * @param font - Font Reference
	 * @return name or null if not provided
	 * @throws PDFException
	 */
	private static String getSubtype(PDFDictionary font) throws PDFException {
		
		PDFObject subtypeObj = font.get("Subtype"); //$NON-NLS-1$
		
		if (subtypeObj != null) {
			return subtypeObj.getStringValue();
		}
		
		return null;
	}
	
	/**
	 * Retrieve the name of the base font. Always returns a name, though it may 
	 * be an empty string if one could not be found.
	 * @param font - Font Reference
	 * @return name or empty string ("") if not provided
	 * @throws PDFException
	 */
	private static String getBaseFont(PDFDictionary font) throws PDFException {
		
		PDFObject baseFontObj = font.get("BaseFont"); //$NON-NLS-1$
		
		if (baseFontObj != null) {
			return baseFontObj.getStringValue();
		}
		
		return ""; //$NON-NLS-1$
	}

	
}
