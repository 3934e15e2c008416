package com.cyvevo.books.dataholder;

import com.cyvevo.books.sync.Sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the sync part of the native library database (booksSync0 of libpbbookshelf_jni):
 * each device keeps its books' reading data (favourite, last opened, progress, rating, tags, and
 * the reader's position and bookmarks; the user data of LibraryStore) in its own sync file
 * <device id>.pbsync in the sync folder, each book with the time it last changed. A pass merges
 * the other devices' files into the library (the newer change of a book wins, its position and
 * bookmarks the later reading; books matched by content hash), then writes this device's file
 * again: NEED_UPLOAD when it changed, NEED_DELETE when no book has reading data.
 */
final class LibrarySync {

    private static final String EXT = ".pbsync";
    /** Holds this device's id; not a sync file, so the pass never lists it. */
    private static final String DEVICE_FILE = ".device";

    private LibrarySync() {
    }

    static Sync[] sync(LibraryStore store, String folderPath, Sync[] files) throws IOException, JSONException {
        File folder = new File(folderPath);
        folder.mkdirs();
        String own = deviceId(folder) + EXT;
        long now = System.currentTimeMillis();

        // this device's records: the reading data of every changed book, with the time of change
        Map<String, JSONObject> previous = read(new File(folder, own));
        Map<String, JSONObject> mine = new TreeMap<String, JSONObject>();
        Map<String, Sync> result = new TreeMap<String, Sync>();
        synchronized (store) {
            for (LibraryStore.Book b : store.books().values()) {
                if (b.modified && b.hash != null) {
                    mine.put(b.hash, record(b, previous.get(b.hash), now));
                }
            }
            // the newest foreign change of each book
            Map<String, JSONObject> foreign = new HashMap<String, JSONObject>();
            for (Sync s : files) {
                result.put(s.getFilepath(), s);
                if (s.getFilepath().equals(own) || s.getOperation() == Sync.Operation.WAS_DELETED) {
                    continue;
                }
                for (JSONObject r : read(new File(folder, s.getFilepath())).values()) {
                    JSONObject known = foreign.get(r.getString("hash"));
                    if (known == null || r.getLong("time") > known.getLong("time")) {
                        foreign.put(r.getString("hash"), r);
                    }
                }
            }
            boolean changed = false;
            for (LibraryStore.Book b : store.books().values()) {
                JSONObject r = b.hash == null ? null : foreign.get(b.hash);
                JSONObject m = r == null ? null : mine.get(b.hash);
                if (r == null) {
                    continue;
                }
                if (m != null && m.getLong("time") >= r.getLong("time")) {
                    // a book opened here later still takes a later reading from there
                    if (LibraryStore.applyReading(b, r)) {
                        store.markUpdated(b.id);
                        changed = true;
                        mine.put(b.hash, record(b, m, now));
                    }
                    continue;
                }
                if (m == null || !same(m, r)) {
                    LibraryStore.applyUserData(b, r);
                    b.modified = true;
                    store.markUpdated(b.id);
                    changed = true;
                }
                mine.put(b.hash, record(b, r, now));
            }
            if (changed) {
                store.commit();
            }
        }

        Sync.Operation op;
        File ownFile = new File(folder, own);
        if (mine.isEmpty()) {
            op = ownFile.exists() || result.containsKey(own) ? Sync.Operation.NEED_DELETE : null;
        } else if (!sameRecords(mine, previous) || !result.containsKey(own) || !ownFile.exists()) {
            write(ownFile, mine);
            op = Sync.Operation.NEED_UPLOAD;
        } else {
            op = Sync.Operation.NONE;
        }
        if (op != null) {
            result.put(own, new Sync(own, op));
        }
        return result.values().toArray(new Sync[result.size()]);
    }

    /** The book's reading data; its time stays that of the previous record while the data is the same. */
    private static JSONObject record(LibraryStore.Book b, JSONObject previous, long now) throws JSONException {
        JSONObject r = LibraryStore.userData(b);
        r.put("time", previous != null && same(previous, r) ? previous.getLong("time") : now);
        return r;
    }

    /** The same reading data, whatever the times. */
    private static boolean same(JSONObject a, JSONObject b) throws JSONException {
        JSONObject x = new JSONObject(a.toString()), y = new JSONObject(b.toString());
        x.remove("time");
        y.remove("time");
        return canonical(x).equals(canonical(y));
    }

    private static boolean sameRecords(Map<String, JSONObject> a, Map<String, JSONObject> b) throws JSONException {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String hash : a.keySet()) {
            if (!same(a.get(hash), b.get(hash)) || a.get(hash).getLong("time") != b.get(hash).getLong("time")) {
                return false;
            }
        }
        return true;
    }

    /** JSON text with the keys in order. */
    private static String canonical(Object o) throws JSONException {
        if (!(o instanceof JSONObject)) {
            return JSONObject.quote(String.valueOf(o));
        }
        JSONObject j = (JSONObject) o;
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (java.util.Iterator<String> it = j.keys(); it.hasNext();) {
            String k = it.next();
            sorted.put(k, canonical(j.get(k)));
        }
        return sorted.toString();
    }

    private static String deviceId(File folder) throws IOException {
        File f = new File(folder, DEVICE_FILE);
        if (f.isFile()) {
            return new String(readBytes(f), "UTF-8").trim();
        }
        String id = UUID.randomUUID().toString();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(id.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return id;
    }

    /** The records of a sync file by book hash; none when the file is missing or unreadable. */
    private static Map<String, JSONObject> read(File f) throws IOException {
        Map<String, JSONObject> records = new TreeMap<String, JSONObject>();
        if (!f.isFile()) {
            return records;
        }
        try {
            JSONArray arr = new JSONArray(new String(readBytes(f), "UTF-8"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.getJSONObject(i);
                if (r.has("hash") && r.has("time")) {
                    records.put(r.getString("hash"), r);
                }
            }
        } catch (JSONException e) {
            // a damaged file gives no records
        }
        return records;
    }

    private static void write(File f, Map<String, JSONObject> records) throws IOException {
        List<JSONObject> list = new ArrayList<JSONObject>(records.values());
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(new JSONArray(list).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static byte[] readBytes(File f) throws IOException {
        byte[] data = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        return data;
    }
}
