package com.cyvevo.books.dataholder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the library database of the native engine (libpbbookshelf_jni): the books, their
 * files and tags, kept as JSON text in the database file (GlobalUtils.getDatabaseFile). One store
 * per file and JVM; every call reloads the file when another process changed it, and every change
 * is written back at once. Used by the stand-ins of JniDbServer, JniDbSocketServer and
 * JniBookScanner (the scanner reaches the file through the socket server, as the engine does).
 */
public final class LibraryStore {

    /** One book: its attributes (BookTags), its files and its free tags (tag pairs). */
    public static final class Book {
        public long id;
        public String title, author, mime, genres, series, isbn, publisher, year, annotation;
        public float rating, complete;
        public long added, opened;
        public int length, errors;
        public boolean favorite, hidden, preview, preinstalled, modified;
        public String hash;
        public final List<String> paths = new ArrayList<String>();
        public final Map<String, String> tags = new LinkedHashMap<String, String>();
        /** The reader engine's reading data of the book (position, bookmarks) and when it was last read. */
        public final Map<String, String> reading = new TreeMap<String, String>();
        public long readingTime;
    }

    private static final Map<String, LibraryStore> sStores = new HashMap<String, LibraryStore>();

    private final File mFile;
    private long mStamp = -1;
    private long mNextId = 1;
    private final TreeMap<Long, Book> mBooks = new TreeMap<Long, Book>();
    private final Map<Long, Boolean> mUpdated = new LinkedHashMap<Long, Boolean>();

    private LibraryStore(File file) {
        mFile = file;
    }

    /** Creates an empty database file when there is none. */
    public static boolean create(String path) {
        File f = new File(path);
        if (f.exists()) {
            return open(path) != null;
        }
        f.getParentFile().mkdirs();
        LibraryStore s = new LibraryStore(f);
        try {
            s.save();
        } catch (IOException e) {
            return false;
        }
        synchronized (sStores) {
            sStores.put(f.getAbsolutePath(), s);
        }
        return true;
    }

    /** The store of an existing database file, or null when the file is missing or unreadable. */
    public static LibraryStore open(String path) {
        File f = new File(path).getAbsoluteFile();
        if (!f.isFile()) {
            return null;
        }
        synchronized (sStores) {
            LibraryStore s = sStores.get(f.getPath());
            if (s == null) {
                s = new LibraryStore(f);
                sStores.put(f.getPath(), s);
            }
            synchronized (s) {
                return s.load() ? s : null;
            }
        }
    }

    /** The store behind a listening socket server (see ShadowJniDbSocketServer), or null. */
    public static LibraryStore viaSocket(String socketPath) {
        String db = ShadowJniDbSocketServer.databaseOf(socketPath);
        return db == null ? null : open(db);
    }

    private boolean load() {
        long stamp = mFile.lastModified() ^ (mFile.length() << 20);
        if (stamp == mStamp) {
            return true;
        }
        try {
            byte[] data = new byte[(int) mFile.length()];
            FileInputStream in = new FileInputStream(mFile);
            try {
                int off = 0, n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            } finally {
                in.close();
            }
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            mBooks.clear();
            mNextId = root.getLong("next_id");
            JSONArray books = root.getJSONArray("books");
            for (int i = 0; i < books.length(); i++) {
                Book b = fromJson(books.getJSONObject(i));
                mBooks.put(b.id, b);
            }
            mStamp = stamp;
            return true;
        } catch (IOException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }
    }

    private void save() throws IOException {
        try {
            JSONObject root = new JSONObject();
            root.put("next_id", mNextId);
            JSONArray books = new JSONArray();
            for (Book b : mBooks.values()) {
                books.put(toJson(b));
            }
            root.put("books", books);
            File tmp = new File(mFile.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(root.toString(1).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(mFile)) {
                throw new IOException("cannot replace " + mFile);
            }
            mStamp = mFile.lastModified() ^ (mFile.length() << 20);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes the changes made inside a synchronized (store) block. */
    public synchronized void commit() {
        try {
            save();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every book, by id. Call inside synchronized (store) and commit() after changes. */
    public synchronized TreeMap<Long, Book> books() {
        load();
        return mBooks;
    }

    public synchronized Book byPath(String path) {
        for (Book b : books().values()) {
            if (b.paths.contains(path)) return b;
        }
        return null;
    }

    /** Adds a book for a file and returns it (not yet committed). */
    public synchronized Book add(String path) {
        load();
        Book b = new Book();
        b.id = mNextId++;
        b.paths.add(path);
        b.added = System.currentTimeMillis();
        mBooks.put(b.id, b);
        return b;
    }

    /**
     * Drops a file; a book left without files leaves the library. Returns false when no book had
     * the file.
     */
    public synchronized boolean removePath(String path) {
        for (Iterator<Book> it = books().values().iterator(); it.hasNext(); ) {
            Book b = it.next();
            if (b.paths.remove(path)) {
                if (b.paths.isEmpty()) it.remove();
                commit();
                return true;
            }
        }
        return false;
    }

    /** Marks a book as updated by an import; takeUpdated() hands the ids out once. */
    synchronized void markUpdated(long id) {
        mUpdated.put(id, Boolean.TRUE);
    }

    synchronized long[] takeUpdated() {
        long[] ids = new long[mUpdated.size()];
        int i = 0;
        for (Long id : mUpdated.keySet()) ids[i++] = id;
        mUpdated.clear();
        return ids;
    }

    /** The book's user data (what export and import carry), as JSON. */
    static JSONObject userData(Book b) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("hash", b.hash);
        o.put("favorite", b.favorite);
        o.put("opened", b.opened);
        o.put("rating", (double) b.rating);
        o.put("complete", (double) b.complete);
        o.put("tags", new JSONObject(b.tags));
        o.put("reading", new JSONObject(b.reading));
        o.put("readingTime", b.readingTime);
        return o;
    }

    /** Takes the reading data when it was read later than the book's; true when taken. */
    static boolean applyReading(Book b, JSONObject o) throws JSONException {
        JSONObject reading = o.optJSONObject("reading");
        if (reading == null || o.optLong("readingTime") <= b.readingTime) {
            return false;
        }
        b.reading.clear();
        for (Iterator<String> it = reading.keys(); it.hasNext(); ) {
            String k = it.next();
            b.reading.put(k, reading.getString(k));
        }
        b.readingTime = o.getLong("readingTime");
        return true;
    }

    static void applyUserData(Book b, JSONObject o) throws JSONException {
        b.favorite = o.optBoolean("favorite", b.favorite);
        b.opened = o.optLong("opened", b.opened);
        b.rating = (float) o.optDouble("rating", b.rating);
        b.complete = (float) o.optDouble("complete", b.complete);
        JSONObject tags = o.optJSONObject("tags");
        if (tags != null) {
            for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
                String k = it.next();
                b.tags.put(k, tags.getString(k));
            }
        }
        applyReading(b, o);
    }

    private static JSONObject toJson(Book b) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", b.id);
        o.put("title", b.title);
        o.put("author", b.author);
        o.put("mime", b.mime);
        o.put("genres", b.genres);
        o.put("series", b.series);
        o.put("isbn", b.isbn);
        o.put("publisher", b.publisher);
        o.put("year", b.year);
        o.put("annotation", b.annotation);
        o.put("rating", (double) b.rating);
        o.put("complete", (double) b.complete);
        o.put("added", b.added);
        o.put("opened", b.opened);
        o.put("length", b.length);
        o.put("errors", b.errors);
        o.put("favorite", b.favorite);
        o.put("hidden", b.hidden);
        o.put("preview", b.preview);
        o.put("preinstalled", b.preinstalled);
        o.put("modified", b.modified);
        o.put("hash", b.hash);
        o.put("paths", new JSONArray(b.paths));
        o.put("tags", new JSONObject(b.tags));
        o.put("reading", new JSONObject(b.reading));
        o.put("readingTime", b.readingTime);
        return o;
    }

    private static Book fromJson(JSONObject o) throws JSONException {
        Book b = new Book();
        b.id = o.getLong("id");
        b.title = o.optString("title", null);
        b.author = o.optString("author", null);
        b.mime = o.optString("mime", null);
        b.genres = o.optString("genres", null);
        b.series = o.optString("series", null);
        b.isbn = o.optString("isbn", null);
        b.publisher = o.optString("publisher", null);
        b.year = o.optString("year", null);
        b.annotation = o.optString("annotation", null);
        b.rating = (float) o.optDouble("rating", 0);
        b.complete = (float) o.optDouble("complete", 0);
        b.added = o.optLong("added");
        b.opened = o.optLong("opened");
        b.length = o.optInt("length");
        b.errors = o.optInt("errors");
        b.favorite = o.optBoolean("favorite");
        b.hidden = o.optBoolean("hidden");
        b.preview = o.optBoolean("preview");
        b.preinstalled = o.optBoolean("preinstalled");
        b.modified = o.optBoolean("modified");
        b.hash = o.optString("hash", null);
        JSONArray paths = o.getJSONArray("paths");
        for (int i = 0; i < paths.length(); i++) b.paths.add(paths.getString(i));
        JSONObject tags = o.getJSONObject("tags");
        for (Iterator<String> it = tags.keys(); it.hasNext(); ) {
            String k = it.next();
            b.tags.put(k, tags.getString(k));
        }
        applyReading(b, o);
        return b;
    }
}
