/*
 * Drives the library settings activity the way a user would, after setting dropbox.remote to a
 * folder under target before the app starts. It starts the app with an empty process name, routes
 * the first start, opens the settings and enters the sync screen. It then taps the sync switch,
 * opens the sign-in activity that was started, and pauses and resumes the settings before reading
 * the switch. Sync state is checked on the screen, in AppSettings and in the last start-sync
 * broadcast; finally log out is tapped and the same state must read off.
 */
package com.cyvevo.books.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity;
import com.cyvevo.settings.AppSettings;
import com.dropbox.client2.android.AuthActivity;
import com.fentaria.reader.AppStart;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sync settings link a Dropbox account: switching sync on signs in first and turns sync on
 * when the sign-in comes back, which starts a sync; logging out unlinks and turns sync off.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SyncSettingsTest {

    /** Taps the row of the preference with the key in the list of the screen showing. */
    private static void tap(LibrarySettingsActivity settings, String key) {
        // The row is found by adapter position, not by child view. It is clicked with a null view,
        // so only the position and id reach the list's click handling.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                list.performItemClick(null, i, rows.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        // This is reached when no row on the screen now showing has the key, for example when the
        // nested screen holding it has not been entered.
        throw new AssertionError("no " + key + " on the screen");
    }

    /**
     * A row matches only if it is a CheckBoxPreference and has the SYNC_ENABLED key, so a row of
     * another type with that key is skipped.
     */
    private static CheckBoxPreference syncBox(LibrarySettingsActivity settings) {
        ListAdapter rows = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof CheckBoxPreference
                    && AppSettings.Dropbox.SYNC_ENABLED.equals(((Preference) rows.getItem(i)).getKey())) {
                return (CheckBoxPreference) rows.getItem(i);
            }
        }
        throw new AssertionError("no sync switch");
    }

    @Test
    public void switchingSyncOnLinksTheAccountAndLogOutUnlinks() throws Exception {
        System.setProperty("dropbox.remote", new java.io.File("target/sync-remote-settings").getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = AppStart.start("");
        AppStart.route(null); // first start: StartActivity migrates
        ActivityController<LibrarySettingsActivity> c = Robolectric.buildActivity(LibrarySettingsActivity.class,
                new Intent().setClassName(app, LibrarySettingsActivity.class.getName())).setup();
        AppStart.idle();
        LibrarySettingsActivity settings = c.get();
        // The sync switch is not on the first screen, so the sync_preference row is tapped first
        // to bring up the screen that holds it.
        tap(settings, "sync_preference");

        tap(settings, AppSettings.Dropbox.SYNC_ENABLED);
        // The box must still be off right after the tap; the only effect so far should be the
        // start of the Dropbox AuthActivity, which the next lines check.
        assertFalse(syncBox(settings).isChecked());
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        AppStart.open(signIn);
        // Returns the settings to the front as happens when the sign-in screen closes. The main
        // looper then idles for a second so posted work runs before the switch is read.
        c.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(syncBox(settings).isChecked());
        assertTrue(AppSettings.Dropbox.isSyncEnabled());
        assertTrue(SyncManager.getInstance().isLinked());
        assertTrue(AppSettings.Dropbox.getAccessSecret() != null);
        // Keeps the last ACTION_START_SYNC broadcast the app sent. If none was sent, start stays
        // null and the next line throws NullPointerException instead of an assertion message.
        Intent start = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (SyncManager.ACTION_START_SYNC.equals(sent.getAction())) start = sent;
        }
        assertEquals(SyncManager.REQUEST_SYNC_ON, start.getIntExtra(SyncManager.EXTRA_SYNC_INFO, 0));

        tap(settings, "pref_dropbox_sync_logout");
        assertFalse(syncBox(settings).isChecked());
        assertFalse(AppSettings.Dropbox.isSyncEnabled());
        assertNull(AppSettings.Dropbox.getAccessSecret());
    }
}
