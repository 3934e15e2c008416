/*
 * Writes a plain-text book to external storage, opens it in the reader through the app's routing,
 * and waits until the reader has a document. It then sends two sync-result broadcasts, the first
 * naming another book id and the second naming the open book's id. After each one it checks
 * whether the reader is finishing, and after the second it also checks the latest toast.
 */
package com.cyvevo.books.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** A sync pass that updated the book open in the reader closes the reader so that it opens again with the synced data; other books leave it open. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncReaderRestartTest {

    @Test
    public void syncOfTheOpenBookRestartsTheReader() throws Exception {
        Application app = AppStart.start(AppStart.processOf(ReaderActivity.class));
        File book = new File(Environment.getExternalStorageDirectory(), "Fentaria/Book.txt");
        book.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write("It is a truth universally acknowledged.\n".getBytes("UTF-8"));
        }
        ReaderActivity reader = AppStart.open(AppStart.route(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))));
        // Loading is not finished when open returns, so the loop idles the app's queues and then
        // the main looper in 100 ms steps, for at most 50 rounds. If no document has appeared by
        // then, getDocument() below returns null and the test fails there.
        for (int i = 0; i < 50 && ReaderContext.getDocument() == null; i++) {
            AppStart.idle();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        long id = ReaderContext.getDocument().getDbId();

        // id + 1 can never equal the open book's id, so this broadcast names only a different book
        // and must leave the reader running.
        SyncManager.sendSyncResultBroadcast(app, new long[] { id + 1 }, null);
        AppStart.idle();
        assertFalse(reader.isFinishing());

        SyncManager.sendSyncResultBroadcast(app, new long[] { id }, null);
        AppStart.idle();
        assertTrue(reader.isFinishing());
        assertEquals(app.getString(com.cyvevo.bookviewer.R.string.msg_cloud_sync_restart), ShadowToast.getTextOfLatestToast());
    }
}
