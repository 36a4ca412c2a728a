package com.solvalio.pdfOptimizer.support;

import com.solvalio.debug.Debug;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.Messages;
import com.solvalio.pdf.util.StringUtil;
import com.solvalio.pdfOptimizer.OptSettings;
import com.solvalio.pdfOptimizer.OptimizeResult;
import com.solvalio.pdfOptimizer.OptimizeResults;
import com.solvalio.pdfOptimizer.PDFOptimizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class OptimizeUtils {

	/**
	 * Writes to a temp file in the same directory, then replaces the original with it. If
	 * optimizing fails, the original file is kept.
	 */
	public static OptimizeResults optimizeFile(PDFOptimizer optimizer, File file, OptSettings settings)
			throws PDFException, IOException {
		RandomAccessFile raf = null;
		FileOutputStream fos = null;
		File temp = null;
		OptimizeResults results = null;
		try {
			// obtain write access
			if (file.exists())
				raf = new RandomAccessFile(file, "rw");

			if (raf != null)
				raf.close();
			raf = null;

			// create the temp file
			temp = File.createTempFile("pdf", null, file.getParentFile());
			temp.deleteOnExit();
			fos = new FileOutputStream(temp);

			// run optimizer
			long start = System.currentTimeMillis();
			results = optimizer.optimize(settings, fos);
			if (Debug.isEnabled())
				System.out.println("Time to optimize " + file.getName() + ": "
						+ (System.currentTimeMillis() - start) + "ms");
			fos.flush();
			fos.close();
			// The original must be deleted first, because renameTo over an existing file is not
			// allowed on every platform.
			if (file.exists() && !file.delete()) {
				throw new PDFException("Error deleting original file.");
			}
			if (!temp.renameTo(file)) {
				// The original is gone, so the temp file the message names is not deleted here.
				File kept = temp;
				temp = null;
				throw new PDFException("Error renaming temp file at " + kept.getAbsolutePath());
			}

		} finally {
			if (fos != null) {
				fos.flush();
				fos.close();
			}

			// After a successful rename the temp file no longer exists. It is only deleted here
			// when a step before the rename failed.
			if (temp != null && temp.exists()) {
				temp.delete();
			}
		}
		return results;
	}

	/**
	 * Ranks a progress message by the operation it names, from 100 for writing the document down
	 * to 5 for clearing signatures. Unknown text gets 0. The message is compared against the
	 * current bundle's localized strings, so it must be in the same language.
	 */
	public static int priorityOf(String s) {

		if (StringUtil.matches(s, Messages.bundle.getString("WritingDocument"))) {
			return 100;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingUnusedResources"))) {
			return 95;
		} else if (StringUtil.matches(s, Messages.bundle.getString("Images"))) {
			return 80;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingXMPMetadata"))) {
			return 75;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingThumbnails"))) {
			return 70;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingJSActions"))) {
			return 65;
		} else if (StringUtil.matches(s, Messages.bundle.getString("FlatteningFormFields"))
				|| StringUtil.matches(s, Messages.bundle.getString("RemovingFormFields"))) {
			return 60;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingAttachments"))) {
			return 55;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingDocumentInfo"))) {
			return 50;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingBookmarks"))) {
			return 45;
		} else if (StringUtil.matches(s, Messages.bundle.getString("FlatteningAnnotations"))
				|| StringUtil.matches(s, Messages.bundle.getString("RemovingAnnotations"))) {
			return 40;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingLinks"))) {
			return 35;
		} else if (StringUtil.matches(s, Messages.bundle.getString("RemovingAlternateImages"))) {
			return 30;
		} else if (StringUtil.matches(s, Messages.bundle.getString("MergingDuplicateFonts"))) {
			return 25;
		} else if (StringUtil.matches(s, Messages.bundle.getString("MergingDuplicateImages"))) {
			return 15;
		} else if (StringUtil.matches(s, Messages.bundle.getString("ClearingSignatures"))) {
			return 5;
		} else {
			return 0;
		}
	}

	/**
	 * Writes the optimize result to an XML file.
	 * 
	 * @param path
	 *            - the absolute path of the XML file to be created.
	 * @throws IOException
	 *             Will throw and {@link IOException}, if the file path cannot be opened for writing, for example, if
	 *             the path is invalid.
	 */
	public static void writeResultsXml(OptimizeResults res, String path) throws IOException {
		File outfile = new File(path);
		FileOutputStream fos = new FileOutputStream(outfile);
		try {
			res.writeXml(fos);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Builds the tree that will be used to show the summary of the optimization process
	 * 
	 * @param fname
	 *            - the text of the root node.
	 */
	public static DefaultMutableTreeNode buildResultsTree(OptimizeResults res, String fname) {
		// The root gets one child per top-level result, followed by the original size and the new
		// size as its last two children.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(fname);

		addResultNodes(res.getResults(), root);

		root.add(new DefaultMutableTreeNode(Messages.bundle.getString("OriginalFileSize") + ": " + " "
				+ StringUtil.formatSize(res.getOriginalBytes())));
		root.add(new DefaultMutableTreeNode(Messages.bundle.getString("NewFileSize")
				+ ": " + StringUtil.formatSize(res.getNewBytes())));
		return root;
	}

	/**
	 * Helper method that adds a node for each optimization result to the parent node, recursing into the
	 * results' children.
	 * 
	 * @param resList
	 * @param parentNode
	 */
	private static void addResultNodes(List<OptimizeResult> resList, DefaultMutableTreeNode parentNode) {

		for (OptimizeResult subResult : resList) {
			// Each node is labelled with the count, a space and the description, for example "3
			// Removing thumbnails". Children are added before the node is attached.
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(subResult.getCount() + " "
					+ OptimizeUtils.describeResult(subResult));

			if (subResult.getChildren() != null)
				addResultNodes(subResult.getChildren(), node);

			parentNode.add(node);
		}
	}

	/**
	 * Helper method to return the localized description of the result, or the raw description if it cannot be
	 * localized.
	 * 
	 * @param result
	 */
	public static String describeResult(OptimizeResult result) {
		// A description with no bundle key makes getString throw. The raw description is then
		// shown as it is.
		try {
			return Messages.bundle.getString(result.getDescription());
		} catch (Exception e) {
			return result.getDescription();
		}
	}

}
