/*
 * Drives the reader through the shared ReaderTests helpers. It opens a generated 120-paragraph
 * book, taps the page centre to bring up the toolbars, finds the page slider in a Toolbar fragment
 * and drags it to 60% of its length. The resulting page is checked twice: against the screen
 * manager's current position, and against ReaderContext.last_drawn_vpage.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;

import com.cyvevo.bookviewer.dialog.Toolbar;

import net.lanlelin.ui.theme.android.view.Seeker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** Dragging the toolbar's page slider jumps to the page it is let go at. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJumpTest {
    @Test
    public void sliderJumpsToAPage() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("jump.txt", 120));
        int pages = ract.frame.jdev.getDocument().getPageCount();
        // The tolerance window below spans about three pages; with at least four pages, a slider
        // that did nothing (page 0) still fails it, since with 4 pages the lowest page accepted is
        // 0.4.
        assertTrue(pages >= 4);
        // A zero-step touch is a tap; the toolbars it opens are what put the slider on screen.
        ReaderTests.touch(ract.frame, ract.frame.getWidth() * 0.5f, ract.frame.getHeight() * 0.5f,
                ract.frame.getWidth() * 0.5f, ract.frame.getHeight() * 0.5f, 0);
        Seeker slider = null;
        // Only top-level fragments are scanned, not their children; if several Toolbars held the
        // slider, the last one found would be used.
        for (Fragment f : ract.getSupportFragmentManager().getFragments())
            if (f instanceof Toolbar && f.getView() != null && f.getView().findViewById(R.id.sb_navigate) != null)
                slider = (Seeker) f.getView().findViewById(R.id.sb_navigate);
        assertNotNull("no page slider", slider);

        // dragged from its start to 60% of its length and let go there
        ReaderTests.touch(slider, 1, slider.getHeight() / 2f, slider.getWidth() * 0.6f, slider.getHeight() / 2f, 6);
        ReaderTests.waitForPage(ract);

        int page = ReaderTests.pos(ract).getPageNo();
        // Accepts from two pages before to one page after the 60% mark; with 10 pages the mark is
        // 6, so pages 4 through 7 pass.
        assertTrue("at page " + page + " of " + pages, page >= pages * 0.6f - 2 && page <= pages * 0.6f + 1);
        assertEquals(page, ReaderContext.last_drawn_vpage);
    }
}
