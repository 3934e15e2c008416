package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.Document;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the Document natives of libpbbookviewer_jni for a plain-text book: one section of
 * fixed virtual pages, no TOC of its own, page crops kept per page.
 */
@Implements(Document.class)
public class ShadowDocument {
	private final Map<Integer, float[]> crops = new HashMap<Integer, float[]>();

	private static TextBook book(int doc_ptr) {
		Object o = Engine.object(doc_ptr);
		return o instanceof Engine.Doc ? ((Engine.Doc) o).book : null;
	}

	@Implementation protected long getDbId0(int doc_ptr) { return 0; }

	@Implementation protected String getBeginLocation0(int doc_ptr) {
		TextBook b = book(doc_ptr);
		return b == null ? "" : b.location(0);
	}

	@Implementation protected String getEndLocation0(int doc_ptr) {
		TextBook b = book(doc_ptr);
		return b == null ? "" : b.location(Math.max(0, b.text.length() - 1));
	}

	@Implementation protected int getPageCount0(int doc_ptr) {
		TextBook b = book(doc_ptr);
		return b == null ? 0 : b.pageCount();
	}

	@Implementation protected int getSectionCount0(int doc_ptr) { return 1; }
	@Implementation protected int[] getSectionStartPages0(int doc_ptr) { return new int[] { 0 }; }
	@Implementation protected int getTOCRoot0(int doc_ptr) { return 0; }
	/** Reflowable only: the bit of DisplayPagination.FLOW. */
	@Implementation protected int getSupportedPaginations0(int doc_ptr) { return 1; }

	@Implementation protected void setPageCrop0(int doc_ptr, int pageno, float left, float top, float right, float bottom) {
		crops.put(pageno, new float[] { left, top, right, bottom });
	}

	@Implementation protected boolean hasPageCrop0(int doc_ptr, int pageno) { return crops.containsKey(pageno); }

	@Implementation protected long getPageCrop0(int doc_ptr, int pageno) {
		float[] c = crops.get(pageno);
		if (c == null)
			return 0;
		long v = 0;
		for (float f : c)
			v = (v << 16) | ((long) (Math.max(0f, Math.min(1f, f)) * 0xffff) & 0xffff);
		return v;
	}

	@Implementation protected void delPageCrop0(int doc_ptr, int pageno) { crops.remove(pageno); }

	@Implementation protected int[] getBookmarks0(int doc_ptr) { return new int[0]; }

	@Implementation protected byte[] getSubDocument0(int doc_ptr, String name) { return null; }
}
