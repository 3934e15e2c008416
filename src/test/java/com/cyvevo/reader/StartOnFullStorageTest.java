/*
 * Checks a first start whose default settings cannot be written because the storage is full. The
 * StartActivity process is started, and the settings file in the resource directory is pointed at
 * a device that fails every write. The launch is then polled until a screen starts or a dialog
 * appears. The test expects an initialization error, a dialog carrying the system's no-space
 * message, no next screen, and no stored set-up version, which makes the next start run set-up
 * again.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cyvevo.books.GlobalUtils;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * With lazy loading on, Robolectric creates the application only when something first asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartOnFullStorageTest {

    @Test
    public void firstStartOnFullStorageShowsTheErrorAndSetsUpAgainNextTime() throws Exception {
        // The process comes up before the resource directory is looked up on the next line, so the
        // link is made inside it.
        AppStart.start(AppStart.processOf(StartActivity.class));
        // the storage is full where the default settings are copied to
        Files.createSymbolicLink(new File(GlobalUtils.getResourcesDir(), "settings-app-dflt.ini").toPath(), Paths.get("/dev/full"));
        // setup() drives the activity through create, start and resume with the first-run launch
        // intent.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, FirstRun.launcher()).setup().get();
        Intent next = null;
        // Polls at most 1000 rounds of 20 ms, about 20 seconds, and stops early once a screen has
        // started or a dialog exists. AppStart.idle runs pending work, and the sleep gives other
        // threads time to run.
        for (int i = 0; i < 1000 && next == null && ShadowAlertDialog.getLatestDialog() == null; i++) {
            AppStart.idle();
            Thread.sleep(20);
            next = shadowOf(start).getNextStartedActivity();
        }

        // The start stops at the error and moves to no other screen.
        assertNull(next);
        assertNotNull(GlobalUtils.getInitializationError());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Writing to the full device fails with the system's no-space error, and its text reaches
        // the dialog.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("No space left on device"));
        // no set-up version is stored, so the next start sets up again
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(start).getInt("app_resources_version", 0));
    }
}
