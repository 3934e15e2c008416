/*
 * Drives the note and highlight flows with touch events and dialog clicks, then reads the results
 * back from the document's bookmark list. A held press near the page's top left opens the context
 * menu, whose bookmark button leads to the note editor; the note typed there is saved with OK. A
 * second held press, a quarter page lower, goes through quote and the yellow colour button. The
 * notes page must then list exactly these two entries.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.util.List;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Notes: from the context menu of a selected word, the note editor writes a note; OK keeps a
 * bookmark over the word (drawn as a highlight) with the note. The menu's quote with a colour keeps
 * a highlight in that colour; the notes page lists both.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteTest {
    @Test
    public void noteOnASelectedWordIsKept() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("note.txt", 30));
        View page = ract.frame;
        // DOWN and UP share the down time t, and pass(1000) between them keeps the press held
        // before it is released at the same point.
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 24, 0));
        ReaderTests.pass(1000);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 24, 0));
        ReaderTests.pass(300);
        AndroidDialog ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_bookmark).getParent()).performClick();
        ReaderTests.pass(300);

        AndroidDialog note = (AndroidDialog) ract.getFragment("edit_bookmark_note_dialog");
        assertNotNull(note);
        ViewGroup notes = (ViewGroup) note.getContentView().findViewById(R.id.bookmark_notes);
        EditText edit = null;
        // The loop keeps the last EditText child of bookmark_notes; assertNotNull fails when there
        // is none.
        for (int i = 0; i < notes.getChildCount(); i++)
            if (notes.getChildAt(i) instanceof EditText)
                edit = (EditText) notes.getChildAt(i);
        assertNotNull(edit);
        edit.setText("About paragraphs");
        note.getContentView().findViewById(R.id.cmd_ok).performClick();
        ReaderTests.pass(300);

        List<BookmarkItem> marks = ReaderContext.getDocument().getBookmarks();
        assertEquals(1, marks.size());
        BookmarkItem bm = marks.get(0);
        // The bookmark's text is the word under the touch point, which the generated book is
        // expected to have there.
        assertEquals("Paragraph", bm.getText());
        // The note is read back as the data of the bookmark's first element, cast to TextMedia.
        assertEquals("About paragraphs", ((TextMedia) bm.getElementData(bm.getElements()[0])).getString());
        // A non-null screen selection for the bookmark's key shows that it is drawn over the word
        // on the current screen.
        assertNotNull(ract.frame.getPrimaryReader().smgr.getScrSelection(bm.getSelectionKey()));

        // a highlight: quote in the context menu of another word, then a colour
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 40, 24 + page.getHeight() / 4, 0));
        ReaderTests.pass(1000);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 24 + page.getHeight() / 4, 0));
        ReaderTests.pass(300);
        ctx = (AndroidDialog) ract.getFragment("context_dialog");
        ((View) ctx.getContentView().findViewById(R.id.ctx_btn_quote).getParent()).performClick();
        ReaderTests.pass(300);
        AndroidDialog color = (AndroidDialog) ract.getFragment("edit_bookmark_color_dialog");
        assertTrue(ract.isFragmentStarted("edit_bookmark_color_dialog"));
        color.getContentView().findViewById(R.id.btn_color_yellow).performClick();
        ReaderTests.pass(300);
        marks = ReaderContext.getDocument().getBookmarks();
        assertEquals(2, marks.size());
        // The list's order is not relied on: comparing identities with bm picks the other
        // bookmark.
        BookmarkItem hl = marks.get(0) == bm ? marks.get(1) : marks.get(0);
        assertEquals(BookmarkColor.YELLOW, hl.getColor());
        assertTrue(hl.getText(), hl.getText().length() > 0);

        ract.onAction(null, Cmd.ShowNotes);
        ReaderTests.pass(500);
        ListView listed = (ListView) ract.findViewById(R.id.lst_notes);
        // Header and footer views are subtracted, so only the rows for the notes themselves are
        // counted.
        assertEquals(2, listed.getCount() - listed.getHeaderViewsCount() - listed.getFooterViewsCount());
    }
}
