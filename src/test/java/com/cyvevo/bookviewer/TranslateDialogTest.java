/*
 * Checks that when the translate setting names a dictionary package, the context menu's translate
 * item shows the selected word in the reader's own translation dialog. The test opens a generated
 * book, stores the setting, long-presses the first line so that a word is selected and the context
 * dialog opens, and taps translate. It then expects the fragment tagged translate_dialog to be
 * started and its first child view to show the word, visibly.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookviewer.dialog.TranslateDialog;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Translate with ABBYY Lingvo set as the translator: the reader shows the text in its own
 * translation dialog instead of starting an app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslateDialogTest {
    @Test
    public void lingvoTranslationShowsInTheDialog() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("lingvo.txt", 30));
        // The setting is stored as an intent: URI string that names only a package and no
        // activity, the same form TranslatorChoiceTest reads back with Intent.parseUri.
        ReaderContext.getJniWrapper().setPropertyValue("prf.gui.translate.intent", new Intent(Intent.ACTION_SEND)
                .setPackage("com.abbyy.mobile.lingvo.market").toUri(Intent.URI_INTENT_SCHEME), true);

        long t = SystemClock.uptimeMillis();
        // The DOWN and UP events share the down time t, and about a second of looper time passes
        // between them, longer than Android's default long-press timeout, so the press at (40, 24)
        // near the page's top-left selects a word instead of turning the page.
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 24, 0));
        ReaderTests.pass(1000);
        ract.frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 24, 0));
        ReaderTests.pass(300);
        // The selection opens the context menu as the fragment tagged context_dialog; the click
        // goes to the translate button's parent view, the row that holds it.
        AndroidDialog ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_translate).getParent()).performClick();
        ReaderTests.pass(300);

        assertTrue(ract.isFragmentStarted("translate_dialog"));
        TranslateDialog tdlg = (TranslateDialog) ract.getFragment("translate_dialog");
        // The dialog's content view is a ViewGroup whose first child is taken to be the text view
        // with the selected word; "Paragraph" is the word under the press in the generated book.
        TextView text = (TextView) ((ViewGroup) tdlg.getContentView()).getChildAt(0);
        assertEquals("Paragraph", text.getText().toString());
        assertTrue(text.isShown());
    }
}
