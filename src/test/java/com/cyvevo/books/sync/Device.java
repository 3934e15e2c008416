/*
 * Sets up one app instance for the sync tests and gives them helpers to drive it. The constructor
 * starts the app in a process, writes and scans one book to learn its library id, records every
 * sync-state broadcast, and reports a connected Wi-Fi network. Calls into the book database go
 * through offMain, which runs them on a worker thread while the test thread keeps turning the main
 * looper, since the service side may need that looper to answer. The usual path is link followed
 * by awaitSyncResult: link enables Dropbox sync and completes sign-in, and awaitSyncResult polls
 * the recorded states for a result.
 */
package com.cyvevo.books.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderView;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** One device of the sync tests: the app started in the main process (or the given one), with one book in its library. */
final class Device {

    final Application app;
    final File book;
    final long bookId;
    /**
     * This list fills from the constructor onward and is never cleared, so awaitSyncResult can
     * find a result that was broadcast before it was called.
     */
    final List<Intent> states = new ArrayList<Intent>();

    Device(String bookText) throws Exception {
        // An empty process name selects the main process.
        this(bookText, "");
    }

    Device(String bookText, String process) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = AppStart.start(process);
        // Only the main process goes through the first-start route; a device in another process,
        // such as the reader's, skips it.
        if (process.isEmpty()) {
            AppStart.route(null); // first start: StartActivity migrates
        }
        // The receiver is registered before the book is scanned or synced, so no state broadcast
        // from those steps is missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent);
            }
        }, new IntentFilter(SyncManager.ACTION_SYNC_STATE), Context.RECEIVER_NOT_EXPORTED);
        book = new File(Environment.getExternalStorageDirectory(), "Fentaria/Book.txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(bookText.getBytes("UTF-8"));
        }
        // The one-element array lets the anonymous receiver hand back the intent; it keeps the
        // last completion seen.
        final Intent[] scanned = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanned[0] = intent;
            }
        }, scanned(), Context.RECEIVER_NOT_EXPORTED);
        GlobalUtils.scanFile(app, book.getPath(), null, null);
        // One idle pass is expected to run the scan and deliver its broadcast; if it does not,
        // scanned[0] stays null and the next line throws.
        AppStart.idle();
        // The id is -1 when the broadcast lacks this extra.
        bookId = scanned[0].getLongExtra("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_SCANNED", -1);
        // From here on, ConnectivityManager reports a connected Wi-Fi network for the rest of the
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    private static IntentFilter scanned() {
        IntentFilter filter = new IntentFilter("com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
        filter.addDataScheme("file");
        return filter;
    }

    /** Turns the main looper for a while; the services' own threads (which may wait for it) run meanwhile. */
    static void settle() throws InterruptedException {
        // Twenty-five rounds of 20 ms give the worker threads about half a second of real time,
        // and the main looper is drained in each round.
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Runs a call off the main thread (as the app's binder clients must) while the main looper turns. */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // The loop polls instead of blocking on get, because the main thread must keep idling;
        // otherwise a call that waits for the main looper would never finish.
        while (!task.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // An exception thrown by the call comes back wrapped in an ExecutionException.
        return task.get();
    }

    BooksRequest books(final BooksRequestClient client) {
        // prepare must run before getBooksRequest, and the caller releases the client afterwards.
        client.prepare();
        return client.getBooksRequest();
    }

    BookT book() throws Exception {
        return offMain(new Callable<BookT>() {
            @Override
            public BookT call() throws Exception {
                BooksRequestClient client = new BooksRequestClient(app);
                try {
                    return books(client).getRealBooks(new long[] { bookId }, true, new RpcErrorState())[0];
                } finally {
                    // The client is released in finally, so the binding ends even when the call
                    // throws.
                    client.release(app);
                }
            }
        });
    }

    void markFavourite() throws Exception {
        offMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BooksRequestClient client = new BooksRequestClient(app);
                try {
                    // Like book(), this uses a fresh client for the single call.
                    books(client).setTag(bookId, BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "true", true, new RpcErrorState());
                } finally {
                    client.release(app);
                }
                return null;
            }
        });
    }

    /** Opens the book in the reader (this device runs the reader's process) as a file manager would. */
    ReaderActivity read() {
        // The view intent carries a file Uri for the book that the constructor wrote.
        return AppStart.open(AppStart.route(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))));
    }

    /** The screen the reader shows, once its page is drawn. */
    static int screen(ReaderActivity reader) {
        // Each of up to 500 rounds advances the main clock by 10 ms, so about 5 s of app time
        // passes before the method gives up and returns -1.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            AppStart.idle();
            View v = reader.getWindow().getDecorView();
            // Drawing into a bitmap forces layout and rendering so that a page can be positioned;
            // max(1, …) is needed because createBitmap rejects a zero width or height before
            // layout.
            v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
            // The frame and the primary reader may still be null early on, so the loop keeps
            // polling until a resolved position exists.
            ReaderView rw = reader.frame == null ? null : reader.frame.getPrimaryReader();
            if (rw != null && rw.smgr.getCurrPos() != null && rw.smgr.getCurrPos().isResolved()) {
                return rw.smgr.getCurrPos().getScreNo();
            }
        }
        return -1;
    }

    /** Links the Dropbox account as the sync settings do: sign-in, then its result taken on return. */
    void link() throws Exception {
        com.cyvevo.settings.AppSettings.Dropbox.putSyncEnabled(true);
        SyncManager.getInstance().updateCurrentManager(true);
        SyncManager.getInstance().startAuthentication(app);
        // The sign-in activity started by startAuthentication is opened before
        // authenticationSuccessful is called, in the same order the settings go through.
        AppStart.open(shadowOf(app).getNextStartedActivity());
        SyncManager.getInstance().authenticationSuccessful(app);
    }

    /**
     * Lets the broadcasts, the delayed requests and the services run until a sync pass
     * reported its result (or 40 s of the app's time passed).
     */
    Intent awaitSyncResult() throws Exception {
        // Each of up to 40 rounds ends with 1 s of main-looper time, which makes up the 40 s
        // limit.
        for (int i = 0; i < 40; i++) {
            settle();
            // While a pass is running, up to 100 more settle rounds let it finish before the
            // states are checked.
            for (int w = 0; w < 100 && SyncService.isSyncingNow; w++) {
                settle();
            }
            for (Intent s : states) {
                // Any result broadcast counts, including one sent before this call, since the
                // states list is never cleared.
                if (s.getIntExtra(SyncManager.EXTRA_SYNC_INFO, 0) == SyncManager.SYNC_RESULT) return s;
            }
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        // Null means no pass reported a result in time; callers check it with assertNotNull or
        // assertNull.
        return null;
    }
}
