package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.BookmarkElement;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the BookmarkItem natives of libpbbookviewer_jni: bookmarks of the plain-text book
 * kept with its settings (see Marks).
 */
@Implements(BookmarkItem.class)
public class ShadowBookmarkItem {

	static Marks.Bookmark bookmark(int ptr) {
		Object o = Marks.obj(ptr);
		return o instanceof Marks.Bookmark ? (Marks.Bookmark) o : null;
	}

	@Implementation protected static int getIndex0(int ptr) {
		Marks.Bookmark bm = bookmark(ptr);
		return bm == null ? 0 : bm.index;
	}

	@Implementation protected static void setJsonValue0(int doc_ptr, int ptr, String json) {
		Marks.Bookmark bm = bookmark(ptr);
		if (bm != null)
			Marks.setJson(bm, json);
	}

	@Implementation protected static String getJsonValue0(int ptr) {
		Marks.Bookmark bm = bookmark(ptr);
		return bm == null ? null : bm.json.toString();
	}

	@Implementation protected static BookmarkElement[] getBookmarkElements0(int ptr, Class<BookmarkElement> cls) {
		Marks.Bookmark bm = bookmark(ptr);
		if (bm == null)
			return new BookmarkElement[0];
		BookmarkElement[] r = new BookmarkElement[bm.elements.length()];
		for (int i = 0; i < r.length; i++) {
			JSONObject el = bm.elements.optJSONObject(i);
			r[i] = new BookmarkElement(el.optInt("type"), bm.index, el.optLong("id"));
		}
		return r;
	}

	@Implementation protected static void updateSelections0(int ptr) {
		Marks.Bookmark bm = bookmark(ptr);
		if (bm != null)
			Marks.updateSelections(bm);
	}
}
