/*
 * Keeps one host handler per editor component in a process-wide map; hosts register a handler, and
 * editors look it up when they need it.
 */
package com.solvalio.pdf.util;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JDialog;

/**
 * Handlers that a host registers for its editors, to take part in what they do.
 */
public class EditorHandlers {
	/**
	 * Weak keys let an entry go once nothing else holds its editor component.
	 */
	private static final Map<Component, Handler> handlers = new WeakHashMap<Component, Handler>();

	public interface Handler {

		/**
		 * Adjusts a dialog of the editor before it is shown.
		 */
		void prepareDialog(Component editor, JDialog dialog);

		/**
		 * Whether the editor may save a document now.
		 */
		boolean canSave(Component editor);
	}

	/**
	 * Registers the handler of an editor; null removes it.
	 */
	public static synchronized void register(Component editor, Handler handler) {
		// Both methods lock the class, because WeakHashMap is not thread-safe.
		if (handler == null) {
			handlers.remove(editor);
		} else {
			handlers.put(editor, handler);
		}
	}

	/**
	 * The handler of the editor, or null when none is registered.
	 */
	public static synchronized Handler getHandler(Component editor) {
		return handlers.get(editor);
	}
}
