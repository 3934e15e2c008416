/*
 * Reads two screens into one book, leaves it through the bookshelf command, reads a second book,
 * then opens the first again. Every open goes through ReaderTests.open as a new routed VIEW
 * intent. The reopened first book is expected back on screen 2, while the second book starts at
 * screen 0.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * "Back to the library" leaves the book, and the book opens again where it was left, also after
 * another book was read in between (the book was closed and opened again).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderLastPositionTest {
    @Test
    public void bookReopensAtTheLastPageRead() throws Exception {
        ReaderTests.startViewer();
        File first = ReaderTests.book("first.txt", 60), second = ReaderTests.book("second.txt", 20);
        ReaderActivity ract = ReaderTests.open(first);
        // Each tap is at 90% of the width and is followed by a wait for the page, so two taps take
        // screen 0 to 2.
        for (int i = 0; i < 2; i++) {
            ReaderTests.touch(ract.frame, ract.frame.getWidth() * 0.9f, ract.frame.getHeight() * 0.5f,
                    ract.frame.getWidth() * 0.9f, ract.frame.getHeight() * 0.5f, 0);
            ReaderTests.waitForPage(ract);
        }
        assertEquals(2, ReaderTests.pos(ract).getScreNo());

        ract.onAction(Cmd.OpenBookshelf);
        // Time is let pass so that delayed work of the command runs before the started activity is
        // read.
        ReaderTests.pass(200);
        Intent shelf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.cyvevo.bookstall.LibraryActivity", shelf.getComponent().getClassName());
        assertTrue(ract.isFinishing());

        ReaderActivity other = ReaderTests.open(second);
        // A book not read before starts at screen 0, so the screen 2 checked below belongs to the
        // first book alone and is not a position shared by every book.
        assertEquals(0, ReaderTests.pos(other).getScreNo());

        ReaderActivity again = ReaderTests.open(first);
        assertEquals(2, ReaderTests.pos(again).getScreNo());
    }
}
