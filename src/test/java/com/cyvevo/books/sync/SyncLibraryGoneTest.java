package com.cyvevo.books.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvevo.books.GlobalUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** A sync pass whose library cannot be opened fails and is not counted as the last sync. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncLibraryGoneTest {

    @Test
    public void manualSyncWithoutTheLibraryDatabaseIsNotCountedAsDone() throws Exception {
        System.setProperty("dropbox.remote", new File("target/sync-remote-gone").getAbsolutePath());
        Device device = new Device("A book.\n");
        device.link();
        // the library's database was removed from the shared storage
        assertTrue(new File(GlobalUtils.getDatabaseFile()).delete());

        SyncManager.startManualSync(device.app);
        assertNotNull("no sync pass", device.awaitSyncResult());

        assertEquals(0, SyncService.lastSyncTime);
    }
}
