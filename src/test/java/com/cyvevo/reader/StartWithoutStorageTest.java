/*
 * Checks a start on a device whose shared storage is not mounted. Start-up in the main process
 * records the need-sdcard reason. StartActivity then shows the initialization-error dialog with
 * the not-mounted message and starts no other screen.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyvevo.books.GlobalUtils;
import com.fentaria.reader.AppStart;
import com.fentaria.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartWithoutStorageTest {

    @Test
    public void startWithoutStorageShowsTheErrorAndGoesNowhere() {
        // a device whose shared storage is not mounted: the app starts in its main process
        RuntimeEnvironment.getApplication();
        AppStart.idle();
        // The cast to InitializationError reaches its reason, which must be the sdcard constant.
        assertEquals(GlobalUtils.INIT_MSG_NEED_SDCARD, ((GlobalUtils.InitializationError) GlobalUtils.getInitializationError()).reason);

        // StartActivity opens only after the error is recorded, so its dialog reports that error.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, FirstRun.launcher()).setup().get();
        AppStart.idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(start.getString(R.string.init_error_title), shadowOf(dialog).getTitle().toString());
        assertEquals(start.getString(R.string.init_msg_sdcard_not_mounted), shadowOf(dialog).getMessage().toString());
        // Nothing is started after the dialog.
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
