package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.cyvevo.books.TextMedia;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Bookmarks: the bookmark button marks the page shown; a note written to the bookmark is kept
 * with it; the marks page of the contents lists it and exports it; both are there again when the book is opened
 * anew; the button takes a note-less mark away again, and so does Delete on the marks page.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksTest {
    @Test
    public void bookmarkAndNoteAreKeptListedAndRemoved() throws Exception {
        ReaderTests.startViewer();
        File book = ReaderTests.book("marks.txt", 40);
        ReaderActivity ract = ReaderTests.open(book);
        ract.onAction(null, Cmd.BookmarkToggle);
        ReaderTests.pass(200);
        List<BookmarkItem> marks = ReaderContext.getDocument().getBookmarks();
        assertEquals(1, marks.size());
        assertTrue(marks.get(0).isMark());
        marks.get(0).setBookmarkNote(null, new TextMedia("", "text/plain", "A note"));

        ract.onAction(null, Cmd.ShowBookmarks);
        ReaderTests.pass(500);
        ListView listed = (ListView) ract.findViewById(R.id.lst_notes);
        assertEquals(1, listed.getCount() - listed.getHeaderViewsCount() - listed.getFooterViewsCount());
        ract.findViewById(R.id.cmd_export).performClick();
        ReaderTests.pass(200);
        String exported = new String(Files.readAllBytes(new File(book.getParentFile(), "marks.notes.txt").toPath()), "UTF-8");
        assertTrue(exported, exported.contains("A note"));
        ract.stopAllDrawers();
        ract.finish();
        ReaderTests.pass(500);

        ract = ReaderTests.open(book);
        marks = ReaderContext.getDocument().getBookmarks();
        assertEquals(1, marks.size());
        assertEquals(1, marks.get(0).getElements().length);
        assertEquals("A note", ((TextMedia) marks.get(0).getElementData(marks.get(0).getElements()[0])).getString());
        marks.get(0).setBookmarkNote(marks.get(0).getElements()[0], null);
        ReaderTests.frame(ract);
        ract.onAction(null, Cmd.BookmarkToggle);
        ReaderTests.pass(200);
        assertEquals(0, ReaderContext.getDocument().getBookmarks().size());

        // a long press on its row of the marks page selects a mark, whose Delete takes it away
        ReaderTests.frame(ract);
        ract.onAction(null, Cmd.BookmarkToggle);
        ReaderTests.pass(200);
        assertEquals(1, ReaderContext.getDocument().getBookmarks().size());
        ract.onAction(null, Cmd.ShowBookmarks);
        ReaderTests.pass(500);
        listed = (ListView) ract.findViewById(R.id.lst_notes);
        listed.getOnItemLongClickListener().onItemLongClick(listed, listed.getChildAt(0), 0, 0);
        ReaderTests.pass(200);
        View delete = ract.findViewById(R.id.cmd_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        ReaderTests.pass(300);
        assertEquals(0, ReaderContext.getDocument().getBookmarks().size());
        assertEquals(0, listed.getCount() - listed.getHeaderViewsCount() - listed.getFooterViewsCount());
    }
}
