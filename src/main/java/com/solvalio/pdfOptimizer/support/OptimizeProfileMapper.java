/*
 * Converts OptSettings to and from a SettingsNode that holds one string entry per boolean
 * optimization flag. toProfile writes an entry with the value "true" only for flags that are on,
 * so a flag that is off leaves no entry at all. fromProfile reads every key back with false as the
 * last argument of getBoolean, and it relies on that for the keys toProfile left out. Each flag
 * must use the same key constant in both methods for a saved profile to give back the same
 * settings.
 */
package com.solvalio.pdfOptimizer.support;

import com.solvalio.pdfOptimizer.OptSettings;
import com.solvalio.settings.SettingsNode;

public class OptimizeProfileMapper {
	public static final String OPTIMIZE_PROFILES = "OptimizeProfiles";
	public static final String PROFILE_NAME = "ProfileName";

	/**
	 * Name given to the node that toProfile creates; fromProfile does not check the name of the
	 * node it is handed.
	 */
	private static final String OPTIMIZATION = "Optimization";

	private static final String MERGE_DUP_IMAGES = "MergeDupImages";
	private static final String MERGE_DUP_FONTS = "MergeDupFonts";
	private static final String DISCARD_ALT_IMAGES = "DiscardAltImages";
	private static final String DISCARD_THUMBS = "DiscardThumbs";
	private static final String DISCARD_JS_ACTIONS = "DiscardJSActions";
	private static final String DISCARD_XMP_DATA = "DiscardXMPData";
	private static final String DISCARD_DOC_INFO = "DiscardDocInfo";
	private static final String DISCARD_BOOKMARKS = "DiscardBookmarks";
	private static final String DISCARD_LINKS = "DiscardLinks";
	private static final String DISCARD_ANNOTS = "DiscardAnnots";
	private static final String DISCARD_FIELDS = "DiscardFields";
	private static final String DISCARD_ATTACHMENTS = "DiscardAttachments";
	/**
	 * Stored under a "Discard" key even though the OptSettings property is clearSignatures, so a
	 * search by property name will not find this key.
	 */
	private static final String DISCARD_SIGNATURES = "DiscardSignatures";
	private static final String DISCARD_UNUSED_RESOURCES = "DiscardUnusedResources";
	private static final String FLATTEN_ANNOTS = "FlattenAnnots";
	private static final String FLATTEN_FIELDS = "FlattenFields";
	private static final String FLATE_UNCOMPRESSED_STREAMS = "FlateUncompressedStreams";
	private static final String LINEARIZE = "Linearize";
	private static final String COMPRESS_OBJECTS_INTO_STREAMS = "CompressObjectsIntoStreams";

	/**
	 * Builds a new node on each call and checks the flags in a fixed order; with every flag off,
	 * the node returned has no entries.
	 */
	public static SettingsNode toProfile(OptSettings os) {
		SettingsNode profile = new SettingsNode(OPTIMIZATION);

		if (os.isDiscardAltImages())
			profile.setValue(DISCARD_ALT_IMAGES, "true");
		if (os.isDiscardAnnotations())
			profile.setValue(DISCARD_ANNOTS, "true");
		if (os.isDiscardBookmarks())
			profile.setValue(DISCARD_BOOKMARKS, "true");
		if (os.isDiscardDocumentInfo())
			profile.setValue(DISCARD_DOC_INFO, "true");
		if (os.isDiscardFileAttachments())
			profile.setValue(DISCARD_ATTACHMENTS, "true");
		if (os.isDiscardFormFields())
			profile.setValue(DISCARD_FIELDS, "true");
		if (os.isDiscardJSActions())
			profile.setValue(DISCARD_JS_ACTIONS, "true");
		if (os.isDiscardLinks())
			profile.setValue(DISCARD_LINKS, "true");
		if (os.isDiscardPageThumbnails())
			profile.setValue(DISCARD_THUMBS, "true");
		if (os.isDiscardXMPData())
			profile.setValue(DISCARD_XMP_DATA, "true");
		if (os.isFlateUncompressedStreams())
			profile.setValue(FLATE_UNCOMPRESSED_STREAMS, "true");
		if (os.isFlattenAnnotations())
			profile.setValue(FLATTEN_ANNOTS, "true");
		if (os.isFlattenFormFields())
			profile.setValue(FLATTEN_FIELDS, "true");
		if (os.isMergeDuplicateFonts())
			profile.setValue(MERGE_DUP_FONTS, "true");
		if (os.isMergeDuplicateImages())
			profile.setValue(MERGE_DUP_IMAGES, "true");
		// Pairs isClearSignatures with the DISCARD_SIGNATURES key, the same pairing fromProfile
		// reads back.
		if (os.isClearSignatures())
			profile.setValue(DISCARD_SIGNATURES, "true");
		if (os.isDiscardUnusedResources())
			profile.setValue(DISCARD_UNUSED_RESOURCES, "true");
		if (os.isLinearize())
			profile.setValue(LINEARIZE, "true");
		if (os.isCompressObjectsIntoStreams())
			profile.setValue(COMPRESS_OBJECTS_INTO_STREAMS, "true");
		return profile;
	}

	/**
	 * Starts from a new OptSettings and sets all nineteen flags from the node, so no earlier value
	 * survives; a node written by toProfile with only LINEARIZE set gives back linearize on and
	 * the other eighteen flags off.
	 */
	public static OptSettings fromProfile(SettingsNode p) {
		OptSettings os = new OptSettings();
		os.setDiscardAltImages(p.getBoolean(DISCARD_ALT_IMAGES, "true", "false", false));
		os.setDiscardAnnotations(p.getBoolean(DISCARD_ANNOTS, "true", "false", false));
		os.setDiscardBookmarks(p.getBoolean(DISCARD_BOOKMARKS, "true", "false", false));
		os.setDiscardDocumentInfo(p.getBoolean(DISCARD_DOC_INFO, "true", "false", false));
		os.setDiscardFileAttachments(p.getBoolean(DISCARD_ATTACHMENTS, "true", "false", false));
		os.setDiscardFormFields(p.getBoolean(DISCARD_FIELDS, "true", "false", false));
		os.setDiscardJSActions(p.getBoolean(DISCARD_JS_ACTIONS, "true", "false", false));
		os.setDiscardLinks(p.getBoolean(DISCARD_LINKS, "true", "false", false));
		os.setDiscardPageThumbnails(p.getBoolean(DISCARD_THUMBS, "true", "false", false));
		os.setDiscardXMPData(p.getBoolean(DISCARD_XMP_DATA, "true", "false", false));
		os.setDiscardUnusedResources(p.getBoolean(DISCARD_UNUSED_RESOURCES, "true", "false", false));
		// Reads the DISCARD_SIGNATURES key into clearSignatures, which mirrors the write in
		// toProfile.
		os.setClearSignatures(p.getBoolean(DISCARD_SIGNATURES, "true", "false", false));
		os.setFlateUncompressedStreams(p.getBoolean(FLATE_UNCOMPRESSED_STREAMS, "true", "false", false));
		os.setFlattenAnnotations(p.getBoolean(FLATTEN_ANNOTS, "true", "false", false));
		os.setFlattenFormFields(p.getBoolean(FLATTEN_FIELDS, "true", "false", false));
		os.setMergeDuplicateFonts(p.getBoolean(MERGE_DUP_FONTS, "true", "false", false));
		os.setMergeDuplicateImages(p.getBoolean(MERGE_DUP_IMAGES, "true", "false", false));
		os.setLinearize(p.getBoolean(LINEARIZE, "true", "false", false));
		os.setCompressObjectsIntoStreams(p.getBoolean(COMPRESS_OBJECTS_INTO_STREAMS, "true", "false", false));
		return os;

	}

}
