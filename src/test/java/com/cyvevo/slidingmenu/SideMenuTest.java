/*
 * Opens AboutActivity after a first start with mounted storage and checks its side menu. The home
 * button must slide the menu out with Library shown and About marked. Tapping Library must close
 * the menu, start the library and finish About.
 */
package com.cyvevo.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.cyvevo.bookutils.activities.AboutActivity;
import com.fentaria.reader.AppStart;
import com.jeremyfeinstein.slidingmenu.lib.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A screen on BaseSlidingActivity (About) with its side menu: the action bar's home button slides
 * the menu out, and tapping "Library" there starts the library in place of this screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SideMenuTest {

    @Test
    public void homeOpensTheMenuAndAnEntryStartsItsScreen() throws Exception {
        // Storage is mounted so start-up passes the sdcard check that StartWithoutStorageTest
        // shows failing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppStart.start("");
        AppStart.route(null); // first start: StartActivity migrates
        // About is opened by class name in the app's package.
        AboutActivity about = AppStart.open(new Intent().setClassName(AppStart.PACKAGE, AboutActivity.class.getName()));
        assertFalse(about.getSlidingMenu().isMenuShowing());

        about.findViewById(R.id.cab_home).performClick();
        // One second of looper time lets the menu's slide finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(about.getSlidingMenu().isMenuShowing());
        View library = about.findViewById(R.id.menu_item_library);
        assertTrue(library.isShown());
        // The mark on the About entry shows the current screen.
        assertEquals(View.VISIBLE, about.findViewById(R.id.menu_item_about).findViewById(R.id.menu_item_mark).getVisibility());
        AppStart.shot(about, "side-menu");

        library.performClick();
        AppStart.idle();
        // The menu closes before the library starts.
        assertFalse(about.getSlidingMenu().isMenuShowing());
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals("com.cyvevo.bookstall.LibraryActivity", next.getComponent().getClassName());
        // About finishes, so the library takes its place instead of stacking on it.
        assertTrue(about.isFinishing());
    }
}
