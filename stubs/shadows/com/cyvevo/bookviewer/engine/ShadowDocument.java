package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.Document;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the Document natives of libpbbookviewer_jni for a plain-text book: one section of
 * fixed virtual pages, no TOC of its own, page crops kept per page in the book's settings.
 */
@Implements(Document.class)
public class ShadowDocument {

	private static TextBook book(int doc_ptr) {
		Object o = Engine.object(doc_ptr);
		return o instanceof Engine.Doc ? ((Engine.Doc) o).book : null;
	}

	@Implementation protected long getDbId0(int doc_ptr) { return Engine.get().libraryId(); }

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

	/** A page's crop (l,t,r,b margins) is a property of the book, "doc.crop.<page>", kept with its settings. */
	@Implementation protected void setPageCrop0(int doc_ptr, int pageno, float left, float top, float right, float bottom) {
		Engine.get().setProperty("doc.crop." + pageno, left + "," + top + "," + right + "," + bottom);
	}

	@Implementation protected boolean hasPageCrop0(int doc_ptr, int pageno) {
		return Engine.get().getProperty("doc.crop." + pageno).length() > 0;
	}

	/** Four 16-bit fractions, left in the lowest bits. */
	@Implementation protected long getPageCrop0(int doc_ptr, int pageno) {
		String c = Engine.get().getProperty("doc.crop." + pageno);
		if (c.length() == 0)
			return 0;
		String[] f = c.split(",");
		long v = 0;
		for (int i = f.length - 1; i >= 0; i--)
			v = (v << 16) | ((long) (Math.max(0f, Math.min(1f, Float.parseFloat(f[i]))) * 0xffff) & 0xffff);
		return v;
	}

	@Implementation protected void delPageCrop0(int doc_ptr, int pageno) {
		Engine.get().setProperty("doc.crop." + pageno, null);
	}

	// ---- bookmarks (see Marks) ----

	@Implementation protected int[] getBookmarks0(int doc_ptr) {
		java.util.List<Marks.Bookmark> all = Marks.bookmarks();
		int[] r = new int[all.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = all.get(i).ptr;
		return r;
	}

	@Implementation protected int newBookmark0(int doc_ptr, String anchor, String sel_start, String sel_end) {
		return Marks.newBookmark(anchor, sel_start, sel_end);
	}

	@Implementation protected void delBookmark0(int doc_ptr, int bm_ptr) {
		Marks.Bookmark bm = ShadowBookmarkItem.bookmark(bm_ptr);
		if (bm != null)
			Marks.delBookmark(bm);
	}

	@Implementation protected byte[] getBookmarkImage0(int doc_ptr, int bm_ptr, long id) { return (byte[]) element(bm_ptr, 1, id); }
	@Implementation protected byte[] getBookmarkAudio0(int doc_ptr, int bm_ptr, long id) { return (byte[]) element(bm_ptr, 2, id); }
	@Implementation protected String getBookmarkNote0(int doc_ptr, int bm_ptr, long id) { return (String) element(bm_ptr, 3, id); }
	@Implementation protected long setBookmarkImage0(int doc_ptr, int bm_ptr, long id, byte[] data) { return setElement(bm_ptr, 1, id, data); }
	@Implementation protected long setBookmarkAudio0(int doc_ptr, int bm_ptr, long id, byte[] data) { return setElement(bm_ptr, 2, id, data); }
	@Implementation protected long setBookmarkNote0(int doc_ptr, int bm_ptr, long id, String data) { return setElement(bm_ptr, 3, id, data); }

	private static Object element(int bm_ptr, int type, long id) {
		Marks.Bookmark bm = ShadowBookmarkItem.bookmark(bm_ptr);
		return bm == null ? null : Marks.getElement(bm, type, id);
	}

	private static long setElement(int bm_ptr, int type, long id, Object data) {
		Marks.Bookmark bm = ShadowBookmarkItem.bookmark(bm_ptr);
		return bm == null ? 0 : Marks.setElement(bm, type, id, data);
	}

	/**
	 * Writes the bookmarks as text: page, quoted text and notes of each, to the path given, or
	 * without one to "<book title>.notes.txt" in the export folder (prf.export.dir), else beside
	 * the book.
	 */
	@Implementation protected void exportBookmarks0(int doc_ptr, String output_path, String lang) {
		TextBook b = book(doc_ptr);
		if (b == null)
			return;
		if (output_path == null) {
			String dir = Engine.get().getProperty("prf.export.dir");
			java.io.File d = dir.length() > 0 ? new java.io.File(dir) : new java.io.File(b.path).getParentFile();
			d.mkdirs();
			output_path = new java.io.File(d, b.title + ".notes.txt").getPath();
		}
		StringBuilder sb = new StringBuilder();
		for (Marks.Bookmark bm : Marks.bookmarks()) {
			if (bm.json.optBoolean("deleted"))
				continue;
			sb.append("p. ").append((int) bm.json.optDouble("pageno", 0)).append(": ").append(bm.json.optString("text", "")).append('\n');
			for (int i = 0; i < bm.elements.length(); i++)
				if (bm.elements.optJSONObject(i).optInt("type") == 3)
					sb.append("  ").append(bm.elements.optJSONObject(i).optString("data")).append('\n');
		}
		try {
			java.nio.file.Files.write(new java.io.File(output_path).toPath(), sb.toString().getBytes("UTF-8"));
		} catch (java.io.IOException e) {
		}
	}

	@Implementation protected byte[] getSubDocument0(int doc_ptr, String name) { return null; }
}
