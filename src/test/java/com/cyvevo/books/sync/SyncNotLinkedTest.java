/*
 * Checks a manual sync when sync is enabled but no Dropbox account is linked. After checkSyncState
 * has had time to settle, a manual sync starts, and the test expects exactly one failure
 * notification and no sync result broadcast.
 */
package com.cyvevo.books.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvevo.settings.AppSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/** Sync switched on with no Dropbox account linked: a manual sync says so and runs no pass. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncNotLinkedTest {

    @Test
    public void manualSyncWithoutAccountReportsNotLinked() throws Exception {
        Device device = new Device("A book.\n");
        AppSettings.Dropbox.putSyncEnabled(true);
        SyncManager.checkSyncState(device.app);
        Device.settle();
        // Advances the main clock by 5 s so that delayed work posted by checkSyncState can run,
        // then settles again.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Device.settle();

        SyncManager.startManualSync(device.app);
        Device.settle();

        List<Notification> shown = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification must exist across both the state check and the manual sync.
        assertEquals(1, shown.size());
        assertEquals("Sync failed", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("No Dropbox account is linked", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // awaitSyncResult returns null only when no pass reported a result within its 40 rounds.
        assertNull(device.awaitSyncResult());
    }
}
