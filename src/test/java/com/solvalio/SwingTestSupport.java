/*
 * Base class for UI tests. It builds small PDFs in a per-test temporary directory, opens them and
 * shows them in an editor window. It also offers helpers to run code on the event thread, poll for
 * conditions, find components and sample painted colours. Windows are disposed after every test,
 * so the next test does not find them.
 */
package com.solvalio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solvalio.pdf.source.FilePDFSource;
import com.solvalio.pdfEditor.PDFEditorBean;
import com.solvalio.pdfProcess.PDFDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test PDFs, an editor in a window, and running on the event thread.
 */
public abstract class SwingTestSupport {
	/** Centre of the black square of a test page, in pixels from the top left at scale 1. */
	public static final int SQUARE_Y = 217;

	/**
	 * JUnit creates a new directory for each test and deletes it afterwards.
	 */
	@TempDir
	public File tempDir;

	@AfterEach
	public void disposeWindows() throws Exception {
		// Disposed on the event thread, as Swing requires for work on components.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
	}

	/**
	 * A letter-size PDF whose pages say "word page n" and have a black square at squareX..+150
	 * (points from the left), each with a bookmark; the first page has a note when note is true.
	 */
	public File createPdf(String name, String word, int pages, int squareX, boolean note) throws Exception {
		File file = new File(tempDir, name);
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage(PDRectangle.LETTER);
				doc.addPage(page);
				try (PDPageContentStream out = new PDPageContentStream(doc, page)) {
					// The square spans 500 to 650 points up from the bottom. On a page 792 points
					// high its centre, 575, lies 217 from the top, which is SQUARE_Y.
					out.addRect(squareX, 500, 150, 150);
					out.fill();
					out.beginText();
					out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
					// The text baseline is 72 points from the left edge and 300 from the bottom.
					out.newLineAtOffset(72, 300);
					out.showText(word + " page " + (i + 1));
					out.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle(word + " " + (i + 1));
				// One bookmark per page, titled with the word and the page number, such as "A 1";
				// no destination is set.
				outline.addLast(item);
				if (note && i == 0) {
					PDAnnotationText text = new PDAnnotationText();
					// A 20 x 20 point note whose lower left corner is at (400, 700).
					text.setRectangle(new PDRectangle(400, 700, 20, 20));
					text.setContents("Note on " + word);
					page.getAnnotations().add(text);
				}
			}
			doc.save(file);
		}
		return file;
	}

	public static PDFDocument open(File file) throws Exception {
		return new PDFDocument(new FilePDFSource(file));
	}

	/**
	 * An editor showing the document in a window.
	 */
	public static PDFEditorBean showEditor(PDFDocument doc) throws Exception {
		// Built and shown on the event thread; returns once the frame is visible.
		return onEdt(() -> {
			JFrame frame = new JFrame();
			PDFEditorBean editor = new PDFEditorBean();
			editor.setDocument(doc);
			frame.setContentPane(editor);
			frame.setSize(900, 700);
			frame.setVisible(true);
			return editor;
		});
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> failure = new AtomicReference<Exception>();
		// invokeAndWait would wrap the task's exception; catching it here lets it be rethrown
		// unchanged on the calling thread. invokeAndWait must not be called from the event thread
		// itself.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	/**
	 * Waits until the condition, which runs on the test thread, holds.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for at most 20 seconds, then fails the test with the description.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/**
	 * The first showing component of the type in any window, or null.
	 */
	public static <T extends Component> T find(Class<T> type) throws Exception {
		return onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing windows count, so hidden windows left over are skipped.
				T found = w.isShowing() ? find(w, type) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
	}

	public static <T extends Component> T find(Component c, Class<T> type) {
		// The cast passes null through when nothing matches.
		return type.cast(find(c, type::isInstance));
	}

	/**
	 * The first button in the component with this text, or null.
	 */
	public static JButton findButton(Component c, String text) {
		// Matches the button text exactly, case included.
		return (JButton) find(c, b -> b instanceof JButton && text.equals(((JButton) b).getText()));
	}

	private static Component find(Component c, Predicate<Component> wanted) {
		// Depth first: the component itself, then its children in order.
		if (wanted.test(c)) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The colour a component shows at (x, y) of its centred content of width x height pixels.
	 */
	public static Color colorAt(Component view, int contentWidth, int contentHeight, int x, int y) throws Exception {
		return onEdt(() -> {
			// Paints the whole component into an image off screen, so the result does not depend
			// on what the display shows.
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			view.paint(image.createGraphics());
			// The content is centred. In a view 800 wide with content 612 wide, the content starts
			// at (800 - 612) / 2 = 94, so x = 10 reads pixel 104.
			return new Color(image.getRGB((view.getWidth() - contentWidth) / 2 + x,
					(view.getHeight() - contentHeight) / 2 + y));
		});
	}
}
