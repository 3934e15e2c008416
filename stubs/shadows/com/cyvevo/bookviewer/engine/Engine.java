package com.cyvevo.bookviewer.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.cyvevo.books.dataholder.LibraryStore;
import com.cyvevo.bookviewer.lib.JniWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native reader engine (libpbbookviewer_jni), shared by the shadows of the
 * com.cyvevo.bookviewer.lib natives. It keeps the objects it hands out under int handles, the
 * reader properties (app/prf/lib settings in the profile directory, doc settings per book), the
 * open plain-text book and its screen managers with their page tiles. Work that the real engine
 * does on its own threads is queued and run in process0, which JniWrapper calls on the UI thread
 * after processMsgCallback; the callbacks the Java side waits for are made from there.
 */
final class Engine {
	// ordinals of StateChange, NativeObjectType and DisplayMode as the lib declares them
	static final int SC_EXT_LIB_STOP = 1, SC_DOCUMENT_LOADED = 2, SC_DOCUMENT_CLOSED = 4;
	static final int MODE_DEFAULT = 0, MODE_PAGE = 1, MODE_SCREEN = 2, MODE_BOOK = 3, MODE_SCROLL = 4;
	static final int EXIT_NOW = 2;
	// ordinals of ErrLevel.ERROR and ErrSource.PBDRM
	static final int ERR_ERROR = 2, ERR_PBDRM = 10;

	private static Engine instance;

	final JniWrapper jni;
	final int lib_ptr;
	private final File profile;
	/** The resource folders the reader was started with: the external one first. */
	String[] res_dirs = new String[0];
	private final Properties settings = new Properties();
	private final Properties defaults = new Properties();
	private Properties doc_settings = new Properties();
	private final Map<Integer, Object> handles = new HashMap<Integer, Object>();
	private int next_handle = 0x100;
	private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	final Map<Integer, int[]> screens_cfg = new HashMap<Integer, int[]>(); // disp id -> dpi, tile
	Doc doc;
	private String db_socket;
	/** The book's reading data that the library keeps for sync (LibraryStore.Book.reading). */
	private static final String[] READING = { "doc.last_read_position", "doc.bookmarks" };
	/** The reading data as it was opened or last exchanged with the library. */
	private Properties reading_base = new Properties();

	/** The open book. */
	final class Doc {
		final int ptr;
		final TextBook book;
		Doc(TextBook book) {
			this.book = book;
			this.ptr = register(this);
		}
	}

	/**
	 * One page tile of a screen, as a ScrImage shows it: ix, iy within the screen. In scroll mode
	 * the section is one strip, so the image is placed within the section (screen 0).
	 */
	static final class Tile {
		final Smgr smgr;
		final int scrn, ix, iy, w, h;
		boolean alive = true;
		Tile(Smgr smgr, int scrn, int ix, int iy, int w, int h) {
			this.smgr = smgr; this.scrn = scrn; this.ix = ix; this.iy = iy; this.w = w; this.h = h;
		}
		int imageScreen() { return smgr.mode == MODE_SCROLL ? 0 : scrn; }
		int imageY() { return smgr.mode == MODE_SCROLL ? scrn * smgr.layout.height + iy : iy; }
	}

	/** A screen manager: one layout of the book and the tiles made of it. */
	final class Smgr {
		final int ptr, disp_id, mode, scale;
		final boolean primary;
		final float scale_page;
		float font_size;
		TextBook.Layout layout;
		final ByteBuffer static_layout;
		final int tile;
		int exit_flags;
		int curr_scrn;
		final Map<Integer, List<Tile>> tiles = new HashMap<Integer, List<Tile>>();

		Smgr(int disp_id, int mode, int scale, float scale_page, float font_size, int w, int h, boolean primary) {
			this.disp_id = disp_id;
			this.mode = mode == MODE_DEFAULT ? MODE_SCREEN : mode;
			this.scale = scale;
			this.scale_page = scale_page;
			this.font_size = font_size;
			this.primary = primary;
			int[] cfg = screens_cfg.get(disp_id);
			int dpi = cfg == null ? 160 : cfg[0];
			this.tile = cfg == null ? 256 : cfg[1];
			this.layout = Style.layout(Engine.this, w, h, font_size * dpi / 72f);
			this.ptr = register(this);
			this.static_layout = makeStaticLayout();
		}

		/** The header and section table ScrManager reads (one section, laid out). */
		private ByteBuffer makeStaticLayout() {
			return fillStaticLayout(ByteBuffer.allocateDirect(88).order(ByteOrder.nativeOrder()));
		}

		private ByteBuffer fillStaticLayout(ByteBuffer bb) {
			final int base = 0x10000000, head = 80, size = head + 8;
			int screens = layout.screens();
			bb.putInt(0, size);
			bb.putInt(4, doc.book.pageCount());
			bb.putInt(8, 1);
			bb.put(12, (byte) (mode == MODE_PAGE ? 0 : mode == MODE_SCROLL ? 2 : 1));
			bb.put(13, (byte) disp_id);
			bb.putInt(16, layout.width);
			bb.putInt(20, layout.width);
			bb.putInt(24, layout.height);
			bb.putInt(28, tile);
			bb.putInt(32, tile);
			bb.putInt(36, 0);
			bb.putInt(40, 0);
			bb.putInt(44, screens);
			bb.putLong(48, (long) screens * layout.height);
			bb.putInt(56, 0);
			bb.putInt(60, base);
			bb.putInt(64, 0);
			bb.putInt(68, base + head);
			bb.putInt(72, 0);
			bb.putInt(76, 0);
			// section element: status byte 2 (laid out) first in memory, then a 24-bit screen count
			bb.putInt(head, bb.order() == ByteOrder.LITTLE_ENDIAN ? (screens << 8) | 2 : (2 << 24) | screens);
			bb.putInt(head + 4, screens * layout.height);
			return bb;
		}

		/**
		 * Lays the book out again in the style now set (a reflowed book takes prf.font_size, and
		 * the face and colours of Style): the tiles are dropped and the screen that holds the
		 * current text is shown anew.
		 */
		void restyle() {
			int offs = layout.firstChar(curr_scrn);
			int[] cfg = screens_cfg.get(disp_id);
			try {
				font_size = Float.parseFloat(getProperty("prf.font_size"));
			} catch (NumberFormatException e) {
			}
			layout = Style.layout(Engine.this, layout.width, layout.height, font_size * (cfg == null ? 160 : cfg[0]) / 72f);
			fillStaticLayout(static_layout);
			for (List<Tile> list : tiles.values())
				for (Tile t : list)
					t.alive = false;
			tiles.clear();
			int scrn = layout.screenOfChar(offs);
			setCurrent(scrn);
			answer(-1, scrn, 0, mode == MODE_SCROLL ? -scrn * layout.height : 0);
		}

		int screenOfY(int y) {
			return Math.max(0, Math.min(layout.screens() - 1, -y / layout.height));
		}

		/** A screen is on the page its last char is on, so a jump to a page shows that page. */
		float pageOfScreen(int scrn) {
			scrn = Math.max(0, Math.min(scrn, layout.screens() - 1));
			return doc.book.pageOfChar(Math.max(layout.firstChar(scrn), layout.firstChar(scrn + 1) - 1));
		}

		boolean keep(int scrn) {
			return scrn >= curr_scrn - 1 && scrn <= curr_scrn + (mode == MODE_SCROLL ? 2 : 1);
		}

		/** Makes the tiles of a screen not made yet and hands them to the Java side. */
		void makeTiles(int scrn) {
			if (scrn < 0 || scrn >= layout.screens() || tiles.containsKey(scrn) || exit_flags != 0)
				return;
			List<Tile> list = new ArrayList<Tile>();
			tiles.put(scrn, list);
			for (int iy = 0; iy < layout.height; iy += tile)
				for (int ix = 0; ix < layout.width; ix += tile) {
					Tile t = new Tile(this, scrn, ix, iy, Math.min(tile, layout.width - ix), Math.min(tile, layout.height - iy));
					list.add(t);
					upcall("addScrImageCallback", ptr, register(t));
				}
			// the links drawn there (in scroll mode the strip is screen 0)
			upcall("addScrLinksCallback", ptr, 0, mode == MODE_SCROLL ? 0 : scrn);
		}

		/** Moves to a screen: tiles around it are made, the others dropped. */
		void setCurrent(int scrn) {
			curr_scrn = scrn;
			for (Iterator<Map.Entry<Integer, List<Tile>>> it = tiles.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Integer, List<Tile>> e = it.next();
				if (!keep(e.getKey())) {
					for (Tile t : e.getValue())
						t.alive = false;
					it.remove();
				}
			}
			if (primary && doc != null) {
				doc_settings.setProperty("doc.last_read_position", doc.book.location(layout.firstChar(scrn)));
				int len = Math.max(1, doc.book.text.length());
				doc_settings.setProperty("doc.read_progress", Float.toString(Math.min(1f, layout.firstChar(scrn + 1) / (float) len)));
			}
			post(new Runnable() {
				public void run() {
					for (int s = curr_scrn - 1; s <= curr_scrn + 2; s++)
						if (keep(s))
							makeTiles(s);
				}
			});
		}

		/** Answers a position request once the screen's tiles are there. */
		void answer(final int r_id, final int scrn, final int x, final int y) {
			post(new Runnable() {
				public void run() {
					if (exit_flags != 0)
						return;
					makeTiles(scrn);
					upcall("requestScrPosCallback", ptr, r_id, pageOfScreen(scrn), 0, scrn, x, y);
				}
			});
		}

		void close() {
			exit_flags = EXIT_NOW;
			for (List<Tile> list : tiles.values())
				for (Tile t : list)
					t.alive = false;
			tiles.clear();
			handles.remove(ptr);
		}
	}

	private Engine(JniWrapper jni, String profile_dir) {
		this.jni = jni;
		this.profile = new File(profile_dir == null ? "." : profile_dir);
		this.profile.mkdirs();
		for (String name : PropertyTree.names())
			defaults.setProperty(name, PropertyTree.dflt(name));
		load(settings, new File(profile, "settings.properties"));
		this.lib_ptr = register(this);
	}

	static synchronized Engine init(JniWrapper jni, String profile_dir) {
		instance = new Engine(jni, profile_dir);
		return instance;
	}

	static synchronized Engine get() {
		return instance;
	}

	static Object object(int handle) {
		Engine e = get();
		return e == null ? null : e.handles.get(handle);
	}

	synchronized int register(Object o) {
		int h = next_handle++;
		handles.put(h, o);
		return h;
	}

	/** The open screen managers. */
	synchronized List<Smgr> smgrs() {
		List<Smgr> l = new ArrayList<Smgr>();
		for (Object o : handles.values())
			if (o instanceof Smgr && ((Smgr) o).exit_flags == 0)
				l.add((Smgr) o);
		return l;
	}

	boolean isAlive(int handle) {
		Object o = handles.get(handle);
		if (o instanceof Tile)
			return ((Tile) o).alive;
		if (o instanceof Smgr)
			return ((Smgr) o).exit_flags == 0;
		return o != null;
	}

	void release(int handle) {
		if (handles.get(handle) instanceof Tile)
			handles.remove(handle);
	}

	// ---- work queue: run by process0 on the UI thread ----

	void post(Runnable r) {
		boolean first;
		synchronized (tasks) {
			first = tasks.isEmpty();
			tasks.add(r);
		}
		if (first)
			upcall("processMsgCallback");
	}

	void process() {
		for (;;) {
			Runnable r;
			synchronized (tasks) {
				r = tasks.poll();
			}
			if (r == null)
				return;
			r.run();
		}
	}

	void upcall(String method, Object... args) {
		ClassParameter<?>[] params = new ClassParameter<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			params[i] = a instanceof Float ? ClassParameter.from(float.class, a)
					: a instanceof String || a == null ? ClassParameter.from(String.class, a)
					: ClassParameter.from(int.class, a);
		}
		ReflectionHelpers.callInstanceMethod(jni, method, params);
	}

	// ---- documents ----

	int openDocument(String path, String db_socket) {
		if (doc != null)
			closeDocument();
		// a store rent whose time is over is not opened (the library tags its end in seconds)
		String expire = libraryTag(path, db_socket, "doc.libronet.expire_at");
		if (expire != null && expire.length() > 0 && Long.parseLong(expire) * 1000 < System.currentTimeMillis()) {
			upcall("notifyError", ERR_ERROR, ERR_PBDRM, "E_BOOK_EXPIRED");
			return 0;
		}
		try {
			doc = new Doc(new TextBook(path));
		} catch (Exception e) {
			return 0;
		}
		doc_settings = new Properties();
		load(doc_settings, docSettingsFile());
		// a book not read yet is at its start
		reading_base = new Properties();
		reading_base.setProperty("doc.last_read_position", doc.book.location(0));
		reading_base.putAll(doc_settings);
		this.db_socket = db_socket;
		rememberBook(path);
		updateLibrary();
		final int ptr = doc.ptr;
		post(new Runnable() {
			public void run() {
				if (doc != null && doc.ptr == ptr)
					upcall("notifyStateChange", SC_DOCUMENT_LOADED, ptr);
			}
		});
		return ptr;
	}

	boolean closeDocument() {
		if (doc == null)
			return false;
		saveDocSettings();
		updateLibrary();
		int ptr = doc.ptr;
		for (Object o : new ArrayList<Object>(handles.values()))
			if (o instanceof Smgr)
				((Smgr) o).close();
		handles.remove(ptr);
		doc = null;
		upcall("notifyStateChange", SC_DOCUMENT_CLOSED, ptr);
		upcall("notifyStateChange", SC_EXT_LIB_STOP, 0);
		return true;
	}

	/**
	 * The library database (through the socket server the reader was given) learns that the book
	 * was opened now and how far it was read; a book not in the library yet is added. The position
	 * and bookmarks read here since the last exchange go to the library, and mark the book changed
	 * for sync; else the book takes the library's (another device's, by sync). Returns the book's
	 * id there, or 0.
	 */
	long updateLibrary() {
		LibraryStore store = db_socket == null || doc == null ? null : LibraryStore.viaSocket(db_socket);
		if (store == null)
			return 0;
		synchronized (store) {
			LibraryStore.Book b = store.byPath(doc.book.path);
			if (b == null) {
				b = store.add(doc.book.path);
				b.title = doc.book.title;
				b.mime = "text/plain";
			}
			b.opened = System.currentTimeMillis();
			boolean read = false;
			for (String name : READING) {
				String mine = doc_settings.getProperty(name), lib = b.reading.get(name);
				if (mine != null && (lib == null || !mine.equals(reading_base.getProperty(name)))) {
					read |= !mine.equals(lib);
					b.reading.put(name, mine);
				} else if (lib != null) {
					doc_settings.setProperty(name, lib);
				}
				if (b.reading.containsKey(name))
					reading_base.setProperty(name, b.reading.get(name));
			}
			if (read) {
				b.readingTime = b.opened;
				b.modified = true;
			}
			try {
				b.complete = Float.parseFloat(getProperty("doc.read_progress"));
			} catch (NumberFormatException e) {
			}
			store.commit();
			return b.id;
		}
	}

	/** The book as the library database (through the socket server) keeps it, or null. */
	static LibraryStore.Book libraryBook(String path, String db_socket) {
		LibraryStore store = db_socket == null ? null : LibraryStore.viaSocket(db_socket);
		return store == null ? null : store.byPath(path);
	}

	/** A tag the library database keeps for the book, or null. */
	static String libraryTag(String path, String db_socket, String name) {
		LibraryStore.Book b = libraryBook(path, db_socket);
		return b == null ? null : b.tags.get(name);
	}

	/** The book's id in the library database, or 0. */
	long libraryId() {
		LibraryStore.Book b = doc == null ? null : libraryBook(doc.book.path, db_socket);
		return b == null ? 0 : b.id;
	}

	String[] lastBooks() {
		try {
			File f = new File(profile, "last_books.txt");
			if (!f.exists())
				return new String[0];
			List<String> lines = new ArrayList<String>();
			for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (l.length() > 0 && new File(l).exists())
					lines.add(l);
			return lines.toArray(new String[lines.size()]);
		} catch (Exception e) {
			return new String[0];
		}
	}

	private void rememberBook(String path) {
		List<String> books = new ArrayList<String>();
		books.add(path);
		for (String b : lastBooks())
			if (!b.equals(path) && books.size() < 10)
				books.add(b);
		try {
			Files.write(new File(profile, "last_books.txt").toPath(), books, StandardCharsets.UTF_8);
		} catch (Exception e) {
		}
	}

	// ---- screens ----

	Smgr openScrManager(int disp_id, int mode, int scale, float scale_page, float font_size, int w, int h,
			String init_location, boolean primary) {
		if (doc == null || w <= 0 || h <= 0)
			return null;
		final Smgr sm = new Smgr(disp_id, mode, scale, scale_page, font_size, w, h, primary);
		int offs = doc.book.charOfLocation(init_location);
		final int scrn = sm.layout.screenOfChar(Math.max(0, offs));
		sm.curr_scrn = scrn;
		// The first position goes to the view once it holds the new manager.
		sm.answer(-1, scrn, 0, sm.mode == MODE_SCROLL ? -scrn * sm.layout.height : 0);
		// the book's bookmarks are drawn on the new manager's pages
		post(new Runnable() {
			public void run() {
				Marks.showBookmarks(sm);
			}
		});
		return sm;
	}

	/** The given screen manager, or all of them (0), take the style now set. */
	void restyle(int smgr_ptr) {
		for (Smgr sm : smgrs())
			if (smgr_ptr == 0 || sm.ptr == smgr_ptr)
				sm.restyle();
	}

	// ---- properties ----

	String getProperty(String name) {
		if (name == null)
			return "";
		String v;
		if (name.startsWith("doc."))
			v = docProperty(name);
		else
			v = settings.getProperty(name);
		if (v == null)
			v = defaults.getProperty(name);
		return v == null ? "" : v;
	}

	private String docProperty(String name) {
		String v = doc_settings.getProperty(name);
		if (v != null || doc == null)
			return v;
		if (name.equals("doc.book-title"))
			return doc.book.title;
		if (name.equals("doc.authors"))
			return "[]";
		if (name.equals("doc.format"))
			return "txt";
		if (name.equals("doc.read_progress"))
			return "0";
		return libraryTag(doc.book.path, db_socket, name);
	}

	void setProperty(String name, String value) {
		if (name == null)
			return;
		Properties p = name.startsWith("doc.") ? doc_settings : settings;
		String was = getProperty(name);
		if (value == null)
			p.remove(name);
		else
			p.setProperty(name, value);
		// the open book takes a new colour preset or face at once
		if (Style.PROPERTIES.contains(name) && !was.equals(getProperty(name)))
			restyle(0);
	}

	boolean hasProperty(String name) {
		return name != null && (getProperty(name).length() > 0 || defaults.containsKey(name));
	}

	/**
	 * The properties under prefix, declared ones first: all of them, or those one level down, where
	 * a group (e.g. prf.gui under prf) stands for the properties below it.
	 */
	List<String> listProperties(String prefix, boolean all) {
		List<String> names = new ArrayList<String>();
		String p = prefix == null || prefix.length() == 0 ? "" : prefix + ".";
		List<String> known = PropertyTree.names();
		for (Properties props : new Properties[] { settings, doc_settings })
			known.addAll(new TreeSet<String>(props.stringPropertyNames()));
		for (String n : known) {
			int dot = all || !n.startsWith(p) ? -1 : n.indexOf('.', p.length());
			String child = dot < 0 ? n : n.substring(0, dot);
			if (n.startsWith(p) && !names.contains(child))
				names.add(child);
		}
		return names;
	}

	void saveSettings(int role) {
		// SettingsRole: SET_APP, SET_PRF, SET_LIB, SET_DOC
		if (role == 3) {
			saveDocSettings();
			updateLibrary();
		} else
			store(settings, new File(profile, "settings.properties"));
	}

	private void saveDocSettings() {
		if (doc != null)
			store(doc_settings, docSettingsFile());
	}

	private File docSettingsFile() {
		String key;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(doc.book.path.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5)
				sb.append(String.format("%02x", b & 0xff));
			key = sb.toString();
		} catch (Exception e) {
			key = Integer.toHexString(doc.book.path.hashCode());
		}
		return new File(new File(profile, "books"), key + ".properties");
	}

	private static void load(Properties p, File f) {
		if (f.exists())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (Exception e) {
			}
	}

	private static void store(Properties p, File f) {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, "reader engine settings");
		} catch (Exception e) {
		}
	}

	// ---- drawing ----

	boolean fill(int handle, Bitmap bitmap) {
		Object o = handles.get(handle);
		if (!(o instanceof Tile))
			return false;
		Tile t = (Tile) o;
		t.smgr.layout.draw(new Canvas(bitmap), t.scrn, t.ix, t.iy);
		return true;
	}
}
