package com.cyvevo.bookland;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.fentaria.reader.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's first start before the store is opened, as the launcher makes it: StartActivity in
 * the main process sets the app up on fresh data. Run by StoreTests in a JVM of its own (a process
 * of its own); the data it leaves on disk is copied to -Dstore.firstrun.out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreFirstRun {

    @Test
    public void firstStart() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = AppStart.start(AppStart.processOf("com.cyvevo.reader.StartActivity"));
        Intent next = AppStart.route(null);
        for (int i = 0; next == null && i < 300; i++) {
            AppStart.idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the first start did not finish", next);
        File out = new File(System.getProperty("store.firstrun.out"));
        StoreTests.copy(app.getDataDir(), new File(out, "data"));
        StoreTests.copy(Environment.getExternalStorageDirectory(), new File(out, "external"));
    }
}
