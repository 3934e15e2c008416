package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** A tap on the right of the page and a swipe to the left turn to the next page. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderPageTurnTest {
    private static void touch(View v, float x0, float y0, float x1, float y1, int steps) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            ReaderTests.pass(10);
            v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void tapAndSwipeTurnThePage() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("turn.txt", 40));
        View frame = ract.frame;
        int w = frame.getWidth(), h = frame.getHeight();

        touch(frame, w * 0.9f, h * 0.5f, w * 0.9f, h * 0.5f, 0);
        ReaderTests.pass(1000);
        ReaderTests.waitForPage(ract);
        assertEquals(1, ReaderTests.pos(ract).getScreNo());

        touch(frame, w * 0.8f, h * 0.5f, w * 0.1f, h * 0.52f, 5);
        ReaderTests.pass(1000);
        ReaderTests.waitForPage(ract);
        assertEquals(2, ReaderTests.pos(ract).getScreNo());
    }
}
