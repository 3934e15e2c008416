/*
 * Checks that the context menu's translate item starts the translator app chosen in the options,
 * with the selected word as the SEND intent's text. The test registers a translator activity with
 * Robolectric's package manager, stores an intent pinned to that activity as the setting,
 * long-presses the first line to select a word, taps translate, and inspects the activity the
 * reader started.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
 * Translate: the context menu's translate item sends the selected word to the translator app
 * chosen in the options (a SEND intent pinned to its activity) when the device has that app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslateTest {
    @Test
    public void selectedWordGoesToTheTranslator() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("translate.txt", 30));
        ComponentName app = new ComponentName("org.example.translator", "org.example.translator.TranslateActivity");
        // Robolectric's package manager only knows activities that are added, so without this the
        // reader would find no app to send to.
        shadowOf(ract.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Filters used for implicit startActivity matching must carry CATEGORY_DEFAULT, so a SEND
        // lookup misses this activity without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ract.getPackageManager()).addIntentFilterForActivity(app, filter);
        // Unlike the dialog test, the intent names a full component, so the reader starts that
        // activity instead of showing its own dialog.
        ReaderContext.getJniWrapper().setPropertyValue("prf.gui.translate.intent",
                new Intent(Intent.ACTION_SEND).setComponent(app).toUri(Intent.URI_INTENT_SCHEME), true);

        long t = SystemClock.uptimeMillis();
        // The same long press as in the other context-menu tests: about a second held at (40, 24)
        // selects the first word.
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 24, 0));
        ReaderTests.pass(1000);
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 24, 0));
        ReaderTests.pass(300);
        AndroidDialog ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_translate).getParent()).performClick();
        ReaderTests.pass(200);

        // getNextStartedActivity removes the intent from the shadow's queue and gives null when
        // nothing was started, which the next assertion catches.
        Intent sent = shadowOf(ract).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app, sent.getComponent());
        assertEquals("Paragraph", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
