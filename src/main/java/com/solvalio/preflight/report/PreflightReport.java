/*
 * Collects preflight result records for one document, merging duplicates. It presents them three
 * ways: as a text listing grouped by header, as annotations on the document's pages, or as
 * rendered report pages added to the document or written to a new one. Records are grouped by page
 * once, with a per-detail cap and a summary line; that cached grouping is shared by the annotation
 * and page-rendering paths. Rendering threads a PageCursor through the drawing methods and starts
 * new pages as the vertical position nears the bottom margin. setPreflightInfo must be called
 * before any report page is built.
 */
package com.solvalio.preflight.report;

import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.Annotation;
import com.solvalio.pdf.annotations.Square;
import com.solvalio.pdf.annotations.Text;
import com.solvalio.pdf.dom.IPDFDocument;
import com.solvalio.pdf.util.PropertyValues;
import com.solvalio.pdfPreflight.DocumentFactory;
import com.solvalio.pdfPreflight.ProgressListener;
import com.solvalio.pdfPreflight.profiles.ConversionProfile;
import com.solvalio.pdfPreflight.profiles.PDFA_Profile;
import com.solvalio.pdfPreflight.profiles.Profile;
import com.solvalio.pdfPreflight.profiles.ProfileUtil;
import com.solvalio.pdfPreflight.results.PreflightInfo;
import com.solvalio.pdfPreflight.results.PreflightResults;
import com.solvalio.pdfPreflight.results.ResultRecord;
import com.solvalio.pdfPreflight.results.impl.BasicPreflightInfo;
import com.solvalio.pdfPreflight.results.impl.BasicResultRecord;
import com.solvalio.pdfProcess.PDFDocument;
import com.solvalio.pdfProcess.PDFPage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class PreflightReport implements PreflightResults {
	private PDFDocument document;

	/**
	 * Records in the order they were first added; a duplicate only bumps the count of the stored
	 * record and is not appended.
	 */
	Vector<ResultRecord> results;

	private BasicPreflightInfo preflightInfo;
	private Profile profile;
	private ProgressListener listener;
	/**
	 * Cache filled by groupResultsByPage on first use. Key 0 holds document-level results; other
	 * keys are one-based page numbers.
	 */
	private Hashtable<Integer, Vector<ResultRecord>> pageResults = null;
	
	/**
	 * For each page and distinct detail text, at most this many records are listed; the rest are
	 * counted in one summary record.
	 */
	private final static int MAX_RECORDS_PER_DETAIL = 20;
	private boolean forceSuccess = false;

	private final static int MARGIN = 36;

	private final static Font BODY_FONT = new Font("Helvetica", Font.PLAIN, 10); //$NON-NLS-1$
	private final static Font BOLD_FONT = new Font("Helvetica", Font.BOLD, 10); //$NON-NLS-1$
	private final static Font HEADING_FONT = new Font("Helvetica", Font.PLAIN, 14); //$NON-NLS-1$
	private final static Font TITLE_FONT = new Font("Helvetica", Font.PLAIN, 18); //$NON-NLS-1$

	/**
	 * Offset of the next overflow page after pageToInsert. It is reset to 1 at the start of each
	 * report build and, being static, is shared by all instances.
	 */
	private static int extraPageCount = 1; // used for offsetting page report

	/**
	 * Maps a record to the equal record already stored, so duplicate detection depends on
	 * ResultRecord's equals and hashCode.
	 */
	private Map<ResultRecord, ResultRecord> recordIndex = new HashMap<ResultRecord, ResultRecord>();

	private static final double UNIT_SCALE = 1.0;

	public PreflightReport(PDFDocument document, Profile profile, ProgressListener listener) {
		this.document = document;
		this.profile = profile;
		this.results = new Vector<ResultRecord>();
		this.listener = listener;
	}

	public void addRecord(ResultRecord record) {
		// A record equal to one already present increments the stored record's count instead of
		// being added, and the listener hears only about new records. The stored record must be a
		// BasicResultRecord for the cast to succeed.
		ResultRecord found = recordIndex.get(record);
		if (found != null) {
			((BasicResultRecord)found).incrementCount();
			return;
		}
		
		recordIndex.put(record, record);
		results.add(record);
		if (listener != null) {
			listener.resultAdded(record);
		}
	}
	
	public void addMessage(String header, String message, int pageNum) {
		addRecord(new BasicResultRecord(header,
				message, pageNum));
	}
	
	public void addMessageWithBounds(String header, String message, int pageNum, Rectangle2D bounds) {
		addRecord(new BasicResultRecord(header,
				message, pageNum, bounds));
	}

	@Override
	public List<ResultRecord> getResults() {
		return results;
	}

	@Override
	public void echoResults() {
		echoResults(System.out);
	}

	@Override
	public void echoResults(PrintStream ps) {
		Hashtable<String, Vector<ResultRecord>> docResults = new Hashtable<String, Vector<ResultRecord>>();
		Hashtable<String, Vector<ResultRecord>> pageResults = new Hashtable<String, Vector<ResultRecord>>();

		for (int idx = 0; idx < results.size(); idx++) {
			ResultRecord rr = results.get(idx);

			// Only page number -1 counts as document-level here, whereas groupResultsByPage folds
			// every number of zero or below into key 0.
			if (rr.getPageNumber() != -1) {
				indexByHeader(rr, pageResults);
			} else {
				indexByHeader(rr, docResults);
			}
		}

		// Document-level groups print before page groups; within each, headers come in Hashtable
		// enumeration order, not sorted.
		printGroups(docResults, ps);
		printGroups(pageResults, ps);
	}

	private void indexByHeader(ResultRecord rr, Hashtable<String, Vector<ResultRecord>> group) {
		Vector<ResultRecord> set = group.get(rr.getHeader());

		if (set == null) {
			set = new Vector<ResultRecord>();
			group.put(rr.getHeader(), set);
		}

		set.add(rr);
	}

	private void printGroups(Hashtable<String, Vector<ResultRecord>> resultSet, PrintStream ps) {
		Enumeration<String> iter = resultSet.keys();
		while (iter.hasMoreElements()) {
			String key = iter.nextElement();
			ps.println(key);
			Vector<ResultRecord> subResult = resultSet.get(key);
			for (int ridx = 0; ridx < subResult.size(); ridx++) {
				ps.print("\t"); //$NON-NLS-1$
				ps.println(subResult.get(ridx));
			}
		}
	}

	@Override
	public PreflightInfo getPFInfo() {
		return preflightInfo;
	}

	public void setPreflightInfo(BasicPreflightInfo preflightInfo) {
		this.preflightInfo = preflightInfo;
	}

	@Override
	public DocumentInfo getDocumentInfo() {
		return (document.getDocumentInfo());
	}

	@Override
	public void addResultAnnotations() throws PDFException {
		// Nothing is added when there are no results or the document has no pages.
		if (results.size() > 0 && document.getPageCount() > 0) {
			Map<Integer, Vector<Annotation>> newAnnotMap = buildAnnotationMap();

			document.addAnnotations(newAnnotMap);
		}
	}

	private Map<Integer, Vector<Annotation>> buildAnnotationMap() {
		Hashtable<Integer, Vector<ResultRecord>> idxResults = groupResultsByPage();

		Map<Integer, Vector<Annotation>> newAnnotMap = new Hashtable<Integer, Vector<Annotation>>();

		Set<Integer> keys = idxResults.keySet();

		for (Integer key : keys) {
			// Keys are one-based page numbers and the annotation map is zero-based, so key 5 goes
			// to page 4. Key 0 (document results) also lands on page 0, which is why a second
			// batch for the same page is appended to the existing vector.
			int pageNum = key.intValue() - 1;
			if (key.intValue() == 0)
				pageNum = 0;

			Vector<Annotation> newAnnots = createAnnotations(document, idxResults.get(key), pageNum);
			Vector<Annotation> prevAnnots = newAnnotMap.get(pageNum);

			if (prevAnnots != null) {
				prevAnnots.addAll(newAnnots);
			} else {
				newAnnotMap.put(pageNum, newAnnots);
			}
		}
		return newAnnotMap;
	}

	public IPDFDocument getDocument() {
		return document;
	}

	public void setDocument(PDFDocument document) {
		this.document = document;
	}

	@Override
	public void appendPreflightReport(int w, int h) throws PDFException, IOException {
		buildReportPage(document, w, h, -1);
	}

	public void appendReportPage(int w, int h, int pageToInsert) throws PDFException, IOException {
		buildReportPage(document, w, h, pageToInsert);
	}

	@Override
	public void savePreflightReport(OutputStream outputStream, int width, int h) throws IOException, PDFException {
		PDFDocument reportDoc = DocumentFactory.createDocument();
		buildReportPage(reportDoc, width, h, -1);
		reportDoc.saveDocument(outputStream);
	}

	@Override
	public void savePreflightReport(String fileOutput, int width, int h) throws IOException, PDFException {
		PDFDocument reportDoc = DocumentFactory.createDocument();
		buildReportPage(reportDoc, width, h, -1);
		reportDoc.saveDocument(fileOutput);
	}

	private class PageCursor {
		int cursorY;
		Graphics2D g2d;
		PDFDocument doc;
	}

	private PDFDocument buildReportPage(PDFDocument doc, int w, int h, int pageToInsert) throws PDFException, IOException {
		PDFPage page = doc.insertNewPage(w, h, pageToInsert);

		// Reset so that overflow pages for this build are inserted right after pageToInsert: with
		// pageToInsert 3, continuations go to 4, then 5, and so on.
		extraPageCount = 1;

		Graphics2D g2d = page.createGraphics();

		int nextStartingPos = drawHeader(g2d, w);
		// first page
		PageCursor cursorHolder = new PageCursor();
		cursorHolder.g2d = g2d;
		cursorHolder.doc = doc;
		cursorHolder.cursorY = nextStartingPos;
		// go through the results, page by page
		Hashtable<Integer, Vector<ResultRecord>> pageResults = groupResultsByPage();
		if (pageResults != null && !pageResults.isEmpty()) {
			List<Integer> keys = new ArrayList<Integer>(pageResults.keySet());
			// Sorted so document results (key 0) come first, then pages in ascending order.
			Collections.sort(keys);
			for (Iterator<Integer> keyIter = keys.iterator(); keyIter.hasNext();) {
				Integer nextKey = keyIter.next();
				cursorHolder = drawPageResults(cursorHolder, pageResults.get(nextKey), nextKey.intValue(), w, h, pageToInsert);

				// A null cursor ends the report early; the pages drawn so far stay in doc.
				if (cursorHolder == null) {
					break;
				}
			}
		} else {
			g2d.setFont(BOLD_FONT);
			g2d.drawString("No problems found", MARGIN, nextStartingPos); //$NON-NLS-1$
		}

		return (doc);
	}

	private PageCursor drawPageResults(PageCursor cursor, Vector<ResultRecord> pageResults, int pageNumber, int w, int h, int pageToInsert) throws PDFException {
		// Vertical gap before this page's heading. It drops to 0 when the section starts on a
		// fresh page, whose cursor already sits below the top margin.
		int heightCount = 10;

		cursor.g2d.setFont(BOLD_FONT);
		// Starts a new page if two bold line heights no longer fit above the bottom margin, so the
		// heading and a first line fit together. The new page gets no header, so the font stays
		// bold for the page heading.
		if (cursor.cursorY + 2 * cursor.g2d.getFontMetrics().getHeight()>= h - MARGIN ) {
			cursor = startNewPage(cursor, null, pageNumber, w, h, pageToInsert);

			if (cursor == null) {
				return null;
			}
			heightCount = 0;
		}

		String pageHeader = ""; //$NON-NLS-1$
		if (pageNumber == 0) {
			pageHeader = "Document Results"; //$NON-NLS-1$
		} else {
			pageHeader = "Page " + pageNumber + " Results"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Detail lines are indented past the left margin by the width of four spaces in the bold
		// font.
		int indent = MARGIN + (int) cursor.g2d.getFontMetrics().getStringBounds("    ", cursor.g2d).getWidth(); //$NON-NLS-1$
		boolean anyFound = false;

		for (int records = 0; records < pageResults.size(); records++) {
			String currentDetail = pageResults.get(records).getDetail();
			// mark each problem by whether conversion can fix it
			if (ProfileUtil.supportsFixing(profile)) {
				ResultRecord pr = pageResults.get(records);
				if (profile instanceof ConversionProfile && pr.isFixable() && pr.willFix()) {
					currentDetail = null;
				} else if (pr.isFixable() && ! pr.willFix()) {
					currentDetail = "(!X) " + currentDetail; //$NON-NLS-1$
				} else if (pr.isFixable() && pr.willFix()) {
					currentDetail = "(!) " + currentDetail; //$NON-NLS-1$
				} else {
					currentDetail = "(X) " + currentDetail; //$NON-NLS-1$
				}
			}
			// Skips records with no text, including those dropped above; a page whose records are
			// all skipped gets no heading.
			if (PropertyValues.isNullOrEmpty(currentDetail)) {
				continue;
			}

			// show the page heading if it's the first valid one
			if (anyFound == false) {
				// The heading is drawn in bold once, before the first shown record, and then the
				// font switches to body for the details.
				cursor.cursorY += heightCount;
				cursor.g2d.drawString(pageHeader, MARGIN, cursor.cursorY);
				cursor.cursorY += cursor.g2d.getFontMetrics().getHeight();
				cursor.g2d.setFont(BODY_FONT);
			}

			anyFound = true;

			// Each record checks for room for one more line before the bottom margin; a
			// continuation page repeats the heading with (contd.).
			if (cursor.cursorY + cursor.g2d.getFontMetrics().getHeight() >= h - MARGIN) {
				cursor = startNewPage(cursor, pageHeader + "  (contd.)", pageNumber, w, h, pageToInsert); //$NON-NLS-1$

				if (cursor == null) {
					return null;
				}
			}

			// Wraps greedily against the full width w. Tokens are appended while the line plus
			// indent stays under w, then the line is drawn and the drawn prefix is cut off. The
			// first token is taken unconditionally, so a single word wider than the page is drawn
			// as is.
			while (cursor.g2d.getFontMetrics().getStringBounds(currentDetail, cursor.g2d).getWidth() + indent > w) {
				StringTokenizer stok = new StringTokenizer(currentDetail, " "); //$NON-NLS-1$

				String nextTok = stok.nextToken();
				String accumulated = nextTok;

				while (stok.hasMoreTokens()) {
					nextTok = stok.nextToken();

					if (cursor.g2d.getFontMetrics().getStringBounds(accumulated + " " + nextTok, cursor.g2d).getWidth() + indent < w) { //$NON-NLS-1$
						accumulated = accumulated + " " + nextTok; //$NON-NLS-1$
					} else {
						break;
					}
				}

				cursor.g2d.drawString(accumulated, indent, cursor.cursorY);
				cursor.cursorY += cursor.g2d.getFontMetrics().getHeight();
				// Cuts at the first occurrence of the drawn text, leaving the remainder with its
				// leading space.
				currentDetail = currentDetail.substring(currentDetail.indexOf(accumulated) + accumulated.length());
			}

			cursor.g2d.drawString(currentDetail, indent, cursor.cursorY);
			cursor.cursorY += cursor.g2d.getFontMetrics().getHeight();
		}

		return cursor;
	}

	private PageCursor startNewPage(PageCursor cursor, String pageHeader, int pageNumber, int w, int h, int pageToInsert) throws PDFException {
		// When pageToInsert is -1, the -1 is passed on unchanged. Otherwise the page goes at
		// pageToInsert + extraPageCount, which is then incremented so the next overflow page
		// follows this one.
		cursor.g2d = cursor.doc.insertNewPage(w, h, pageToInsert == -1? -1: pageToInsert + extraPageCount++).createGraphics();
		cursor.g2d.setFont(BOLD_FONT);
		cursor.g2d.setColor(Color.black);
		// The cursor restarts one max-ascent below the top margin; with a null header the font is
		// left bold for the caller's page heading.
		cursor.cursorY = MARGIN + cursor.g2d.getFontMetrics().getMaxAscent();

		if (pageHeader != null) {
			cursor.g2d.drawString(pageHeader, MARGIN, cursor.cursorY);
			cursor.g2d.setFont(BODY_FONT);
			cursor.cursorY += cursor.g2d.getFontMetrics().getHeight();
		}

		return (cursor);
	}

	/**
	 * Draws a centred title, a double rule, two column headings, the document and preflight
	 * metadata rows, and a legend for fix-capable profiles. Returns the y position where results
	 * start, one blank line below the last row.
	 */
	private int drawHeader(Graphics2D g2d, int width) {
		String header = "Preflight Results"; //$NON-NLS-1$

		int currentGraphicsY = MARGIN;

		g2d.setFont(TITLE_FONT);
		g2d.setColor(Color.black);

		// start by centering on title
		Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(header, g2d);

		int topAnchor = currentGraphicsY + (g2d.getFontMetrics().getMaxAscent());
		// Centred: with width 612 and a title 150 wide, x is (612 - 150) / 2 = 231.
		g2d.drawString(header, (width - (int) bounds.getWidth()) / 2, topAnchor);

		// place double line under title
		topAnchor += g2d.getFontMetrics().getMaxDescent() + 2;

		// A 2-point rule, then a default-width rule 3 units lower, both spanning the margins.
		g2d.setStroke(new BasicStroke(2.0f));
		g2d.drawLine(MARGIN, topAnchor, width - MARGIN, topAnchor);
		topAnchor += 3;
		g2d.setStroke(new BasicStroke());
		g2d.drawLine(MARGIN, topAnchor, width - MARGIN, topAnchor);

		currentGraphicsY = topAnchor + 15;
		g2d.setFont(HEADING_FONT);

		// create central sections and titles part
		String docb = "Document Information"; //$NON-NLS-1$
		bounds = g2d.getFontMetrics().getStringBounds(docb, g2d);
		topAnchor = currentGraphicsY + (g2d.getFontMetrics().getMaxAscent());
		// Column headings are centred on the quarter and three-quarter points of the area between
		// margins. For width 612 the usable 540 gives centres at 36 + 135 = 171 and 36 + 405 =
		// 441.
		g2d.drawString(docb, (int) (MARGIN + (width - 2 * MARGIN) / 4 - bounds.getWidth() / 2), topAnchor);

		docb = "Preflight Information"; //$NON-NLS-1$
		bounds = g2d.getFontMetrics().getStringBounds(docb, g2d);
		g2d.drawString(docb, (int) (MARGIN + 3 * (width - 2 * MARGIN) / 4 - bounds.getWidth() / 2), topAnchor);

		currentGraphicsY = topAnchor + 15;
		g2d.setFont(BODY_FONT);

		// Values are offset by the width of the longest label plus spaces so both columns line up.
		// The right column starts at (MARGIN + width) / 2, which is 324 for width 612.
		int widthTab = (int) g2d.getFontMetrics().getStringBounds("Producer:   ", g2d).getWidth(); //$NON-NLS-1$

		// add tab and line entries

		topAnchor = currentGraphicsY + (g2d.getFontMetrics().getMaxAscent());
		g2d.drawString("Title:", MARGIN, topAnchor); //$NON-NLS-1$
		// Falls back to the PDF source name when the document has no title.
		g2d.drawString(PropertyValues.isNullOrEmpty(getDocumentInfo().getTitle())? document.getPDFSource().getName() : getDocumentInfo().getTitle(), MARGIN+widthTab, topAnchor);
		
		g2d.drawString("Profile:", (MARGIN + width)/2, topAnchor); //$NON-NLS-1$
		g2d.drawString(profile.getName(), (MARGIN + width)/2+widthTab, topAnchor);

		topAnchor += g2d.getFontMetrics().getHeight();
		g2d.drawString("Author:", MARGIN, topAnchor); //$NON-NLS-1$
		g2d.drawString(getDocumentInfo().getAuthor(), MARGIN+widthTab, topAnchor);

		g2d.drawString("Version:", (MARGIN + width)/2, topAnchor);	 //$NON-NLS-1$
		// preflightInfo is dereferenced here, so setPreflightInfo must have been called before any
		// report page is built.
		g2d.drawString(preflightInfo.getVersion(), (MARGIN + width)/2+widthTab, topAnchor);
		
		topAnchor += g2d.getFontMetrics().getHeight();
		g2d.drawString("Creator:", MARGIN, topAnchor); //$NON-NLS-1$
		g2d.drawString(getDocumentInfo().getCreator(), MARGIN+widthTab, topAnchor);

		g2d.drawString("Date:", (MARGIN + width)/2, topAnchor);	 //$NON-NLS-1$
		g2d.drawString(DateFormat.getDateTimeInstance().format(preflightInfo.getDateTime()), (MARGIN + width)/2+widthTab, topAnchor);
		
		topAnchor += g2d.getFontMetrics().getHeight();
		g2d.drawString("Producer:", MARGIN, topAnchor); //$NON-NLS-1$
		g2d.drawString(getDocumentInfo().getProducer(), MARGIN+widthTab, topAnchor);
		topAnchor += g2d.getFontMetrics().getHeight();

		if (ProfileUtil.supportsFixing(profile)) {
			topAnchor += g2d.getFontMetrics().getHeight();

			// legend for the markers shown in front of each problem
			g2d.drawString("Legend:", MARGIN, topAnchor); //$NON-NLS-1$
			g2d.drawString("(X) - Can NOT be fixed by " + (profile instanceof PDFA_Profile? ((PDFA_Profile)profile).getPDFAName(): "PDF/A") + " conversion.", MARGIN+widthTab, topAnchor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			topAnchor += g2d.getFontMetrics().getHeight();
			g2d.drawString("(!X) - Could be fixed by " + (profile instanceof PDFA_Profile? ((PDFA_Profile)profile).getPDFAName(): "PDF/A") + " conversion. User chose to be warned in PDF/A settings.", MARGIN+widthTab, topAnchor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			topAnchor += g2d.getFontMetrics().getHeight();
			
			// The (!) entry is left out for conversion profiles because drawPageResults drops
			// records that will be fixed there.
			if (!(profile instanceof ConversionProfile)) {
				g2d.drawString("(!) - Can be fixed by " + (profile instanceof PDFA_Profile? ((PDFA_Profile)profile).getPDFAName(): "PDF/A") + " conversion.", MARGIN+widthTab, topAnchor); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				topAnchor += g2d.getFontMetrics().getHeight();
			}

		}
		
		topAnchor += g2d.getFontMetrics().getHeight();

		return (topAnchor);
	}

	private Hashtable<Integer, Vector<ResultRecord>> groupResultsByPage() {
		if (pageResults == null) {
			// pageNums[i] holds i boxed; negative page numbers are clamped to index 0, the
			// document-level slot.
			Integer[] pageNums = new Integer[document.getPageCount() + 1];
			for (int idx = 0; idx <= document.getPageCount(); idx++) {
				pageNums[idx] = idx; // index 0 holds document-level results
			}

			pageResults = new Hashtable<Integer, Vector<ResultRecord>>();
			Hashtable<Integer, Map<String, Vector<ResultRecord>>> countSet = 
					new Hashtable<Integer, Map<String, Vector<ResultRecord>>>();

			for (ResultRecord rr : results) {
				Integer pageNum = pageNums[Math.max(rr.getPageNumber(), 0)];
				Vector<ResultRecord> pageSet = pageResults.get(pageNum);

				if (pageSet == null) {
					pageSet = new Vector<ResultRecord>();
					pageResults.put(pageNum, pageSet);
				}

				Map<String, Vector<ResultRecord>> countMap = countSet.get(pageNum);
				if (countMap == null) {
					countMap = new HashMap<String, Vector<ResultRecord>>();
					countSet.put(pageNum, countMap);
				}

				Vector<ResultRecord> errorSet = countMap.get(rr.getDetail());
				if (errorSet == null) {
					errorSet = new Vector<ResultRecord>();
					countMap.put(rr.getDetail(), errorSet);
				}

				// Only the first MAX_RECORDS_PER_DETAIL records per page and detail text go into
				// the page list, but every one is counted in errorSet.
				if (errorSet.size() < MAX_RECORDS_PER_DETAIL) {
					pageSet.add(rr);
				}

				errorSet.add(rr);
			}

			Set<Integer> pageKeys = countSet.keySet();
			for (Integer key : pageKeys) {
				Map<String, Vector<ResultRecord>> errorMap = countSet.get(key);
				Set<String> errorKeys = errorMap.keySet();
				for (String errorMsg : errorKeys) {
					Vector<ResultRecord> errorSet = errorMap.get(errorMsg);

					// Each overflowing detail gets a summary record appended after the listed
					// ones. For example, 23 records with the same detail on page 3 show 20, then
					// one record with that detail followed by ' - 3 more not displayed'.
					if (errorSet.size() > MAX_RECORDS_PER_DETAIL) {
						ResultRecord sample = errorSet.get(0);
						String newDetail = sample.getDetail() + " - " + (errorSet.size() - MAX_RECORDS_PER_DETAIL) + " more not displayed"; //$NON-NLS-1$ //$NON-NLS-2$
						BasicResultRecord summary = new BasicResultRecord(sample.getHeader(),
								newDetail, key.intValue(), sample.isFixable());

						pageResults.get(key).add(summary);
					}
				}
			}
		}

		return (pageResults);
	}

	/**
	 * Builds annotations for one page's records. Records with bounds become red squares around
	 * those bounds. The rest become notes stacked in a column: red at the top right for page
	 * records, blue at the top left for document-level ones.
	 */
	private Vector<Annotation> createAnnotations(PDFDocument document, Vector<ResultRecord> pageResults, int page) {
		Vector<Annotation> pageAnnotations = new Vector<Annotation>();

		double offsetX = 0;
		double offsetY = 0;

		for (ResultRecord prr : pageResults) {
			if (prr.getBounds() != null) {
				Square highlightSquare = document.getAnnotationFactory().createSquare(prr.getDetail());
				highlightSquare.setColor(Color.red);
				highlightSquare.setBorderWidth(1);

				Rectangle2D rc = new Rectangle2D.Double();
				rc.setFrame(prr.getBounds());
				// Pads the box by half a unit on every side, so a 100 by 20 area becomes 101 by
				// 21, starting 0.5 lower on each axis.
				rc.setFrame(rc.getX() - .5, rc.getY() - .5, rc.getWidth() + 1, rc.getHeight() + 1);

				highlightSquare.setRectangle(rc);

				pageAnnotations.add(highlightSquare);
			} else {
				Text pp = document.getAnnotationFactory().createText(prr.getDetail(), false, "Note"); //$NON-NLS-1$

				if (prr.getPageNumber() > 0) {
					pp.setColor(Color.red);

					PDFPage pagetoadd = document.getPage(page);

					Rectangle2D annotBounds = pp.getRectangle();

					double pageWidth = pagetoadd.getDisplayWidth();
					// At 90 or 270 degrees the displayed width is the page's height.
					if (pagetoadd.getPageRotation() % 180 != 0) {
						pageWidth = pagetoadd.getDisplayHeight();
					}

					// preflight notes will be stacked vertically on top right
					// corner
					Rectangle2D.Double adjustedAnnotBounds = new Rectangle2D.Double(pageWidth - annotBounds.getWidth(), offsetY, annotBounds.getWidth(), annotBounds.getHeight());
					// Each note sits below the previous one, because its height is added to the
					// running offset.
					offsetY += adjustedAnnotBounds.getHeight();

					// Positions are computed in display coordinates and mapped to page space
					// through the crop box and rotation.
					AffineTransform at = pageTransform(pagetoadd);
					Shape transformedBox = at.createTransformedShape(adjustedAnnotBounds);
					pp.setRectangle(transformedBox.getBounds2D());
				} else {
					pp.setColor(Color.blue);
					// document-specific results will be stacked on the upper
					// left corner
					// but using first page as the bounds
					PDFPage pagetoadd = document.getPage(page);
					Rectangle2D annotBounds = pp.getRectangle();
					Rectangle2D.Double adjustedAnnotBounds = new Rectangle2D.Double(0, offsetX, annotBounds.getWidth(), annotBounds.getHeight());
					// offsetX holds the vertical position of the left column, kept apart from the
					// right column's offsetY.
					offsetX += adjustedAnnotBounds.getHeight();

					AffineTransform at = pageTransform(pagetoadd);
					Shape transformedBox = at.createTransformedShape(adjustedAnnotBounds);
					pp.setRectangle(transformedBox.getBounds2D());
				}

				pageAnnotations.add(pp);
			}
		}

		return (pageAnnotations);
	}

	private static AffineTransform pageTransform(PDFPage thePage) {
		// we know we're restricted as a rotation and translation operation
		Rectangle2D cropBox = thePage.getCropBox();
		Rectangle2D mediaBox = thePage.getMediaBox();

		// before rotation
		AffineTransform at = new AffineTransform(UNIT_SCALE, 0, 0, UNIT_SCALE, cropBox.getX(), (mediaBox.getY() + mediaBox.getHeight()) - (cropBox.getY() + cropBox.getHeight()));

		if (thePage.getPageRotation() != 0) {
			// get rotation angle
			at.rotate(Math.toRadians(-thePage.getPageRotation()));
			// Rotating the crop box's far corner by the page rotation shows which axes went
			// negative, and translating by those amounts moves the box back into positive
			// coordinates. At 90 degrees the corner (w, h) becomes (-h, w), giving a shift of -h
			// on x.
			Point2D boundingCorner = new Point2D.Double(cropBox.getWidth(), cropBox.getHeight());

			AffineTransform rotationTransform = AffineTransform.getRotateInstance(Math.toRadians(thePage.getPageRotation()));
			rotationTransform.transform(boundingCorner, boundingCorner);

			if (boundingCorner.getX() < 0) {
				at.translate(boundingCorner.getX(), 0);
			}

			if (boundingCorner.getY() < 0) {
				at.translate(0, boundingCorner.getY());
			}
		}

		return (at);
	}

	@Override
	public boolean isSuccessful() {
		// A report succeeds when it holds no records or success has been forced with
		// setForceSuccess.
		if (results.size() == 0 || forceSuccess) {
			return (true);
		} else {
			return (false);
		}
	}

	public void setForceSuccess(boolean forceSuccess) {
		this.forceSuccess = forceSuccess;
	}

	/**
	 * Clears the records and the duplicate index; the cached page grouping, if already built, is
	 * left untouched.
	 */
	public void clearResults() {
		results.clear();
		recordIndex.clear();
	}
}
