/*
 * Writes a PDF document's objects out again, putting image replacements in place and optionally
 * adding Flate compression to streams. optimize stores the replacement table and the settings in
 * fields, prepares the write, and then emits the header, the objects and the trailer in that
 * order. The objects go either through the superclass's writeCompressedObjects or through this
 * class's writeObjects. Every stream is passed through replaceStream, both by the writeStream
 * override and by writeObjects, so the two fields must be set before any object is written.
 */
package com.solvalio.pdfOptimizer.support;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ObjectRef;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.source.PDFSource;
import com.solvalio.pdf.util.PdfOutputWriter;
import com.solvalio.pdfOptimizer.OptSettings;
import com.solvalio.pdfProcess.images.ImageReplacement;
import com.solvalio.pdfProcess.images.ImageUtil;
import com.solvalio.pdfProcess.writer.DocumentWriter;
import com.solvalio.pdfProcess.xref.XrefTable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class OptimizedPdfWriter extends DocumentWriter {
	Hashtable replacements;
	OptSettings settings;

	public OptimizedPdfWriter(PDFSource src, IPassword pwd) throws PDFException, IOException {
		super(src, pwd);
	}

	public void optimize(OutputStream os, Hashtable repl, OptSettings set) throws IOException,
			PDFException {
		writeMode = 1;
		this.replacements = repl;
		this.settings = set;
		// Runs after the fields are assigned, so nothing it triggers sees stale replacements or
		// settings.
		prepareWrite();

		PdfOutputWriter writer = new PdfOutputWriter(os);
		writeHeader(writer);
		XrefTable xrefs = new XrefTable(false);
		if (settings.isCompressObjectsIntoStreams()) {
			writeCompressedObjects(writer, xrefs);
		} else {
			writeObjects(writer, xrefs);
		}
		writeTrailer(xrefs, writer, false, 0L);
	}

	@Override
	protected void writeStream(PdfStream stream, PdfOutputWriter writer, XrefTable xrefs, ObjectRef pObjNum)
			throws IOException, PDFException {
		// Any stream the superclass writes through this hook gets the same replacement and Flate
		// handling as the streams that writeObjects writes.
		writeObject(pObjNum, replaceStream(stream, replacements, settings), writer, xrefs);
	}

	/**
	 * Visits every entry in the object table; when resolveForWrite returns null, that object is
	 * not written and gets no xref entry.
	 */
	private void writeObjects(PdfOutputWriter writer, XrefTable xrefs) throws IOException, PDFException {
		Enumeration enu = objects.keys();
		while (enu.hasMoreElements()) {
			ObjectRef objNum = (ObjectRef) enu.nextElement();
			PdfObject obj = objects.get(objNum).resolveForWrite(this, writeContext, objNum);
			if (obj != null) {
				if (obj instanceof PdfStream) {
					obj = replaceStream((PdfStream) obj, replacements, settings);
				}
				writeObject(objNum, obj, writer, xrefs);
			}
		}
	}	
	
	/**
	 * Looks up the stream's reference in the table. A replacement wins, and the stream is rebuilt
	 * from the ImageReplacement with no Flate step. Only streams without a replacement can get a
	 * Flate filter, and that happens only when the setting is on.
	 */
	private PdfStream replaceStream(PdfStream obj, Hashtable replacements, OptSettings settings) throws PDFException,
			IOException {
		if (replacements != null) {
			ImageReplacement ri = (ImageReplacement) replacements.get(obj.getRef());
			if (ri != null) {
				obj = ImageUtil.createStream(ri, settings.isJPEGConvertCMYKToRGBOn17());
			} else if (settings.isFlateUncompressedStreams()) {
				obj = addFlateFilter(obj);
			}
		} else if (settings.isFlateUncompressedStreams()) {
			obj = addFlateFilter(obj);
		}
		return obj;
	}

	/**
	 * Leaves alone any stream that already has a Filter entry, whatever its value; only unfiltered
	 * streams get FlateDecode, and the data is passed back through setData after the entry
	 * changes.
	 */
	private PdfStream addFlateFilter(PdfStream obj) throws PDFException {
		if (obj.get("Filter") == null) {
			obj.set("Filter", new PdfName("FlateDecode"));
			obj.setData(obj.getData());
		}
		return obj;
	}
}
