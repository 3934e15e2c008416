package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvevo.bookviewer.lib.ScrSelection;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Selection: a long press on the text selects the word there and brings up the context menu,
 * whose copy item puts the selected text on the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectionTest {
    @Test
    public void longPressSelectsAWordThatIsCopied() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("select.txt", 30));
        View page = ract.frame;
        // the first word of the first line ("Paragraph")
        float x = 40, y = 24;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ReaderTests.pass(1000);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ReaderTests.pass(300);

        ScrSelection sel = ReaderContext.ctx_dlg_ssel;
        assertNotNull(sel);
        assertEquals("Paragraph", sel.getText());
        assertTrue(ract.isFragmentStarted("context_dialog"));
        AndroidDialog ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_copy).getParent()).performClick();
        ReaderTests.pass(200);
        ClipboardManager cm = (ClipboardManager) ract.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Paragraph", cm.getText().toString());

        // in selecting mode a drag along the line selects and brings up the context menu
        ReaderTests.touch(page, 300, 300, 300, 300, 0);
        assertFalse(ract.isFragmentStarted("context_dialog"));
        ract.onAction(null, Cmd.InputSelectingOnce);
        ReaderTests.pass(200);
        ReaderTests.touch(page, x, y, 200, y, 5);
        assertNotNull(ReaderContext.ctx_dlg_ssel);
        assertTrue(ract.isFragmentStarted("context_dialog"));
    }
}
