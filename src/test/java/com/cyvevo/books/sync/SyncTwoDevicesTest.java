/*
 * Runs one test method in two roles chosen by the sync.device system property. Without it, the
 * test clears a remote folder, links a device, marks the book favourite and waits for a sync
 * result with one .pbsync file uploaded. It then runs itself in a child JVM with
 * sync.device=second and requires that process to exit 0. In the child, a fresh device with the
 * same book links, starts a sync and must end with the book marked favourite. The two roles share
 * nothing but the remote folder path, passed on through dropbox.remote.
 */
package com.cyvevo.books.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fentaria.reader.AppStart;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Two app data folders sharing one Dropbox folder: a book marked favourite on the first device
 * is synced up (tag changed), and after the second device's sync (sync switched on) it is
 * favourite there too. The second device is a fresh JVM, as another device's process would be.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncTwoDevicesTest {

    /**
     * Both roles build their device from this same text, so each data folder holds an identical
     * book.
     */
    private static final String BOOK = "It is a truth universally acknowledged.\n";

    @Test
    public void favouriteMarkedOnOneDeviceShowsOnTheOther() throws Exception {
        if ("second".equals(System.getProperty("sync.device"))) {
            secondDevice();
            return;
        }
        File remote = new File("target/sync-remote").getAbsoluteFile();
        deleteTree(remote);
        System.setProperty("dropbox.remote", remote.getPath());

        Device first = new Device(BOOK);
        first.link();
        first.markFavourite();
        Intent result = first.awaitSyncResult();
        assertNotNull("no sync pass on the first device", result);
        String[] uploaded = new File(remote, "sync/default").list();
        assertNotNull(uploaded);
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0].endsWith(".pbsync"));

        assertEquals(0, runSecondDevice(SyncTwoDevicesTest.class, remote));
    }

    private void secondDevice() throws Exception {
        Device second = new Device(BOOK);
        assertFalse(second.book().isFavorite());
        second.link();
        // The second device starts the sync itself with REQUEST_SYNC_ON, the value the settings
        // test expects in the start-sync broadcast sent when sync is switched on.
        SyncManager.startAutoSync(second.app, SyncManager.REQUEST_SYNC_ON);
        Intent result = second.awaitSyncResult();
        assertNotNull("no sync pass on the second device", result);
        assertNull(result.getStringExtra(SyncManager.EXTRA_SYNC_ERROR));
        // The result must name exactly this device's one book id; together with the error check
        // above, this shows the pass touched that book and no other.
        assertArrayEquals(new long[] { second.bookId }, result.getLongArrayExtra(SyncManager.EXTRA_BOOK_IDS));
        assertTrue(second.book().isFavorite());
    }

    /** Runs the test class again in a new JVM as the second device (sync.device=second). */
    static int runSecondDevice(Class<?> test, File remote) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The child uses the same Java installation and, under Surefire, the test class path;
        // outside Surefire it falls back to java.class.path.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        // The preinstrumented-jars setting is passed on only when it is set, so the child's
        // Robolectric setup follows the parent's.
        if (System.getProperty("robolectric.usePreinstrumentedJars") != null) {
            cmd.add("-Drobolectric.usePreinstrumentedJars=" + System.getProperty("robolectric.usePreinstrumentedJars"));
        }
        cmd.add("-Dsync.device=second");
        cmd.add("-Ddropbox.remote=" + remote.getPath());
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(test.getName());
        // Standard error is merged into the output stream and every line is echoed with a prefix.
        // Draining the output before waitFor keeps a child that fills the pipe from blocking.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null;) {
                System.out.println("second device: " + line);
            }
        }
        // JUnitCore run as a main class exits with 0 only when all its tests pass, so any failure
        // in the second role shows up here as a non-zero code.
        return p.waitFor();
    }

    /**
     * Deletes depth first so each directory is empty before its own delete. For a missing path,
     * listFiles returns null and the delete fails without an exception, so clearing an absent
     * folder does nothing.
     */
    static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) deleteTree(c);
        }
        f.delete();
    }
}
