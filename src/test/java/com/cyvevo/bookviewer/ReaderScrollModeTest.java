/*
 * Switches an open 60-paragraph book to scroll mode through the display mode dialog. It checks
 * both the screen manager's mode and the stored "bookviewer.dmode" property, then drags upwards
 * and checks the position's y offset and the drawn frame. displayMode is the only way the mode is
 * changed here, and it first asserts that each of the three mode entries appears exactly once.
 * Switching back to Pages must give DisplayMode.SCREEN.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;

import com.cyvevo.bookviewer.lib.DisplayMode;
import com.fentaria.reader.AppStart;

import java.util.ArrayList;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Switched to scroll mode in the display mode menu, the book is one strip that a drag upwards
 * scrolls on; the menu's Pages switches back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderScrollModeTest {
    @Test
    public void scrollModeScrollsTheText() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("scroll.txt", 60));
        displayMode(ract, "Scroll");
        ReaderTests.waitForPage(ract);
        ReaderView rw = ract.frame.getPrimaryReader();
        assertEquals(DisplayMode.SCROLL, rw.smgr.dmode);
        assertEquals("scroll", ract.getAppsPropertyValue("bookviewer.dmode"));

        int h = ract.frame.getHeight();
        // Six moves from 80% to 20% of the height drag 60% of the screen upwards, with a 2%
        // sideways drift.
        ReaderTests.touch(ract.frame, ract.frame.getWidth() * 0.5f, h * 0.8f, ract.frame.getWidth() * 0.52f, h * 0.2f, 6);
        ReaderTests.waitForPage(ract);
        // The window is drawn into a bitmap before the screenshot, and the same bitmap is used
        // below to count text pixels.
        Bitmap shown = ReaderTests.frame(ract);
        AppStart.shot(ract, "reader-scroll");
        // With h = 800, h / 4 is 200, so the y offset must be below -200 after a 480-pixel drag;
        // the integer division drops any remainder.
        assertTrue("not scrolled: " + ReaderTests.pos(ract), ReaderTests.pos(ract).getYoffs() < -h / 4);
        // the strip goes on below the first screen's text
        assertTrue("no text below", ReaderTests.darkPixels(shown, shown.getHeight() / 2, shown.getHeight()) > 500);

        displayMode(ract, "Pages");
        ReaderTests.waitForPage(ract);
        assertEquals(DisplayMode.SCREEN, ract.frame.getPrimaryReader().smgr.dmode);
    }

    /** The display mode menu (Quick settings: Display mode) lists the modes; the one named is tapped. */
    private static void displayMode(ReaderActivity ract, String mode) {
        // The dialog is a fragment added later, so time passes before it is looked up by its tag.
        ract.onAction(null, Cmd.DlgDisplayModes);
        ReaderTests.pass(300);
        View menu = ((AndroidDialog) ract.getFragment("display_mode_dialog")).getContentView();
        ArrayList<View> items = new ArrayList<View>();
        // Each label must match exactly one view, so the get(0) below cannot pick the wrong entry
        // or fail on an empty list.
        for (String m : new String[] { "Pages", "Book", "Scroll" }) {
            items.clear();
            menu.findViewsWithText(items, m, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(m, 1, items.size());
        }
        items.clear();
        menu.findViewsWithText(items, mode, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text contains the mode name, then lets time pass for the
        // mode change.
        items.get(0).performClick();
        ReaderTests.pass(500);
    }
}
