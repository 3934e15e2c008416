/*
 * Keeps the entries in an access-ordered map, so get0 and put0 move a key to the end; put0 evicts
 * by scanning from the front with a strict "<", which removes the least recently used entry among
 * those of lowest priority. mSize counts the data bytes against a limit of fileSizeMb MiB, and
 * data larger than the limit is refused. The file holds an entry count and then, for each entry,
 * its key, priority, length and bytes. A read error in init0 leaves the cache empty, and after
 * release0 each put0 and flash0 fails until init0 runs again.
 */
package com.cyvevo.books.dataholder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the natives of PbrlObjectsCache (libpb_reader): the cover cache file (thumbs.db), a
 * key/value store of byte arrays with a size limit. When full, the entries of lowest priority go
 * first, the least recently used among them. flash0 and release0 write the file.
 */
@Implements(PbrlObjectsCache.class)
public class ShadowPbrlObjectsCache {

    private static final class Entry {
        final byte[] data;
        final int priority;

        Entry(byte[] data, int priority) {
            this.data = data;
            this.priority = priority;
        }
    }

    private final LinkedHashMap<String, Entry> mEntries = new LinkedHashMap<String, Entry>(16, 0.75f, true);
    private File mFile;
    private long mLimit, mSize;

    @Implementation
    protected int create0() {
        return 1;
    }

    @Implementation
    protected boolean init0(int cachePtr, String path, int fileSizeMb) {
        mFile = new File(path);
        mLimit = fileSizeMb * 1024L * 1024L;
        mEntries.clear();
        mSize = 0;
        if (mFile.isFile()) {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mFile)));
                try {
                    for (int n = in.readInt(); n > 0; n--) {
                        String key = in.readUTF();
                        int prio = in.readInt();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        mEntries.put(key, new Entry(data, prio));
                        mSize += data.length;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                mEntries.clear();
                mSize = 0;
            }
        }
        return mFile.getParentFile() != null && (mFile.getParentFile().isDirectory() || mFile.getParentFile().mkdirs());
    }

    @Implementation
    protected byte[] get0(int cachePtr, String hash) {
        Entry e = hash == null ? null : mEntries.get(hash);
        return e == null ? null : e.data;
    }

    @Implementation
    protected boolean put0(int cachePtr, String hash, byte[] data, int priority) {
        if (mFile == null || hash == null || data == null || data.length > mLimit) return false;
        Entry old = mEntries.remove(hash);
        if (old != null) mSize -= old.data.length;
        while (mSize + data.length > mLimit) {
            String victim = null;
            int lowest = Integer.MAX_VALUE;
            for (Map.Entry<String, Entry> e : mEntries.entrySet()) {
                if (e.getValue().priority < lowest) {
                    lowest = e.getValue().priority;
                    victim = e.getKey();
                }
            }
            mSize -= mEntries.remove(victim).data.length;
        }
        mEntries.put(hash, new Entry(data, priority));
        mSize += data.length;
        return true;
    }

    @Implementation
    protected boolean exist0(int cachePtr, String hash) {
        return hash != null && mEntries.containsKey(hash);
    }

    @Implementation
    protected boolean delete0(int cachePtr, String hash) {
        Entry e = hash == null ? null : mEntries.remove(hash);
        if (e != null) mSize -= e.data.length;
        return e != null;
    }

    @Implementation
    protected boolean flash0(int cachePtr) {
        if (mFile == null) return false;
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mFile)));
            try {
                out.writeInt(mEntries.size());
                for (Iterator<Map.Entry<String, Entry>> it = mEntries.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Entry> e = it.next();
                    out.writeUTF(e.getKey());
                    out.writeInt(e.getValue().priority);
                    out.writeInt(e.getValue().data.length);
                    out.write(e.getValue().data);
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void release0(int cachePtr) {
        if (cachePtr != 0) flash0(cachePtr);
        mEntries.clear();
        mSize = 0;
        mFile = null;
    }
}
