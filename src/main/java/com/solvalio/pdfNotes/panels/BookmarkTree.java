/*
 * Builds a Swing tree from a PDF outline, with one node per bookmark labelled by its title. Each
 * setOutline call builds a fresh model and replaces the whole old one.
 */
package com.solvalio.pdfNotes.panels;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

/**
 * The bookmarks of a document, by their titles.
 */
public class BookmarkTree extends JTree {

	public BookmarkTree() {
		super(new DefaultMutableTreeNode());
		// The root is an unnamed holder, so top-level bookmarks appear as roots, with handles to
		// expand them.
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	/**
	 * Shows the bookmarks of this outline; null shows none.
	 */
	public void setOutline(PDDocumentOutline outline) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		if (outline != null) {
			addItems(root, outline);
		}
		// A new model replaces the old one rather than editing it, so the previous tree's
		// expansion state is not kept.
		setModel(new DefaultTreeModel(root));
	}

	/**
	 * Walks depth first in outline order; each item is itself a node, and its children become the
	 * tree node's children.
	 */
	private void addItems(DefaultMutableTreeNode parent, PDOutlineNode outline) {
		for (PDOutlineItem item : outline.children()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(item.getTitle());
			parent.add(node);
			addItems(node, item);
		}
	}
}
