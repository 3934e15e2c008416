package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.cyvevo.bookviewer.lib.DisplayMode;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Switched to scroll mode, the book is one strip that a drag upwards scrolls on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderScrollModeTest {
    @Test
    public void scrollModeScrollsTheText() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("scroll.txt", 60));
        // what the display mode dialog sets
        ract.setAppsPropertyValue("bookviewer.dmode", "scroll");
        ReaderTests.pass(500);
        ReaderTests.waitForPage(ract);
        ReaderView rw = ract.frame.getPrimaryReader();
        assertEquals(DisplayMode.SCROLL, rw.smgr.dmode);
        assertEquals("scroll", ract.getAppsPropertyValue("bookviewer.dmode"));

        int h = ract.frame.getHeight();
        ReaderTests.touch(ract.frame, ract.frame.getWidth() * 0.5f, h * 0.8f, ract.frame.getWidth() * 0.52f, h * 0.2f, 6);
        ReaderTests.waitForPage(ract);
        Bitmap shown = ReaderTests.frame(ract);
        AppStart.shot(ract, "reader-scroll");
        assertTrue("not scrolled: " + ReaderTests.pos(ract), ReaderTests.pos(ract).getYoffs() < -h / 4);
        // the strip goes on below the first screen's text
        assertTrue("no text below", ReaderTests.darkPixels(shown, shown.getHeight() / 2, shown.getHeight()) > 500);
    }
}
