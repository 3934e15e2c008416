/*
 * Long-presses the first word of a 30-paragraph book, clicks the share item of the context dialog,
 * and inspects the intent the activity started. The started intent is a chooser wrapping a SEND
 * intent, so the assertions unwrap EXTRA_INTENT before checking its type, its text and the
 * "filename" extra.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Share: the context menu's share item offers the selected text to other apps through the
 * chooser, as a plain-text SEND with the book's file name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    @Test
    public void selectedWordIsShared() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("share.txt", 30));
        long t = SystemClock.uptimeMillis();
        // The point (40, 24) is on the first word, "Paragraph"; the down is held for 1000 ms of
        // passing time before the up, which makes it a long press.
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 24, 0));
        ReaderTests.pass(1000);
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 24, 0));
        ReaderTests.pass(300);
        AndroidDialog ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_share).getParent()).performClick();
        // Time passes after the click so the chooser intent has been started before it is read.
        ReaderTests.pass(200);

        Intent chooser = shadowOf(ract).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Paragraph", send.getStringExtra(Intent.EXTRA_TEXT));
        // The filename extra keeps the extension, unlike the screenshot folder named after the
        // book.
        assertEquals("share.txt", send.getStringExtra("filename"));
    }
}
