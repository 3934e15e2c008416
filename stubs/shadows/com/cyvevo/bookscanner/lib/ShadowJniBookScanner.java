/*
 * Scanner settings are kept in a static map under int handles that newScanner0 hands out, and the
 * other natives look them up by that handle, so delScanner0 makes the handle unknown afterwards.
 * scan0 first walks every listed folder into an ordered map of folder to sorted book files, then
 * adds the files not yet in the store, reporting new books in groups of ten, and finally drops
 * missing ones. stop0 only sets a volatile flag that the walk and both loops check between files.
 * scanFile0 adds or looks up a single file the same way.
 */
package com.cyvevo.bookscanner.lib;

import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.ShadowGlobalUtils;
import com.cyvevo.books.dataholder.LibraryStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stands for the natives of JniBookScanner (libpbbookshelf_jni): walks the white-listed folders
 * (black-listed ones and hidden ones left out) for the files of the formats the engine reads,
 * adds the new ones to the library database reached through the socket server, with title and
 * author read from the file where the format states them (FB2 title-info, EPUB package metadata,
 * HTML title; otherwise the file name), drops the books whose files are gone, and reports every
 * step to the callback, always ending with onScanFinished.
 */
@Implements(JniBookScanner.class)
public class ShadowJniBookScanner {

    /** Error code: the library database could not be reached. */
    public static final int ERR_NO_DATABASE = 2;
    private static final int NEW_BOOKS_PORTION = 10;

    private static final class Scanner {
        String[] white, black;
        String socketPath;
        volatile boolean stop;
    }

    private static final Map<Integer, Scanner> sScanners = new HashMap<Integer, Scanner>();
    private static int sNextHandle = 1;

    @Implementation
    protected static int newScanner0(int ptr, String[] whitelist, String[] blacklist, String profileDirectory,
            String[] resourceDirs, String socketPath) {
        Scanner s = new Scanner();
        s.white = whitelist;
        s.black = blacklist;
        s.socketPath = socketPath;
        synchronized (sScanners) {
            sScanners.put(sNextHandle, s);
            return sNextHandle++;
        }
    }

    @Implementation
    protected static int delScanner0(int ptr) {
        synchronized (sScanners) {
            sScanners.remove(ptr);
        }
        return 0;
    }

    private static Scanner scanner(int ptr) {
        synchronized (sScanners) {
            return sScanners.get(ptr);
        }
    }

    @Implementation
    protected void stop0(int ptr) {
        Scanner s = scanner(ptr);
        if (s != null) s.stop = true;
    }

    /** The file that failed in an earlier, interrupted scan (failsFilePath) is skipped. */
    @Implementation
    protected void scan0(int ptr, String failsFilePath, OnScanProgressCallback cb) throws NativeServiceException {
        Scanner s = scanner(ptr);
        LibraryStore store = s == null ? null : LibraryStore.viaSocket(s.socketPath);
        if (store == null) {
            cb.onScanFinished();
            throw new NativeServiceException("no library database", ERR_NO_DATABASE);
        }
        s.stop = false;
        try {
            cb.fsScannerStart();
            Map<String, List<File>> dirs = new LinkedHashMap<String, List<File>>();
            int[] found = { 0 };
            for (String w : s.white) {
                if (!s.stop) walk(new File(w), s, dirs, found, cb);
            }
            cb.fsScannerEnd();
            cb.onStartedScan(dirs.size(), found[0]);
            int portion = 0;
            for (Map.Entry<String, List<File>> d : dirs.entrySet()) {
                if (s.stop) break;
                cb.onStartedScanDir(d.getKey());
                for (File f : d.getValue()) {
                    if (s.stop) break;
                    cb.onStartedScanFile(f.getPath());
                    if (f.getPath().equals(failsFilePath) || store.byPath(f.getPath()) != null) continue;
                    addBook(store, f);
                    if (++portion == NEW_BOOKS_PORTION) {
                        cb.onFoundNewBooks(portion);
                        portion = 0;
                    }
                }
            }
            if (portion > 0) cb.onFoundNewBooks(portion);
            if (!s.stop) dropMissing(store, s);
        } finally {
            cb.onScanFinished();
        }
    }

    private static void walk(File dir, Scanner s, Map<String, List<File>> dirs, int[] found, OnScanProgressCallback cb) {
        if (s.stop || isBlack(dir.getPath(), s)) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        java.util.Arrays.sort(files);
        List<File> books = new ArrayList<File>();
        List<File> subdirs = new ArrayList<File>();
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) subdirs.add(f);
            else if (ShadowGlobalUtils.formatOf(f.getName()) != null) books.add(f);
        }
        if (!books.isEmpty()) {
            dirs.put(dir.getPath(), books);
            found[0] += books.size();
            cb.fsFoundFiles(found[0]);
        }
        for (File d : subdirs) walk(d, s, dirs, found, cb);
    }

    private static boolean under(String path, String dir) {
        return path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/");
    }

    /** The nearest listed folder above path decides: a white-listed folder under a black-listed one is scanned. */
    private static boolean isBlack(String path, Scanner s) {
        int white = -1, black = -1;
        for (String w : s.white) {
            if (under(path, w)) white = Math.max(white, w.length());
        }
        for (String b : s.black) {
            if (under(path, b)) black = Math.max(black, b.length());
        }
        return black >= 0 && black >= white;
    }

    /** Books in the scanned folders whose files no longer exist leave the library. */
    private static void dropMissing(LibraryStore store, Scanner s) {
        List<String> gone = new ArrayList<String>();
        synchronized (store) {
            for (LibraryStore.Book b : store.books().values()) {
                for (String p : b.paths) {
                    boolean scanned = false;
                    for (String w : s.white) scanned |= under(p, w);
                    if (scanned && !isBlack(p, s) && !new File(p).exists()) gone.add(p);
                }
            }
        }
        for (String p : gone) store.removePath(p);
    }

    @Implementation
    protected long scanFile0(int ptr, String filePath) {
        Scanner s = scanner(ptr);
        LibraryStore store = s == null ? null : LibraryStore.viaSocket(s.socketPath);
        File f = new File(filePath);
        if (store == null || !f.isFile() || ShadowGlobalUtils.formatOf(f.getName()) == null) return 0;
        LibraryStore.Book b = store.byPath(f.getPath());
        return b != null ? b.id : addBook(store, f);
    }

    private static long addBook(LibraryStore store, File f) {
        String[] format = ShadowGlobalUtils.formatOf(f.getName());
        String[] meta = { null, null, null, null };
        try {
            if (format[0].equals("fb2")) {
                InputStream in = new FileInputStream(f);
                try {
                    readFb2(in, meta);
                } finally {
                    in.close();
                }
            } else if (format[0].equals("fb2.zip")) {
                ZipInputStream zin = new ZipInputStream(new FileInputStream(f));
                try {
                    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                        if (e.getName().toLowerCase().endsWith(".fb2")) {
                            readFb2(zin, meta);
                            break;
                        }
                    }
                } finally {
                    zin.close();
                }
            } else if (format[0].equals("epub")) {
                readEpub(f, meta);
            } else if (format[1].equals("text/html")) {
                readHtmlTitle(f, meta);
            }
        } catch (Exception e) {
            // a file whose metadata can't be read is still a book, named after the file
        }
        synchronized (store) {
            LibraryStore.Book b = store.add(f.getPath());
            String name = f.getName();
            b.title = meta[0] != null && meta[0].trim().length() > 0 ? meta[0].trim()
                    : name.substring(0, name.length() - format[0].length() - 1);
            b.author = meta[1];
            b.genres = meta[2];
            b.series = meta[3];
            b.mime = format[1];
            b.length = (int) f.length();
            b.hash = md5(f);
            store.commit();
            return b.id;
        }
    }

    private static XmlPullParser parser(InputStream in) throws Exception {
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(in, null);
        return p;
    }

    private static String local(String name) {
        return name.substring(name.indexOf(':') + 1);
    }

    /** FB2: description/title-info: book-title, author (first, middle, last name), genre, sequence. */
    private static void readFb2(InputStream in, String[] meta) throws Exception {
        XmlPullParser p = parser(in);
        boolean titleInfo = false;
        StringBuilder author = null;
        List<String> authors = new ArrayList<String>(), genres = new ArrayList<String>();
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String n = local(p.getName());
                if (n.equals("title-info")) titleInfo = true;
                else if (!titleInfo) continue;
                else if (n.equals("book-title")) meta[0] = p.nextText();
                else if (n.equals("author")) author = new StringBuilder();
                else if (author != null && (n.equals("first-name") || n.equals("middle-name") || n.equals("last-name"))) {
                    String t = p.nextText().trim();
                    if (t.length() > 0) author.append(author.length() > 0 ? " " : "").append(t);
                } else if (n.equals("genre")) genres.add(p.nextText().trim());
                else if (n.equals("sequence") && meta[3] == null) meta[3] = p.getAttributeValue(null, "name");
            } else if (ev == XmlPullParser.END_TAG) {
                String n = local(p.getName());
                if (n.equals("title-info")) break;
                if (n.equals("author") && author != null) {
                    if (author.length() > 0) authors.add(author.toString());
                    author = null;
                }
            }
        }
        if (!authors.isEmpty()) meta[1] = join(authors);
        if (!genres.isEmpty()) meta[2] = join(genres);
    }

    /** EPUB: the package document named by META-INF/container.xml: dc:title, dc:creator. */
    private static void readEpub(File f, String[] meta) throws Exception {
        ZipFile zip = new ZipFile(f);
        try {
            ZipEntry container = zip.getEntry("META-INF/container.xml");
            if (container == null) return;
            String opf = null;
            XmlPullParser p = parser(zip.getInputStream(container));
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT && opf == null; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG && local(p.getName()).equals("rootfile")) {
                    opf = p.getAttributeValue(null, "full-path");
                }
            }
            ZipEntry pkg = opf == null ? null : zip.getEntry(opf);
            if (pkg == null) return;
            List<String> authors = new ArrayList<String>();
            p = parser(zip.getInputStream(pkg));
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    String n = local(p.getName());
                    if (n.equals("title") && meta[0] == null) meta[0] = p.nextText();
                    else if (n.equals("creator")) authors.add(p.nextText().trim());
                    else if (n.equals("subject")) meta[2] = meta[2] == null ? p.nextText() : meta[2] + ", " + p.nextText();
                } else if (ev == XmlPullParser.END_TAG && local(p.getName()).equals("metadata")) {
                    break;
                }
            }
            if (!authors.isEmpty()) meta[1] = join(authors);
        } finally {
            zip.close();
        }
    }

    private static void readHtmlTitle(File f, String[] meta) throws IOException {
        byte[] head = new byte[(int) Math.min(f.length(), 8192)];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0, n;
            while (off < head.length && (n = in.read(head, off, head.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        String s = new String(head, "UTF-8");
        String ls = s.toLowerCase();
        int a = ls.indexOf("<title>"), b = ls.indexOf("</title>");
        if (a >= 0 && b > a) meta[0] = s.substring(a + 7, b).replaceAll("\\s+", " ");
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) sb.append(sb.length() > 0 ? ", " : "").append(s);
        return sb.toString();
    }

    private static String md5(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
