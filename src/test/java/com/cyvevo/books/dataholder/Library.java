package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.reader.FirstRun;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A device with a few books in a folder of its shared storage, the app started on it, and the
 * library's side of ReaderDataService: scans and BooksRequest.
 */
final class Library {

    private Library() {
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Books");
    }

    /** Puts a plain-text book, an FB2, an EPUB and a file of an unknown type in the folder. */
    static void fill() throws IOException {
        folder().mkdirs();
        write("sea-story.txt", "Call me Ishmael.");
        write("war.fb2", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<genre>prose_classic</genre><author><first-name>Leo</first-name><last-name>Tolstoy</last-name></author>"
                + "<book-title>War and Peace</book-title></title-info></description><body><p>Well, Prince.</p></body></FictionBook>");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder(), "alice.epub")));
        entry(zip, "mimetype", "application/epub+zip");
        entry(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
        entry(zip, "OEBPS/content.opf", "<package xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><metadata>"
                + "<dc:title>Alice in Wonderland</dc:title><dc:creator>Lewis Carroll</dc:creator></metadata></package>");
        zip.close();
        write("notes.xyz", "not a book");
    }

    static void write(String name, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(folder(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** First start of the app, then the scan that every later start of a process asks for. */
    static void startAndScan() throws Exception {
        FirstRun.complete();
        scan();
    }

    /** Asks ReaderDataService for a full scan, as the app does, and waits for its end. */
    static void scan() throws Exception {
        scanAfter(new Intent(GlobalUtils.ACTION_SCANNER_SCAN).setClass(FirstRun.app(), ReaderDataService.class)
                .putExtra(GlobalUtils.EXTRA_ACTION, GlobalUtils.ACTION_SCAN_FORCE));
    }

    /** Sends the intent (a service start or a broadcast) and waits for the scan it leads to. */
    static void scanAfter(Intent intent) throws Exception {
        final AtomicInteger done = new AtomicInteger();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.incrementAndGet();
            }
        };
        Context app = FirstRun.app();
        app.registerReceiver(r, new IntentFilter(GlobalUtils.ACTION_BOOK_SCANNER_SCAN_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
        if (intent.getComponent() != null) app.startService(intent);
        else app.sendBroadcast(intent);
        waitFor(done);
        app.unregisterReceiver(r);
    }

    /** Waits for ReaderDataService to report the single-file scan of a file in the folder. */
    static void waitForScanOf(final String name) throws Exception {
        final AtomicInteger done = new AtomicInteger();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData().getPath().endsWith("/" + name)) done.incrementAndGet();
            }
        };
        IntentFilter filter = new IntentFilter(GlobalUtils.ACTION_SCANNER_SCAN_FILE_COMPLETED);
        filter.addDataScheme("file");
        FirstRun.app().registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
        waitFor(done);
        FirstRun.app().unregisterReceiver(r);
    }

    static void waitFor(AtomicInteger done) throws InterruptedException {
        // counted, not timed: the clock stands still here while nothing is queued
        for (int i = 0; done.get() == 0 && i < 1000; i++) {
            AppStart.idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.get() > 0);
    }

    /** BooksRequest as the library binds it, with the database opened for this process. */
    static BooksRequest books() throws Exception {
        final AtomicReference<IBinder> binder = new AtomicReference<IBinder>();
        Intent intent = new Intent(FirstRun.app(), ReaderDataService.class).setAction(ReaderDataService.ACTION_BIND_BOOK_REQUEST);
        FirstRun.app().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppStart.idle();
        BooksRequest br = BooksRequest.Stub.asInterface(binder.get());
        RpcErrorState err = new RpcErrorState();
        br.openDb(err);
        assertEquals(0, err.err);
        return br;
    }

    /** The books of a selection, in its order. */
    static BookT[] select(BooksRequest br, SortFilterState sfs) throws Exception {
        RpcErrorState err = new RpcErrorState();
        int count = br.getCountBooks(sfs, true, err);
        long[] ids = br.getBooks(0, count, sfs, true, err);
        BookT[] books = br.getRealBooks(ids, true, err);
        assertEquals(0, err.err);
        return books;
    }

    static String titles(BookT[] books) {
        StringBuilder sb = new StringBuilder();
        for (BookT b : books) sb.append(sb.length() > 0 ? " | " : "").append(b.getTitle());
        return sb.toString();
    }
}
