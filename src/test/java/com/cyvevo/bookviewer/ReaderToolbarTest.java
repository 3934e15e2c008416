/*
 * Opens a 20-paragraph book and checks that no Toolbar fragment exists yet. It then taps the page
 * centre and checks that a visible Toolbar is found and that the dialog manager reports active
 * dialogs. The window is drawn and a screenshot named reader-toolbar is taken between the tap and
 * the checks.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import com.cyvevo.bookviewer.dialog.Toolbar;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** A tap in the middle of the page opens the reader's toolbars. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolbarTest {
    @Test
    public void tapInTheMiddleOpensTheToolbars() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("toolbar.txt", 20));
        // ReaderTests.fragment recurses into child fragment managers, so null here means no
        // Toolbar is nested anywhere either.
        assertNull(ReaderTests.fragment(ract.getSupportFragmentManager().getFragments(), Toolbar.class));

        ReaderTests.touch(ract.frame, ract.frame.getWidth() * 0.5f, ract.frame.getHeight() * 0.5f,
                ract.frame.getWidth() * 0.5f, ract.frame.getHeight() * 0.5f, 0);
        // Drawing the window first makes the screenshot show the toolbars as the display would.
        ReaderTests.frame(ract);
        AppStart.shot(ract, "reader-toolbar");

        Toolbar bar = ReaderTests.fragment(ract.getSupportFragmentManager().getFragments(), Toolbar.class);
        assertNotNull("no toolbar shown", bar);
        assertTrue(bar.isVisible());
        assertTrue(ract.dmgr.hasActiveDialogs());
    }
}
