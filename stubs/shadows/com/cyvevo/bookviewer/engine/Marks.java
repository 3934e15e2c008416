package com.cyvevo.bookviewer.engine;

import android.util.Base64;

import com.cyvevo.bookviewer.lib.ScrLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the stand-in for the native reader engine (libpbbookviewer_jni): the selections,
 * searches and bookmarks over the open plain-text book. A selection is a char range of the book
 * shown on one screen manager's layout; a search finds every hit of its text in the book and makes
 * a SEARCH selection of each; bookmarks keep their JSON, notes and pictures in the book's settings
 * (doc.bookmarks) and are drawn as BOOKMARK selections; web addresses in the text are its links.
 */
final class Marks {
	// ordinals of SelectionType and NativeObjectType as the lib declares them
	static final int GENERIC = 0, SEARCH = 1, BOOKMARK = 2, TTS = 3;
	static final int UI_OBJ_SELECTION = 0, UI_OBJ_SEARCH = 1;
	// ordinal of DisplayLink.EXTERNAL
	static final int EXTERNAL = 3;

	/** A char range [start, stop) of the book on one screen manager. */
	static final class Sel {
		final Engine.Smgr sm;
		final int key;
		int start = -1, stop = -1;
		final int[][] pos = new int[2][];
		Sel(Engine.Smgr sm, int key) {
			this.sm = sm;
			this.key = key;
		}
	}

	/** A search over the whole book, from the screen shown when it started. */
	static final class Search {
		final Engine.Smgr sm;
		final String text;
		final boolean ignore_case, whole_words;
		final List<Integer> keys = new ArrayList<Integer>();
		int fwd, bak, ptr;
		boolean finished, paused;
		Search(Engine.Smgr sm, String text, int level, boolean whole_words) {
			this.sm = sm;
			this.text = text;
			this.ignore_case = level > 0;
			this.whole_words = whole_words;
		}
	}

	/** A bookmark of the open book: its JSON and its elements (notes, pictures). */
	static final class Bookmark {
		final int index;
		JSONObject json = new JSONObject();
		final JSONArray elements = new JSONArray();
		int ptr;
		Bookmark(int index) {
			this.index = index;
		}
	}

	private static final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
	private static Engine.Doc bookmarks_doc;

	static String bookText() {
		return Engine.get().doc.book.text;
	}

	static Object obj(int ptr) {
		return Engine.object(ptr);
	}

	// ---- selections ----

	static int newSelection(int smgr_ptr, int key, String start_uri, String stop_uri) {
		Object o = obj(smgr_ptr);
		if (!(o instanceof Engine.Smgr))
			return 0;
		Engine.Smgr sm = (Engine.Smgr) o;
		Sel s = new Sel(sm, key);
		TextBook b = Engine.get().doc.book;
		s.start = b.charOfLocation(start_uri);
		s.stop = stop_uri == null ? s.start : b.charOfLocation(stop_uri);
		return Engine.get().register(s);
	}

	/** A selection made by the engine (search hit, bookmark) and handed to the Java side. */
	static int addSelection(Engine.Smgr sm, int type, int index, int start, int stop) {
		Sel s = new Sel(sm, type << 24 | index & 0xFFFFFF);
		s.start = start;
		s.stop = stop;
		int ptr = Engine.get().register(s);
		Engine.get().upcall("addSelectionCallback", sm.ptr, ptr);
		return ptr;
	}

	/** The char under a point of a screen of the layout. */
	static int charAt(TextBook.Layout l, int scrn, int x, int y) {
		int line = scrn * l.lines_per_screen + Math.max(0, Math.min(l.lines_per_screen - 1, (y - l.margin) / l.line_height));
		line = Math.max(0, Math.min(line, l.starts.length - 1));
		int c = l.starts[line];
		while (c < l.ends[line] && l.margin + l.paint.measureText(bookText(), l.starts[line], c + 1) <= x)
			c++;
		return c;
	}

	static void select(int ssel_ptr, boolean words) {
		Object o = obj(ssel_ptr);
		if (!(o instanceof Sel))
			return;
		final Sel s = (Sel) o;
		if (s.pos[0] != null && s.pos[1] != null) {
			TextBook.Layout l = s.sm.layout;
			int a = charAt(l, s.pos[0][1], s.pos[0][2], s.pos[0][3]);
			int b = charAt(l, s.pos[1][1], s.pos[1][2], s.pos[1][3]);
			if (b < a) {
				int t = a; a = b; b = t;
			}
			String text = bookText();
			if (words) {
				while (a > 0 && Character.isLetterOrDigit(text.charAt(a - 1)))
					a--;
				while (b < text.length() && Character.isLetterOrDigit(text.charAt(b)))
					b++;
			}
			s.start = a;
			s.stop = Math.max(b, Math.min(a + 1, text.length()));
		}
		final Engine e = Engine.get();
		e.post(new Runnable() {
			public void run() {
				e.upcall("notifyObjectChange", UI_OBJ_SELECTION, ssel_ptr, s.sm.ptr);
			}
		});
	}

	/** Line boxes of the selection: sect, scrn, left, top, width, height for each line. */
	static int[] coords(Sel s) {
		if (s.start < 0 || s.stop <= s.start)
			return new int[0];
		TextBook.Layout l = s.sm.layout;
		ArrayList<int[]> boxes = new ArrayList<int[]>();
		for (int i = 0; i < l.starts.length; i++) {
			int a = Math.max(s.start, l.starts[i]), b = Math.min(s.stop, l.ends[i]);
			if (a >= b)
				continue;
			int x0 = l.margin + (int) l.paint.measureText(bookText(), l.starts[i], a);
			int x1 = l.margin + (int) Math.ceil(l.paint.measureText(bookText(), l.starts[i], b));
			boxes.add(new int[] { 0, i / l.lines_per_screen, x0, l.margin + i % l.lines_per_screen * l.line_height, x1 - x0, l.line_height });
		}
		int[] r = new int[boxes.size() * 6];
		for (int i = 0; i < boxes.size(); i++)
			System.arraycopy(boxes.get(i), 0, r, i * 6, 6);
		return r;
	}

	static int[] anchor(Sel s) {
		int[] c = coords(s);
		return c.length == 0 ? new int[] { 0, 0, 0, 0 } : new int[] { c[0], c[1], c[2], c[3] };
	}

	static String text(Sel s) {
		String t = bookText();
		return s.start < 0 || s.stop <= s.start ? "" : t.substring(s.start, Math.min(s.stop, t.length()));
	}

	static String location(Sel s, boolean stop) {
		if (s.start < 0)
			return null;
		return Engine.get().doc.book.location(stop ? Math.max(s.start, s.stop - 1) : s.start);
	}

	static float page(Sel s, boolean stop) {
		return s.start < 0 ? -1 : Engine.get().doc.book.pageOfChar(stop ? Math.max(s.start, s.stop - 1) : s.start);
	}

	// ---- links ----

	/** A web address written in the text. */
	private static final Pattern WEB_ADDRESS = Pattern.compile("https?://\\S*[^\\s.,;:!?'\")\\]]");

	/**
	 * The web addresses written on a screen, as the engine reports links: EXTERNAL, with a box
	 * (left, top, width, height) on the screen for each line the address is drawn on. In scroll
	 * mode screen 0 is the whole strip.
	 */
	static ScrLink[] links(Engine.Smgr sm, int scrn) {
		TextBook.Layout l = sm.layout;
		boolean strip = sm.mode == Engine.MODE_SCROLL;
		List<ScrLink> links = new ArrayList<ScrLink>();
		Matcher m = WEB_ADDRESS.matcher(bookText());
		while (m.find()) {
			Sel s = new Sel(sm, 0);
			s.start = m.start();
			s.stop = m.end();
			int[] c = coords(s);
			List<Integer> boxes = new ArrayList<Integer>();
			for (int i = 0; i < c.length; i += 6)
				if (strip || c[i + 1] == scrn)
					for (int v : new int[] { c[i + 2], c[i + 3] + (strip ? c[i + 1] * l.height : 0), c[i + 4], c[i + 5] })
						boxes.add(v);
			if (boxes.isEmpty())
				continue;
			int[] coords = new int[boxes.size()];
			for (int i = 0; i < coords.length; i++)
				coords[i] = boxes.get(i);
			links.add(ReflectionHelpers.callConstructor(ScrLink.class, ClassParameter.from(int.class, EXTERNAL),
					ClassParameter.from(String.class, m.group()), ClassParameter.from(int[].class, coords)));
		}
		return links.toArray(new ScrLink[links.size()]);
	}

	// ---- searches ----

	static int newSearch(int smgr_ptr, String text, int level, boolean whole_words) {
		Object o = obj(smgr_ptr);
		if (!(o instanceof Engine.Smgr) || text == null || text.length() == 0)
			return 0;
		Search s = new Search((Engine.Smgr) o, text, level, whole_words);
		return s.ptr = Engine.get().register(s);
	}

	/** Finds every hit; those from the shown screen on count forward (1, 2, ...), the others back (-1, -2, ...). */
	static boolean start(final Search s) {
		String book = bookText(), what = s.text;
		if (s.ignore_case) {
			book = book.toLowerCase(Locale.ROOT);
			what = what.toLowerCase(Locale.ROOT);
		}
		int from = s.sm.layout.firstChar(s.sm.curr_scrn);
		List<Integer> hits = new ArrayList<Integer>();
		for (int i = book.indexOf(what); i >= 0; i = book.indexOf(what, i + 1)) {
			int e = i + what.length();
			if (s.whole_words && (i > 0 && Character.isLetterOrDigit(book.charAt(i - 1))
					|| e < book.length() && Character.isLetterOrDigit(book.charAt(e))))
				continue;
			hits.add(i);
		}
		int before = 0;
		for (int h : hits)
			if (h < from)
				before++;
		for (int i = 0; i < hits.size(); i++) {
			int idx = i < before ? i - before : i - before + 1;
			int key = SEARCH << 24 | idx & 0xFFFFFF;
			s.keys.add(key);
			addSelection(s.sm, SEARCH, idx, hits.get(i), hits.get(i) + what.length());
		}
		s.bak = before;
		s.fwd = hits.size() - before;
		s.finished = true;
		final Engine e = Engine.get();
		e.post(new Runnable() {
			public void run() {
				e.upcall("notifyObjectChange", UI_OBJ_SEARCH, s.ptr, s.sm.ptr);
			}
		});
		return true;
	}

	static int value(Search s, int code) {
		switch (code) {
		case 1: return s.fwd;
		case -1: return s.bak;
		case 2: case -2: return s.keys.size();
		default: return s.finished ? 2 : s.paused ? 1 : 0;
		}
	}

	static int[] keys(Search s) {
		int[] r = new int[s.keys.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = s.keys.get(i);
		return r;
	}

	// ---- bookmarks ----

	/** The bookmarks of the open book, read from its settings once per opening. */
	static List<Bookmark> bookmarks() {
		Engine e = Engine.get();
		if (bookmarks_doc != e.doc) {
			bookmarks_doc = e.doc;
			bookmarks.clear();
			try {
				String v = e.doc == null ? "" : e.getProperty("doc.bookmarks");
				JSONArray arr = new JSONArray(v == null || v.length() == 0 ? "[]" : v);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject o = arr.getJSONObject(i);
					Bookmark bm = new Bookmark(o.getInt("index"));
					bm.json = o.getJSONObject("json");
					JSONArray els = o.optJSONArray("elements");
					for (int j = 0; els != null && j < els.length(); j++)
						bm.elements.put(els.getJSONObject(j));
					bm.ptr = e.register(bm);
					bookmarks.add(bm);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return bookmarks;
	}

	/** Writes the bookmarks into the book's settings and saves them. */
	static void save() {
		try {
			JSONArray arr = new JSONArray();
			for (Bookmark bm : bookmarks)
				arr.put(new JSONObject().put("index", bm.index).put("json", bm.json).put("elements", bm.elements));
			Engine e = Engine.get();
			e.setProperty("doc.bookmarks", arr.toString());
			e.saveSettings(3);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	static int newBookmark(String anchor, String sel_start, String sel_end) {
		List<Bookmark> all = bookmarks();
		int index = 1;
		for (Bookmark b : all)
			index = Math.max(index, b.index + 1);
		Bookmark bm = new Bookmark(index);
		TextBook book = Engine.get().doc.book;
		try {
			if (anchor != null) bm.json.put("anchor", anchor);
			if (sel_start != null) bm.json.put("bgn", sel_start);
			if (sel_end != null) bm.json.put("end", sel_end);
			int a = book.charOfLocation(sel_start != null ? sel_start : anchor);
			int b = sel_end != null ? book.charOfLocation(sel_end) + 1 : a;
			if (a >= 0 && b > a)
				bm.json.put("text", book.text.substring(a, Math.min(b, book.text.length())));
			if (a >= 0)
				bm.json.put("pageno", book.pageOfChar(a) + 1);
			bm.json.put("time", Long.toString(System.currentTimeMillis()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		bm.ptr = Engine.get().register(bm);
		all.add(bm);
		save();
		return bm.ptr;
	}

	static void delBookmark(Bookmark bm) {
		bookmarks().remove(bm);
		save();
	}

	static void setJson(Bookmark bm, String json) {
		try {
			bm.json = new JSONObject(json);
			save();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** An element of the bookmark (1 picture, 2 audio, 3 note); id 0 adds one, null data removes it. */
	static long setElement(Bookmark bm, int type, long id, Object data) {
		try {
			for (int i = 0; i < bm.elements.length(); i++) {
				JSONObject el = bm.elements.getJSONObject(i);
				if (el.getLong("id") == id && el.getInt("type") == type) {
					if (data == null)
						bm.elements.remove(i);
					else
						el.put("data", encode(data));
					save();
					return id;
				}
			}
			if (data == null)
				return 0;
			long next = 1;
			for (Bookmark b : bookmarks())
				for (int i = 0; i < b.elements.length(); i++)
					next = Math.max(next, b.elements.getJSONObject(i).getLong("id") + 1);
			bm.elements.put(new JSONObject().put("type", type).put("id", next).put("data", encode(data)));
			save();
			return next;
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	static Object getElement(Bookmark bm, int type, long id) {
		for (int i = 0; i < bm.elements.length(); i++) {
			JSONObject el = bm.elements.optJSONObject(i);
			if (el != null && el.optLong("id") == id && el.optInt("type") == type)
				return type == 3 ? el.optString("data") : Base64.decode(el.optString("data"), Base64.NO_WRAP);
		}
		return null;
	}

	private static String encode(Object data) {
		return data instanceof byte[] ? Base64.encodeToString((byte[]) data, Base64.NO_WRAP) : data.toString();
	}

	/** Draws the bookmark on every screen manager: a BOOKMARK selection over its text or anchor. */
	static void updateSelections(Bookmark bm) {
		for (Engine.Smgr sm : Engine.get().smgrs())
			showBookmark(sm, bm);
	}

	/** Draws the book's bookmarks on a screen manager. */
	static void showBookmarks(Engine.Smgr sm) {
		if (sm.exit_flags == 0)
			for (Bookmark bm : bookmarks())
				showBookmark(sm, bm);
	}

	private static void showBookmark(Engine.Smgr sm, Bookmark bm) {
		TextBook book = Engine.get().doc.book;
		if (bm.json.optBoolean("deleted") || !bookmarks().contains(bm))
			return;
		String bgn = bm.json.optString("bgn", null), end = bm.json.optString("end", null), anchor = bm.json.optString("anchor", null);
		int a = book.charOfLocation(bgn != null ? bgn : anchor);
		int b = end != null ? book.charOfLocation(end) + 1 : a + 1;
		if (a >= 0)
			addSelection(sm, BOOKMARK, bm.index, a, Math.max(b, a + 1));
	}
}
