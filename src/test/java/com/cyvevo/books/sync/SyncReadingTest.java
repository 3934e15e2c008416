package com.cyvevo.books.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Two devices sharing one Dropbox folder, reading: a page reached and a bookmark made in the
 * reader of the first are synced up by the reader's sync command, and after the second device's
 * sync its reader opens the book on that page, with that bookmark. The second device is a fresh
 * JVM, as another device's process would be.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncReadingTest {

    @Test
    public void positionAndBookmarkMadeOnOneDeviceShowOnTheOther() throws Exception {
        if ("second".equals(System.getProperty("sync.device"))) {
            secondDevice();
            return;
        }
        File remote = new File("target/sync-remote-reading").getAbsoluteFile();
        SyncTwoDevicesTest.deleteTree(remote);
        System.setProperty("dropbox.remote", remote.getPath());

        Device first = new Device(book(), ":viewer");
        first.link();
        ReaderActivity reader = first.read();
        assertEquals(0, Device.screen(reader));
        reader.onAction(Cmd.GoPageDn);
        assertEquals(1, Device.screen(reader));
        reader.onAction(Cmd.BookmarkToggle);
        reader.onAction(Cmd.GoPageDn);
        assertEquals(2, Device.screen(reader));
        first.states.clear();
        reader.onAction(Cmd.SyncWithCloud);
        assertNotNull("no sync pass on the first device", first.awaitSyncResult());

        assertEquals(0, SyncTwoDevicesTest.runSecondDevice(SyncReadingTest.class, remote));
    }

    private void secondDevice() throws Exception {
        Device second = new Device(book(), ":viewer");
        second.link();
        ReaderActivity reader = second.read();
        assertEquals(0, Device.screen(reader));
        // the reader's start syncs; the synced book closes the reader to open it again
        Intent result = second.awaitSyncResult();
        assertNotNull("no sync pass on the second device", result);
        assertArrayEquals(new long[] { second.bookId }, result.getLongArrayExtra(SyncManager.EXTRA_BOOK_IDS));
        assertTrue(reader.isFinishing());

        reader = second.read();
        assertEquals(2, Device.screen(reader));
        assertEquals(1, ReaderContext.getDocument().getBookmarks().size());
    }

    /** A plain-text book of a few screens. */
    private static String book() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 60; i++) {
            sb.append("Paragraph ").append(i).append(" of the book, long enough to wrap over a line or two.\n");
        }
        return sb.toString();
    }
}
