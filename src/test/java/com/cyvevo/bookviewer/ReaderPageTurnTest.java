/*
 * Sends five inputs in order to one open book and checks the screen number after each. Every step
 * starts where the previous one left: a tap takes 0 to 1, a swipe 1 to 2, the right key 2 to 3,
 * the left key 3 to 2, and after a cancelled touch a tap takes 2 to 3. A failing step also shifts
 * every later expectation.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** A tap on the right of the page, a swipe to the left and the right key turn to the next page; the left key back. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPageTurnTest {
    @Test
    public void tapSwipeAndKeysTurnThePage() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("turn.txt", 40));
        View frame = ract.frame;
        int w = frame.getWidth(), h = frame.getHeight();

        // A zero-step touch at 90% of the width is a tap in the right-hand part of the page.
        ReaderTests.touch(frame, w * 0.9f, h * 0.5f, w * 0.9f, h * 0.5f, 0);
        ReaderTests.waitForPage(ract);
        assertEquals(1, ReaderTests.pos(ract).getScreNo());

        // Five moves from 80% to 10% of the width, drifting only 2% of the height downwards, make
        // a mostly horizontal swipe to the left.
        ReaderTests.touch(frame, w * 0.8f, h * 0.5f, w * 0.1f, h * 0.52f, 5);
        ReaderTests.waitForPage(ract);
        assertEquals(2, ReaderTests.pos(ract).getScreNo());

        // Both key down and key up are sent, and a full second passes before the wait for the
        // page, because dispatchKeyEvent, unlike ReaderTests.touch, lets no time pass itself.
        ract.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ract.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        ReaderTests.pass(1000);
        ReaderTests.waitForPage(ract);
        assertEquals(3, ReaderTests.pos(ract).getScreNo());

        ract.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ract.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        ReaderTests.pass(1000);
        ReaderTests.waitForPage(ract);
        assertEquals(2, ReaderTests.pos(ract).getScreNo());

        // the system takes a touch back (a parent intercepts it); the next tap still turns
        long t = SystemClock.uptimeMillis();
        // Down and cancel share the down time t, with the cancel 20 ms later at the same centre
        // point; no up follows, so the gesture never completes as a tap.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.5f, h * 0.5f, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, w * 0.5f, h * 0.5f, 0));
        ReaderTests.pass(500);
        ReaderTests.touch(frame, w * 0.9f, h * 0.5f, w * 0.9f, h * 0.5f, 0);
        ReaderTests.waitForPage(ract);
        assertEquals(3, ReaderTests.pos(ract).getScreNo());
    }
}
