/*
 * Checks that a later start routes at once to the screen recorded as the start screen. After a
 * full first run the folders screen is recorded, and a new StartActivity, only created, must start
 * FoldersActivity without the set-up's progress views and finish.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.simpleandroid.FoldersActivity;
import com.fentaria.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartAgainTest {

    @Test
    public void laterStartRoutesAtOnceToTheRememberedScreen() throws Exception {
        // Runs a whole first start, so the set-up is done before the second start.
        FirstRun.complete();
        // the folders screen records itself as the start screen
        GlobalUtils.recordStartActivity("folder", null);

        // Only create() runs, so the routing must happen in onCreate, before start or resume.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, FirstRun.launcher()).create().get();

        // The progress bar is missing because a start that needs no set-up does not show the
        // progress layout.
        assertNull(start.findViewById(R.id.pb_load_progress));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(FoldersActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());
    }
}
