/*
 * Opens a long generated book at screen 0, opens its contents with ShowTOC, finds the contents
 * list by walking the window's view tree with findToc, and clicks the entry whose text is the
 * end-of-document string. After the page is drawn, the screen number must be above 2, so the jump
 * has to land well past the book's start.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvevo.bookviewer.lib.TOCItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Contents: the contents button opens the book's contents (for a book without its own, its
 * beginning and end) and choosing an entry goes there.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContentsTest {
    @Test
    public void contentsEntryGoesToTheEnd() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("contents.txt", 60));
        assertEquals(0, ReaderTests.pos(ract).getScreNo());
        ract.onAction(null, Cmd.ShowTOC);
        ReaderTests.pass(500);
        ListView toc = findToc(ract.getWindow().getDecorView());
        assertNotNull(toc);
        // end stays -1 when no entry matches, which the assertion that follows rejects; if several
        // entries match, the last one wins.
        int end = -1;
        for (int i = 0; i < toc.getCount(); i++)
            if (toc.getItemAtPosition(i) instanceof TOCItem && ((TOCItem) toc.getItemAtPosition(i)).getText().equals(ract.getString(R.string.txt_toc_doc_end)))
                end = i;
        assertTrue(end >= 0);
        // performItemClick wants the row's child view, and children are indexed among the visible
        // rows only, so the first visible position is subtracted; end is passed as both the
        // position and the id.
        toc.performItemClick(toc.getChildAt(end - toc.getFirstVisiblePosition()), end, end);
        ReaderTests.pass(500);
        ReaderTests.waitForPage(ract);
        assertTrue("screen " + ReaderTests.pos(ract).getScreNo(), ReaderTests.pos(ract).getScreNo() > 2);
    }

    /**
     * Depth-first search that returns the first non-empty ListView whose first item is a TOCItem;
     * empty lists are skipped, and null is returned when none is found.
     */
    private static ListView findToc(View v) {
        if (v instanceof ListView && ((ListView) v).getCount() > 0 && ((ListView) v).getItemAtPosition(0) instanceof TOCItem)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findToc(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }
}
