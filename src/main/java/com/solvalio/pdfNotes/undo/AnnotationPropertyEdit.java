/*
 * Records a set of property changes to one annotation as a reversible edit. Each key in the
 * properties map holds a value to write; applyProperties writes it to the annotation and leaves
 * the annotation's previous value under the same key, since Map.put returns the old entry. Each
 * call therefore swaps the two values, and the same method serves both undo and redo. After each
 * swap, revalidateAnnotation revalidates the annotation and, when it replaces text, its linked
 * reply. The modification date is swapped with previousModifiedDate in the same way, and action
 * keys also re-resolve the parent page and refresh the annotation's actions.
 */
package com.solvalio.pdfNotes.undo;

import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.actions.TriggerActions;
import com.solvalio.pdf.annotations.impl.FreeTextAnnotation;
import com.solvalio.pdf.annotations.impl.ReplyAnnotation;
import com.solvalio.pdf.annotations.impl.ContentsAnnotation;
import com.solvalio.pdf.annotations.impl.TextAnnotation;
import com.solvalio.pdf.annotations.impl.IconAnnotation;
import com.solvalio.pdf.annotations.impl.BaseAnnotation;
import com.solvalio.pdf.annotations.impl.ButtonAnnotation;
import com.solvalio.pdf.annotations.impl.CheckboxAnnotation;
import com.solvalio.pdf.annotations.impl.RectangleAnnotation;
import com.solvalio.pdf.annotations.impl.StrokedAnnotation;
import com.solvalio.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.pdf.annotations.impl.BorderShapeAnnotation;
import com.solvalio.pdf.annotations.impl.HighlightAnnotation;
import com.solvalio.pdf.annotations.impl.OverlayAnnotation;
import com.solvalio.pdf.annotations.impl.RotatableAnnotation;
import com.solvalio.pdf.annotations.impl.RotationAnnotation;
import com.solvalio.pdf.annotations.impl.LengthAnnotation;
import com.solvalio.pdf.annotations.ui.AnnotationManager;
import com.solvalio.pdf.annotations.ui.AnnotationView;
import com.solvalio.pdf.util.ViewerUtil;
import com.solvalio.pdf.util.PropertyValues;
import com.solvalio.pdf.form.impl.FontFactory;
import com.solvalio.pdf.form.impl.FormField;
import com.solvalio.pdf.objects.PDFDictionary;
import com.solvalio.debug.Debug;
import com.solvalio.pdfNotes.components.NotesComponent;
import com.solvalio.pdfNotes.resources.strings.NotesStrings;
import com.solvalio.pdfProcess.PDFPage;
import com.solvalio.pdfViewer.PDFViewerBean;
import com.solvalio.pdfViewer.model.ParentPageResolver;
import com.solvalio.pdfViewer.model.LayerVisibility;
import com.solvalio.pdfViewer.model.PDFImage;
import com.solvalio.pdfViewer.model.ViewerDocument;
import com.solvalio.pdfViewer.fonts.PDFFont;
import com.solvalio.pdfViewer.undo.UndoEdit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

public class AnnotationPropertyEdit extends UndoEdit {
	/**
	 * Keys for the properties map. Each key selects one branch of applyProperties, and many
	 * branches act only on certain annotation classes; on any other class the entry is left
	 * untouched.
	 */
	public static final String WIDTH_KEY = "Width";
	public static final String OUTER_COLOR_KEY = "OuterColor";
	public static final String INNER_COLOR_KEY = "InnerColor";
	public static final String ROUNDED_CORNERS_KEY = "RoundedCorners";
	public static final String BE_INTENSITY_KEY = "BEIntensity";
	public static final String STROKE_KEY = "Stroke";
	public static final String CONTENTS_KEY = "Contens";
	public static final String ICON_NAME_KEY = "IconName";
	public static final String INITIAL_OPEN_KEY = "InitialOpen";
	public static final String CREATOR_KEY = "Creator";
	public static final String SUBJECT_KEY = "Subject";
	public static final String TRANSPARENCY_KEY = "Transparency";
	public static final String LINE_START_KEY = "LineStart";
	public static final String LINE_END_KEY = "LineEnd";
	public static final String SUBTYPE_KEY = "Subtype";
	public static final String ACTIONS_KEY = "Actions";
	public static final String MOUSE_DOWN_ACTIONS_KEY = "MouseDownActions";
	public static final String MOUSE_ENTER_ACTIONS_KEY = "MouseEnterActions";
	public static final String MOUSE_EXIT_ACTIONS_KEY = "MouseExitActions";
	public static final String BLUR_ACTIONS_KEY = "BlurActions";
	public static final String FOCUS_ACTIONS_KEY = "FocusActions";
	public static final String ROTATION_KEY = "Rotation";
	public static final String OVERLAY_TEXT_KEY = "OverlayText";
	public static final String OVERLAY_FONT_KEY = "OverlayFont";
	public static final String OVERLAY_SIZE_KEY = "OverlaySize";
	public static final String OVERLAY_REPEAT_KEY = "OverlayRepeat";
	public static final String FILL_COLOR_KEY = "FillColor";
	public static final String WIDGET_ORIENTATION_KEY = "WidgetOrientation";
	public static final String BORDER_STYLE_KEY = "BorderStyle";
	public static final String HIGHLIGHT_MODE_KEY = "HighlightMode";
	public static final String PRINTABLE_KEY = "Printable";
	public static final String HIDDEN_KEY = "Hidden";
	public static final String NO_VIEW_KEY = "NoView";
	public static final String CAPTION_KEY = "Caption";
	public static final String EXPORT_VALUE_KEY = "ExportValue";
	public static final String BUTTON_LAYOUT_KEY = "ButtonLayout";
	public static final String HIGHLIGHT_KEY = "Highlight";
	public static final String ALTERNATE_CAPTION_KEY = "AlternateCaption";
	public static final String ROLLOVER_CAPTION_KEY = "RolloverCaption";
	public static final String IMAGE_KEY = "Image";
	public static final String ALTERNATE_IMAGE_KEY = "AlternateImage";
	public static final String ROLLOVER_IMAGE_KEY = "RolloverImage";
	public static final String LOCKED_KEY = "Locked";
	public static final String BORDER_SHAPE_KEY = "BorderShape";
	public static final String LAYER_VISIBILITY_KEY = "LayerVisibility";
	public static final String FONT_KEY = "Font";
	public static final String FONT_FAMILY_KEY = "FontFamily";
	public static final String FONT_SIZE_KEY = "FontSize";
	public static final String FONT_BOLD_KEY = "FontBold";
	public static final String FONT_ITALIC_KEY = "FontItalic";
	public static final String UNDERLINE_KEY = "Underline";
	public static final String STRIKETHROUGH_KEY = "Strikethrough";
	public static final String TEXT_COLOR_KEY = "TextColor";
	public static final String ALIGN_HORIZ_KEY = "AlignHoriz";
	public static final String ALIGN_VERT_KEY = "AlignVert";
	public static final String LENGTH_KEY = "Length";
	
	/**
	 * The edited annotation, read and written by every branch of applyProperties.
	 */
	protected BaseAnnotation annotation = null;
	protected PDFViewerBean viewer = null;
	/**
	 * Page used to look up the page rotation for overlay annotations and carried in the
	 * document-changed event.
	 */
	protected int pageIndex = 0;
	/**
	 * When true, applyProperties ends by updating the annotation's view and notifying the viewer.
	 */
	protected boolean refreshView = false;
	/**
	 * Swapped in place: before an apply it holds the values to write, and after it the values that
	 * were replaced.
	 */
	protected Map<String, Object> properties = null;
	/**
	 * Modification date to restore on the next undo or redo; null until the first undo stores one.
	 */
	protected Date previousModifiedDate = null;
	/**
	 * Set to true by many of the appearance branches in applyProperties; nothing in this class
	 * resets it.
	 */
	protected boolean changed = false;

	/**
	 * Keeps the properties map by reference, so every later apply rewrites the caller's map, and
	 * getProperties returns that same map.
	 */
	public AnnotationPropertyEdit(BaseAnnotation annotation, PDFViewerBean viewer, int pageIndex, boolean refreshView, Map<String, Object> properties) {
		this.annotation = annotation;
		this.viewer = viewer;
		this.pageIndex = pageIndex;
		this.refreshView = refreshView;
		this.properties = properties;
	}

	/**
	 * Captures the current date before applying so the following redo can restore it. Example: the
	 * date is D1 and D0 is saved; undo restores D0 and saves D1, then redo restores D1 and saves
	 * D0. On the first undo the saved date is null, so whatever date the apply and revalidate
	 * leave stays in place.
	 */
	@Override
	public void undo() {
		// Save the annotation's current modification date and reset it to its modification date prior to applying the properties
		Date modifiedDate = annotation.getModifiedDate();
		
		applyProperties();
		revalidateAnnotation();
		
		if (previousModifiedDate != null) {
			annotation.setModifiedDate(previousModifiedDate);
		}
		
		// Save the previous modification date. This will be used to reset the annotation's modification date on the redo
		previousModifiedDate = modifiedDate;
	}

	/**
	 * Mirrors undo but writes the saved date unconditionally, so a null saved date is written to
	 * the annotation as null.
	 */
	@Override
	public void redo() {
		Date modifiedDate = annotation.getModifiedDate();

		applyProperties();
		revalidateAnnotation();
		
		// Reset the modification date to the previous value
		annotation.setModifiedDate(previousModifiedDate);
		
		// Save the previous modification date
		previousModifiedDate = modifiedDate;
	}

	/**
	 * Uses the fixed ReplaceText label in place of the display name when the annotation replaces
	 * text.
	 */
	@Override
	public String getDescription() {
		if (annotation.isReplaceText()) {
			return MessageFormat.format(NotesStrings.get("ChangeAnnotation"), NotesStrings.get("ReplaceText"));
		}
		return MessageFormat.format(NotesStrings.get("ChangeAnnotation"), annotation.getDisplayName());
	}

	/**
	 * Each branch follows one pattern: properties.put(key, current) returns the stored value,
	 * which is written to the annotation, and the annotation's old value stays in the map. For
	 * example, with Width 3.0 stored and a border width of 1.0, one call sets 3.0 and leaves 1.0
	 * in the map, and a second call restores 1.0. Keys absent from the map are skipped.
	 */
	protected void applyProperties() {
		// Locked Annotation
		if (properties.containsKey(LOCKED_KEY)) {
			annotation.setLocked(PropertyValues.asBoolean(properties.put(LOCKED_KEY, annotation.isLocked()), false));
		}
		
		// Border Style
		if (properties.containsKey(BORDER_STYLE_KEY)) {
			// Only the first character of the stored value is used, so the stored value must be
			// non-empty. The value stored back is whatever getBorderStyle returns.
			annotation.setBorderStyle(PropertyValues.asString(properties.put(BORDER_STYLE_KEY, annotation.getBorderStyle())).charAt(0));
			changed = true;
		}

		// Stroke
		if (properties.containsKey(STROKE_KEY) && annotation instanceof StrokedAnnotation) {
			((StrokedAnnotation) annotation).setStroke((BasicStroke) properties.put(STROKE_KEY, (((StrokedAnnotation) annotation).getStroke())));
			changed = true;
		}

		// Branches are tested in order, so a reply annotation takes the integer width path even if
		// it is also one of the later classes. If no branch matches, the entry stays as it was but
		// changed is still set.
		if (properties.containsKey(WIDTH_KEY)) {
			if (annotation instanceof ReplyAnnotation) {
				((ReplyAnnotation) annotation).setWidth(PropertyValues.asInt(properties.put(WIDTH_KEY, ((ReplyAnnotation) annotation).getWidth())));
			} else if (annotation instanceof FreeTextAnnotation || annotation instanceof HighlightAnnotation || annotation instanceof WidgetAnnotation) {
				annotation.setBorderWidth(PropertyValues.asDouble(properties.put(WIDTH_KEY, annotation.getBorderWidth())));
			} else if (annotation instanceof StrokedAnnotation) {
				// BasicStroke has no setters, so the width is changed by building a new stroke. It
				// copies cap, join, miter limit, dash array and dash phase from the current
				// stroke, and the old line width goes back into the map.
				BasicStroke stroke = ((StrokedAnnotation) annotation).getStroke();

				BasicStroke newStroke = new BasicStroke(PropertyValues.asFloat(properties.put(WIDTH_KEY, stroke.getLineWidth())), stroke.getEndCap(),
						stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());

				((StrokedAnnotation) annotation).setStroke(newStroke);
				// Rectangles also recompute their geometry, then resize and repaint their
				// component, but only when that component is a NotesComponent.
				if (annotation instanceof RectangleAnnotation) {
					JComponent c = annotation.getComponent();
					if (c instanceof NotesComponent) {
						((RectangleAnnotation) annotation).revalidateRectangle();
						annotation.revalidate();

						((NotesComponent) c).updateBounds();
						((NotesComponent) c).refresh();
					}
				}
			}
			changed = true;
		}

		// Outer Border Color
		if (properties.containsKey(OUTER_COLOR_KEY)) {
			// When this annotation replaces text, the same colour is copied to the linked reply
			// annotation so the two stay in step.
			Color outerColor = (Color) properties.put(OUTER_COLOR_KEY, annotation.getBorderColor());
			annotation.setBorderColor(outerColor);
			if (annotation.isReplaceText() && annotation.getIRTAnnotation() instanceof ReplyAnnotation) {
				annotation.getIRTAnnotation().setColor(outerColor);
			}
			changed = true;
		}

		// Interior Border Color
		if (properties.containsKey(INNER_COLOR_KEY)) {
			// The class decides which colour the inner value maps to: free text uses the main
			// colour, stroked annotations the interior colour, and widgets the background.
			if (annotation instanceof FreeTextAnnotation) {
				annotation.setColor((Color) properties.put(INNER_COLOR_KEY, annotation.getColor()));
			} else if (annotation instanceof StrokedAnnotation) {
				annotation.setInternalColor((Color) properties.put(INNER_COLOR_KEY, annotation.getInternalColor()));
			} else if (annotation instanceof WidgetAnnotation) {
				((WidgetAnnotation) annotation).setBackground((Color) properties.put(INNER_COLOR_KEY, ((WidgetAnnotation) annotation).getBackground()));
			}
			changed = true;
		}

		// Fill Color
		if (properties.containsKey(FILL_COLOR_KEY) && annotation instanceof OverlayAnnotation) {
			((OverlayAnnotation) annotation).setFillColor((Color) properties.put(FILL_COLOR_KEY,
					((OverlayAnnotation)annotation).getFillColor()));
		}

		// This block runs for every overlay annotation on each apply, whether or not an overlay
		// key is present, and always ends by rebuilding the appearance.
		if (annotation instanceof OverlayAnnotation) {
			if (properties.containsKey(OVERLAY_TEXT_KEY)) {
				((OverlayAnnotation) annotation).setOverlayText((String) properties.put(OVERLAY_TEXT_KEY, ((OverlayAnnotation) annotation).getOverlayText()));
			}

			if (properties.containsKey(OVERLAY_FONT_KEY)) {
				((OverlayAnnotation) annotation).setOverlayFont((PDFFont) properties.put(OVERLAY_FONT_KEY, ((OverlayAnnotation) annotation).getOverlayFont()));

			}

			// The stored size must be a Float, since it is cast rather than converted.
			if (properties.containsKey(OVERLAY_SIZE_KEY)) {
				((OverlayAnnotation) annotation).setOverlaySize(
						((Float) properties.put(OVERLAY_SIZE_KEY, ((OverlayAnnotation) annotation).getOverlaySize())).floatValue());
			}

			if (properties.containsKey(OVERLAY_REPEAT_KEY)) {
				((OverlayAnnotation) annotation).setOverlayTextRepeats((Boolean) properties.put(OVERLAY_REPEAT_KEY,
						((OverlayAnnotation) annotation).isOverlayTextRepeats()));
			}

			// Overlay rotation is set to page rotation plus viewer rotation with no wrapping; for
			// example 90 + 180 gives 270, and 270 + 180 gives 450.
			int rotation = viewer.getRotation();
			int pageRotation = ((PDFPage) viewer.getDocument().getIPage(pageIndex)).getPageRotation();
			((OverlayAnnotation) annotation).setRotation(pageRotation + rotation);

			annotation.rebuildAppearance();
		}

		// Rounded Corners
		if (properties.containsKey(ROUNDED_CORNERS_KEY)) {
			annotation.setRoundedCorners(PropertyValues.asBoolean(properties.put(ROUNDED_CORNERS_KEY, annotation.hasRoundedCorners()), true));
			changed = true;
		}

		// BE Intensity
		if (properties.containsKey(BE_INTENSITY_KEY)) {
			annotation.setBorderIntensity(PropertyValues.asDouble(properties.put(BE_INTENSITY_KEY, annotation.getBorderIntensity())));
			changed = true;
		}

		// Highlighting Mode for Highlight annotations
		if (properties.containsKey(HIGHLIGHT_MODE_KEY) && annotation instanceof HighlightAnnotation) {
			((HighlightAnnotation) annotation).setHighlightMode(PropertyValues.asString(
					properties.put(HIGHLIGHT_MODE_KEY, ((HighlightAnnotation) annotation).getHighlightMode())));
			changed = true;
		}

		// Widget Orientation
		if (properties.containsKey(WIDGET_ORIENTATION_KEY) && annotation instanceof WidgetAnnotation) {
			((WidgetAnnotation) annotation).setRotation(PropertyValues.asInt(properties.put(WIDGET_ORIENTATION_KEY,
					((WidgetAnnotation) annotation).getRotation())));
			changed = true;
		}

		// The value is written through ContentsAnnotation, but the current value is read through
		// the base getter.
		if (properties.containsKey(CONTENTS_KEY) && annotation instanceof ContentsAnnotation) {
			((ContentsAnnotation) annotation).setContentsValue(PropertyValues.asString(properties.put(CONTENTS_KEY, annotation.getContentsValue())));
		}
		
		// Length for Length Annotations
		if (properties.containsKey(LENGTH_KEY) && annotation instanceof LengthAnnotation) {
			((LengthAnnotation) annotation).setLength(PropertyValues.asDouble(properties.put(LENGTH_KEY, ((LengthAnnotation) annotation).getLength())));
		}

		// Icon name for icon annotations
		if (properties.containsKey(ICON_NAME_KEY)) {
			// Icon and text annotations each hold their own icon name; any other class leaves the
			// entry untouched.
			if (annotation instanceof IconAnnotation) {
				((IconAnnotation) annotation).setIconName(PropertyValues.asString(properties.put(ICON_NAME_KEY, ((IconAnnotation) annotation).getIconName())));
			} else if (annotation instanceof TextAnnotation) {
				((TextAnnotation) annotation).setIconName(PropertyValues.asString(properties.put(ICON_NAME_KEY, ((TextAnnotation) annotation).getIconName())));
			}
		}

		// Initially Opened for Text Annotations
		if (properties.containsKey(INITIAL_OPEN_KEY) && annotation instanceof TextAnnotation) {
			((TextAnnotation) annotation).setInitialOpen(PropertyValues.asBoolean(
					properties.put(INITIAL_OPEN_KEY, ((TextAnnotation)annotation).isInitialOpen()), false));
		}

		// Printable
		if (properties.containsKey(PRINTABLE_KEY)) {
			annotation.setPrintable(PropertyValues.asBoolean(properties.put(PRINTABLE_KEY, annotation.isPrintable()), true));
		}

		// Hidden
		if (properties.containsKey(HIDDEN_KEY)) {
			// Hidden and NoView share the manager's hidden-components list. The component is added
			// only when the flag is set and it is absent, and removed only when the flag is clear
			// and it is present, so the list holds no duplicates.
			annotation.setHidden(PropertyValues.asBoolean(properties.put(HIDDEN_KEY, annotation.isHidden()), false));

			// When the viewer shows hidden annotations, the component is made visible whatever the
			// new flag is.
			if (ViewerUtil.showsHiddenAnnotations(viewer)) {
				annotation.getComponent().setVisible(true);
			}
			if (viewer.getAnnotationManager() instanceof AnnotationManager) {
				if (annotation.isHidden() && !((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().add(annotation.getComponent());
				} else if (!annotation.isHidden() && ((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().remove(annotation.getComponent());
				}
			}
		}

		// NoView
		if (properties.containsKey(NO_VIEW_KEY)) {
			// Same visibility and list bookkeeping as Hidden, driven by the NoView flag.
			annotation.setNoView(PropertyValues.asBoolean(properties.put(NO_VIEW_KEY, annotation.isNoView()), false));

			if (ViewerUtil.showsHiddenAnnotations(viewer)) {
				annotation.getComponent().setVisible(true);
			}
			if (viewer.getAnnotationManager() instanceof AnnotationManager) {
				if (annotation.isNoView() && !((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().add(annotation.getComponent());
				} else if (!annotation.isNoView() && ((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().contains(annotation.getComponent())) {
					((AnnotationManager) viewer.getAnnotationManager()).getHiddenComponents().remove(annotation.getComponent());
				}
			}
		}

		// Creator
		if (properties.containsKey(CREATOR_KEY)) {
			// Creator, subject and opacity are each copied to the linked reply annotation when
			// this annotation replaces text.
			String creator = PropertyValues.asString(properties.put(CREATOR_KEY, annotation.getCreator()));
			annotation.setCreator(creator);
			if (annotation.isReplaceText() && annotation.getIRTAnnotation() instanceof ReplyAnnotation) {
				annotation.getIRTAnnotation().setCreator(creator);
			}
		}

		// Subject
		if (properties.containsKey(SUBJECT_KEY)) {
			String subject = PropertyValues.asString(properties.put(SUBJECT_KEY, annotation.getSubject()));
			annotation.setSubject(subject);
			if (annotation.isReplaceText() && annotation.getIRTAnnotation() instanceof ReplyAnnotation) {
				annotation.getIRTAnnotation().setSubject(subject);
			}
		}

		// Transparency
		if (properties.containsKey(TRANSPARENCY_KEY)) {
			float opacity = PropertyValues.asFloat(properties.put(TRANSPARENCY_KEY, annotation.getOpacity()));
			annotation.setOpacity(opacity);
			if (annotation.isReplaceText() && annotation.getIRTAnnotation() instanceof ReplyAnnotation) {
				annotation.getIRTAnnotation().setOpacity(opacity);
			}
		}

		if (annotation instanceof WidgetAnnotation) {
			// The previous font is read from the default appearance rather than from
			// getWidgetFont.
			if (properties.containsKey(FONT_KEY)) {
				((WidgetAnnotation) annotation).setWidgetFont((PDFFont) properties.put(FONT_KEY, ((WidgetAnnotation) annotation).getDefaultAppearance().getFont()));
				changed = true;
			}
			
			if (properties.containsKey(FONT_FAMILY_KEY)){
				// Builds a font of the stored family at the current size from the field's font
				// resources; the field must be a FormField. The old family name goes back into the
				// map.
				PDFFont font = FontFactory.createFont(((FormField) ((WidgetAnnotation) annotation).getField()).getFontResources(), (String) properties.put(FONT_FAMILY_KEY, ((WidgetAnnotation) annotation).getWidgetFont().getFamilyName()), ((WidgetAnnotation) annotation).getWidgetFont().getSize());
				((WidgetAnnotation) annotation).setWidgetFont(font);
				changed = true;
			}
			
			// Derives a copy of the current font at the stored size, which must be a Float. The
			// old size is stored back as a Float, so the next swap casts cleanly.
			if (properties.containsKey(FONT_SIZE_KEY)){
				PDFFont font = ((WidgetAnnotation) annotation).getWidgetFont();
				font = font.withSize(((Float) properties.put(FONT_SIZE_KEY, Float.valueOf(font.getSize()))).floatValue());
				((WidgetAnnotation) annotation).setWidgetFont(font);
				changed = true;
			}
		}

		// The shared font keys go to widgets in the block above and to free text here, depending
		// on the annotation's class.
		if (annotation instanceof FreeTextAnnotation) {
			if (properties.containsKey(FONT_FAMILY_KEY)) {
				((FreeTextAnnotation) annotation)
						.setFontFamily((String) properties.put(FONT_FAMILY_KEY, ((FreeTextAnnotation) annotation).getFontStyle().getFamily()));
				changed = true;
			}
			// Unlike the widget branch, this branch accepts any Number for the size.
			if (properties.containsKey(FONT_SIZE_KEY)) {
				((FreeTextAnnotation) annotation).setFontSize(
						((Number) properties.put(FONT_SIZE_KEY, ((FreeTextAnnotation) annotation).getFontStyle().getSize())).floatValue());
				changed = true;
			}
			if (properties.containsKey(FONT_BOLD_KEY)) {
				((FreeTextAnnotation) annotation)
						.setBold((Boolean) properties.put(FONT_BOLD_KEY, ((FreeTextAnnotation) annotation).getFontStyle().isBold()));
				changed = true;
			}
			if (properties.containsKey(FONT_ITALIC_KEY)) {
				((FreeTextAnnotation) annotation)
						.setItalic((Boolean) properties.put(FONT_ITALIC_KEY, ((FreeTextAnnotation) annotation).getFontStyle().isItalic()));
				changed = true;
			}
			if (properties.containsKey(UNDERLINE_KEY)) {
				((FreeTextAnnotation) annotation)
						.setUnderline((Boolean) properties.put(UNDERLINE_KEY, ((FreeTextAnnotation) annotation).isUnderline()));
				changed = true;
			}
			if (properties.containsKey(STRIKETHROUGH_KEY)) {
				((FreeTextAnnotation) annotation).setStrikethrough(
						((Boolean) properties.put(STRIKETHROUGH_KEY, ((FreeTextAnnotation) annotation).isStrikethrough())).booleanValue());
				changed = true;
			}
		}

		if (properties.containsKey(TEXT_COLOR_KEY)) {
			annotation.setTextColor((Color) properties.put(TEXT_COLOR_KEY, annotation.getTextColor()));
			changed = true;
		}

		if (properties.containsKey(ALIGN_HORIZ_KEY)) {
			annotation.setAlignHorizontal(
					PropertyValues.asInt(properties.put(ALIGN_HORIZ_KEY, annotation.getAlignHorizontal())));
			changed = true;
		}
		if (properties.containsKey(ALIGN_VERT_KEY)) {
			annotation
					.setAlignVertical(PropertyValues.asInt(properties.put(ALIGN_VERT_KEY, annotation.getAlignVertical())));
			changed = true;
		}
		
		// Line endings
		if (properties.containsKey(LINE_START_KEY)) {
			annotation.applyLineStartStyle(PropertyValues.asInt(properties.put(LINE_START_KEY, annotation.getLineStartStyle())));
		}
		
		if (properties.containsKey(LINE_END_KEY)) {
			annotation.applyLineEndStyle(PropertyValues.asInt(properties.put(LINE_END_KEY, annotation.getLineEndStyle())));
		}
		
		// Subtype
		if (properties.containsKey(SUBTYPE_KEY)) {
			annotation.setSubtype(PropertyValues.asString(properties.put(SUBTYPE_KEY, annotation.getSubtype())));
		}

		//The different actions
		if (properties.containsKey(ACTIONS_KEY)){
			// Swaps the whole action list, while the per-trigger keys below swap one trigger each.
			annotation.setActions((List) properties.put(ACTIONS_KEY, annotation.getActions()));
		}

		if (properties.containsKey(MOUSE_DOWN_ACTIONS_KEY)){
			// A null stored value means the trigger should be absent: its entry is removed and
			// whatever was removed is stored, so the next call puts it back. A non-null value
			// replaces the trigger's actions, and the previous ones are stored.
			if (properties.get(MOUSE_DOWN_ACTIONS_KEY) == null){
				properties.put(MOUSE_DOWN_ACTIONS_KEY, annotation.getTriggerActions().remove(TriggerActions.MOUSE_DOWN));
			} else {
				Vector vActions = (Vector) properties.put(MOUSE_DOWN_ACTIONS_KEY, annotation.getTriggerActions().getMouseDownActions());
				annotation.getTriggerActions().put(TriggerActions.MOUSE_DOWN, vActions);
			}
		}
		// The mouse-entered, mouse-exited, blur and focus triggers repeat the mouse-down pattern
		// with their own keys.
		if (properties.containsKey(MOUSE_ENTER_ACTIONS_KEY)){
			if (properties.get(MOUSE_ENTER_ACTIONS_KEY) == null){
				properties.put(MOUSE_ENTER_ACTIONS_KEY, annotation.getTriggerActions().remove(TriggerActions.MOUSE_ENTERED));
			} else {
				Vector vActions = (Vector) properties.put(MOUSE_ENTER_ACTIONS_KEY, annotation.getTriggerActions().getMouseEnteredActions());
				annotation.getTriggerActions().put(TriggerActions.MOUSE_ENTERED, vActions);
			}
		}
		if (properties.containsKey(MOUSE_EXIT_ACTIONS_KEY)){
			if (properties.get(MOUSE_EXIT_ACTIONS_KEY) == null){
				properties.put(MOUSE_EXIT_ACTIONS_KEY, annotation.getTriggerActions().remove(TriggerActions.MOUSE_EXITED));
			} else {
				Vector vActions = (Vector) properties.put(MOUSE_EXIT_ACTIONS_KEY, annotation.getTriggerActions().getMouseExitedActions());
				annotation.getTriggerActions().put(TriggerActions.MOUSE_EXITED, vActions);
			}
		}
		if (properties.containsKey(BLUR_ACTIONS_KEY)){
			if (properties.get(BLUR_ACTIONS_KEY) == null){
				properties.put(BLUR_ACTIONS_KEY, annotation.getTriggerActions().remove(TriggerActions.BLUR));
			} else {
				Vector vActions = (Vector) properties.put(BLUR_ACTIONS_KEY, annotation.getTriggerActions().getBlurActions());
				annotation.getTriggerActions().put(TriggerActions.BLUR, vActions);
			}
		}
		if (properties.containsKey(FOCUS_ACTIONS_KEY)){
			if (properties.get(FOCUS_ACTIONS_KEY) == null){
				properties.put(FOCUS_ACTIONS_KEY, annotation.getTriggerActions().remove(TriggerActions.FOCUS));
			} else {
				Vector vActions = (Vector) properties.put(FOCUS_ACTIONS_KEY, annotation.getTriggerActions().getFocusActions());
				annotation.getTriggerActions().put(TriggerActions.FOCUS, vActions);
			}
		}
		
		// Any action change re-resolves the parent page from the P entry of the annotation
		// dictionary, then runs updateActions.
		if (properties.containsKey(ACTIONS_KEY) || properties.containsKey(MOUSE_DOWN_ACTIONS_KEY) || properties.containsKey(MOUSE_ENTER_ACTIONS_KEY) || 
				properties.containsKey(MOUSE_EXIT_ACTIONS_KEY) || properties.containsKey(BLUR_ACTIONS_KEY) || properties.containsKey(FOCUS_ACTIONS_KEY)){
			
			// The outer try covers reading the dictionary and setting the parent page; its
			// failures are also only printed in debug mode, and updateActions still runs.
			try {
				PDFDictionary parentDict = null;
				PDFDictionary parentValue = (PDFDictionary) annotation.getDictionary().getValue("P");
				// A failed resolution is only printed in debug mode and leaves the parent null,
				// which setParentPage then receives.
				try {
					if (parentValue != null) {
						parentDict = ParentPageResolver.resolve((PDFDictionary) annotation.getDictionary().getValue("P"));
					}
				} catch (Exception ex) {
					if (Debug.isEnabled()) {
						ex.printStackTrace();
					}
				}
				annotation.setParentPage(parentDict);
			} catch (Exception ex) {
				if (Debug.isEnabled()) {
					ex.printStackTrace();
				}
			}
			
			annotation.updateActions();
		}
		
		if (properties.containsKey(CAPTION_KEY) && annotation instanceof WidgetAnnotation) {
			((WidgetAnnotation) annotation).setCaption(PropertyValues.asString(properties.put(CAPTION_KEY, ((WidgetAnnotation) annotation).getCaption())));
			changed = true;
		}
		
		if (properties.containsKey(ALTERNATE_CAPTION_KEY) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation)
					.setAlternateCaption(PropertyValues.asString(properties.put(ALTERNATE_CAPTION_KEY, ((ButtonAnnotation) annotation).getAlternateCaption())));
			changed = true;
		}
		
		if (properties.containsKey(ROLLOVER_CAPTION_KEY) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation)
					.setRolloverCaption(PropertyValues.asString(properties.put(ROLLOVER_CAPTION_KEY, ((ButtonAnnotation) annotation).getRolloverCaption())));
			changed = true;
		}
		
		// The value swapped back is the checkbox's on value: it is read with getOnValue and
		// written with setExportValue.
		if (properties.containsKey(EXPORT_VALUE_KEY) && annotation instanceof CheckboxAnnotation) {
			((CheckboxAnnotation) annotation)
					.setExportValue(PropertyValues.asString(properties.put(EXPORT_VALUE_KEY, ((CheckboxAnnotation) annotation).getOnValue())));
		}
		
		// Widget highlight mode is an integer, unlike the string mode used for highlight
		// annotations above.
		if (properties.containsKey(HIGHLIGHT_KEY) && annotation instanceof WidgetAnnotation) {
			((WidgetAnnotation) annotation)
					.setHighlightMode(PropertyValues.asInt(properties.put(HIGHLIGHT_KEY, ((WidgetAnnotation) annotation).getHighlightMode())));
			changed = true;
		}
		
		if (properties.containsKey(BUTTON_LAYOUT_KEY) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation)
					.setButtonLayout(PropertyValues.asInt(properties.put(BUTTON_LAYOUT_KEY, ((ButtonAnnotation) annotation).getButtonLayout())));
			changed = true;
		}
		
		if (properties.containsKey(IMAGE_KEY) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation)
					.setImage((PDFImage) properties.put(IMAGE_KEY, ((ButtonAnnotation) annotation).getImage()));
			changed = true;
		}
		
		if (properties.containsKey(ROLLOVER_IMAGE_KEY) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation)
					.setRolloverImage((PDFImage) properties.put(ROLLOVER_IMAGE_KEY, ((ButtonAnnotation) annotation).getRolloverImage()));
			changed = true;
		}
		
		if (properties.containsKey(ALTERNATE_IMAGE_KEY) && annotation instanceof ButtonAnnotation) {
			((ButtonAnnotation) annotation)
					.setAlternateImage((PDFImage) properties.put(ALTERNATE_IMAGE_KEY, ((ButtonAnnotation) annotation).getAlternateImage()));
			changed = true;
		}
		
		// Border Shape
		if (properties.containsKey(BORDER_SHAPE_KEY) && annotation instanceof BorderShapeAnnotation) {
			((BorderShapeAnnotation) annotation).setBorderShape(PropertyValues.asInt(
					properties.put(BORDER_SHAPE_KEY, ((BorderShapeAnnotation) annotation).getBorderShape())));
			changed = true;
		}
				
		// Rotation
		if (properties.containsKey(ROTATION_KEY) && annotation instanceof RotatableAnnotation) {
			int r = (Integer) properties.put(ROTATION_KEY, ((RotatableAnnotation) annotation).getRotation());
			((RotatableAnnotation) annotation).setRotation(r);
		}
		if (properties.containsKey(ROTATION_KEY) && annotation instanceof RotationAnnotation) {
			int r = (Integer) properties.put(ROTATION_KEY, annotation.getRotation());
			annotation.setRotation(r);
		}
		
		// Layer Visibility
		if (properties.containsKey(LAYER_VISIBILITY_KEY)) {
			// When this annotation replaces text, the layer goes to any linked annotation, not
			// only to reply annotations.
			LayerVisibility layer = (LayerVisibility) properties.put(LAYER_VISIBILITY_KEY, annotation.getLayer());
			annotation.setLayer(layer);
			if (annotation.isReplaceText() && annotation.getIRTAnnotation() != null) {
				annotation.getIRTAnnotation().setLayer(layer);
			}
		}

		// Raises the document's JavaScript flag once the annotation carries JavaScript; this code
		// does not lower it again.
		if (!viewer.getDocument().containsJavaScript() && annotation.hasJavaScript()) {
			((ViewerDocument) viewer.getDocument()).setContainsJavaScript(true);
		}
		
		// Updates the annotation's own view and bounds first, then notifies the viewer that the
		// annotation on this page changed.
		if (refreshView) {
			JComponent component = annotation.getComponent();
			if (component instanceof AnnotationView) {
				((AnnotationView) component).annotUpdated();
				((AnnotationView) component).updateBounds();
			}
			viewer.documentChanged(new DocumentEvent(null, 12, pageIndex, annotation));
		}
	}

	/**
	 * Revalidates the annotation and, when it replaces text, its linked reply, since several
	 * branches above also changed that reply.
	 */
	protected void revalidateAnnotation() {
		annotation.revalidate();

		if (annotation.isReplaceText() && annotation.getIRTAnnotation() instanceof ReplyAnnotation) {
			annotation.getIRTAnnotation().revalidate();
		}
	}

	/**
	 * Returns the live map, which after an apply holds the values the next apply would restore.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}
	
	/**
	 * Maps a trigger name to its per-trigger key; any other name, including null, gives the
	 * general actions key. Because equals is called on the constants, a null argument does not
	 * throw.
	 */
	public static String getActionKey(String action){
		String sRetValue = ACTIONS_KEY;
		if (TriggerActions.MOUSE_DOWN.equals(action)){
			sRetValue = MOUSE_DOWN_ACTIONS_KEY;
		} else if (TriggerActions.MOUSE_ENTERED.equals(action)){
			sRetValue = MOUSE_ENTER_ACTIONS_KEY;
		} else if (TriggerActions.MOUSE_EXITED.equals(action)){
			sRetValue = MOUSE_EXIT_ACTIONS_KEY;
		} else if (TriggerActions.BLUR.equals(action)){
			sRetValue = BLUR_ACTIONS_KEY;
		} else if (TriggerActions.FOCUS.equals(action)){
			sRetValue = FOCUS_ACTIONS_KEY;
		}
		return sRetValue;
	}
}
