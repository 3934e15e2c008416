package com.cyvevo.books;

import com.cyvevo.books.dataholder.LibraryStore;
import com.cyvevo.books.fonts.FontFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the natives of GlobalUtils (libpb_reader / libpbbookshelf_jni): the engine's start,
 * the library database's creation, the application properties (defaults from
 * settings-app-dflt.ini in the resources dir, the user's values kept in settings-app.ini there),
 * the book formats it reads, language names and font file facts (read from the font's name and
 * OS/2 tables).
 */
@Implements(GlobalUtils.class)
public class ShadowGlobalUtils {

    /** The formats the stand-in engine reads: extension, MIME type, short name. */
    public static final String[][] FORMATS = {
            { "txt", "text/plain", "TXT" },
            { "fb2", "application/x-fictionbook+xml", "FB2" },
            { "fb2.zip", "application/x-zip-compressed-fb2", "FB2.ZIP" },
            { "epub", "application/epub+zip", "EPUB" },
            { "html", "text/html", "HTML" },
            { "htm", "text/html", "HTML" },
    };

    private static String sResDir;
    private static final Properties sDefaults = new Properties();
    private static final Properties sValues = new Properties();

    /** The format row of a file name (longest extension first), or null when it is not a book. */
    public static String[] formatOf(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        String[] best = null;
        for (String[] f : FORMATS) {
            if (name.endsWith("." + f[0]) && (best == null || f[0].length() > best[0].length())) best = f;
        }
        return best;
    }

    @Implementation
    protected static boolean initBasePlugins0(String resdir, String extresdir, String libdir, String osver, String model, String devid) {
        sResDir = resdir;
        sDefaults.clear();
        read(new File(resdir, "settings-app-dflt.ini"), sDefaults);
        loadAppSettings0();
        return new File(resdir).isDirectory();
    }

    @Implementation
    protected static boolean migrateDB0(String dbfile) {
        return LibraryStore.create(dbfile);
    }

    @Implementation
    protected static String getAppPropertyValue0(String qname) {
        String v = sValues.getProperty(qname);
        if (v == null) v = sDefaults.getProperty(qname);
        return v == null ? "" : v;
    }

    @Implementation
    protected static void setAppPropertyValue0(String qname, String value) {
        sValues.setProperty(qname, value == null ? "" : value);
    }

    @Implementation
    protected static void saveAppSettings0() {
        if (sResDir == null) return;
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(new File(sResDir, "settings-app.ini")), "UTF-8");
            try {
                for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(sValues).entrySet()) {
                    w.write(e.getKey() + "=" + e.getValue() + "\n");
                }
            } finally {
                w.close();
            }
        } catch (IOException e) {
            Log.e("ShadowGlobalUtils", e, "saveAppSettings");
        }
    }

    @Implementation
    protected static void loadAppSettings0() {
        if (sResDir == null) return;
        sValues.clear();
        read(new File(sResDir, "settings-app.ini"), sValues);
    }

    private static void read(File f, Properties into) {
        if (!f.isFile()) return;
        try {
            Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
            try {
                into.load(r);
            } finally {
                r.close();
            }
        } catch (IOException e) {
            Log.e("ShadowGlobalUtils", e, "reading %s", f);
        }
    }

    @Implementation
    protected static String[] getSupportedExtentions0() {
        String[] exts = new String[FORMATS.length];
        for (int i = 0; i < FORMATS.length; i++) exts[i] = FORMATS[i][0];
        return exts;
    }

    /** The clock of this machine is taken as right. */
    @Implementation
    protected static Integer getNetTimeDelta0() {
        return 0;
    }

    @Implementation
    protected static String getHumanFrendlyMimeType0(String mime) {
        for (String[] f : FORMATS) {
            if (f[1].equals(mime)) return f[2];
        }
        return mime;
    }

    /** Takes a short name ("EPUB") or a MIME type, which is returned as it is. */
    @Implementation
    protected static String getMimeTypeFromHumanFrendly0(String human) {
        for (String[] f : FORMATS) {
            if (f[2].equalsIgnoreCase(human)) return f[1];
        }
        return human;
    }

    @Implementation
    protected static String[] getISOLanguages0() {
        return Locale.getISOLanguages();
    }

    @Implementation
    protected static String getLanguageName0(String lang, String isoLang) {
        return new Locale(isoLang).getDisplayLanguage(new Locale(lang));
    }

    /** Family name, weight and style of a TrueType/OpenType file; null for anything else. */
    @Implementation
    protected static FontFileInfo getFontFileInfo0(String fileName) {
        try {
            RandomAccessFile f = new RandomAccessFile(fileName, "r");
            try {
                int version = f.readInt();
                if (version != 0x00010000 && version != 0x4F54544F /* OTTO */) return null;
                int numTables = f.readUnsignedShort();
                long nameOff = -1, os2Off = -1;
                for (int i = 0; i < numTables; i++) {
                    f.seek(12 + 16 * i);
                    int tag = f.readInt();
                    f.readInt();
                    long off = f.readInt() & 0xffffffffL;
                    if (tag == 0x6E616D65 /* name */) nameOff = off;
                    if (tag == 0x4F532F32 /* OS/2 */) os2Off = off;
                }
                if (nameOff < 0) return null;
                String family = nameRecord(f, nameOff, 1), sub = nameRecord(f, nameOff, 2);
                if (family == null) return null;
                int weight = 400;
                if (os2Off >= 0) {
                    f.seek(os2Off + 4);
                    weight = Math.max(100, Math.min(900, (f.readUnsignedShort() + 50) / 100 * 100));
                } else if (sub != null && sub.toLowerCase(Locale.ROOT).contains("bold")) {
                    weight = 700;
                }
                String lsub = sub == null ? "" : sub.toLowerCase(Locale.ROOT);
                String style = lsub.contains("italic") || lsub.contains("oblique") ? "italic" : "regular";
                return new FontFileInfo(fileName, family, Integer.toString(weight), style);
            } finally {
                f.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A name of the name table: Windows Unicode (UTF-16) first, else Macintosh Roman. */
    private static String nameRecord(RandomAccessFile f, long tableOff, int nameId) throws IOException {
        f.seek(tableOff + 2);
        int count = f.readUnsignedShort();
        int strings = f.readUnsignedShort();
        String mac = null;
        for (int i = 0; i < count; i++) {
            f.seek(tableOff + 6 + 12 * i);
            int platform = f.readUnsignedShort();
            f.readUnsignedShort();
            f.readUnsignedShort();
            int id = f.readUnsignedShort();
            int len = f.readUnsignedShort();
            int off = f.readUnsignedShort();
            if (id != nameId) continue;
            byte[] b = new byte[len];
            f.seek(tableOff + strings + off);
            f.readFully(b);
            if (platform == 3 || platform == 0) return new String(b, "UTF-16BE");
            if (platform == 1 && mac == null) mac = new String(b, "ISO-8859-1");
        }
        return mac;
    }
}
