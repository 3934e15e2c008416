/*
 * Builds a 60-paragraph book with "needle" in paragraphs 10, 30 and 50, searches for it through
 * the search dialog, and steps through the hits with the follow-up dialog's next button. The
 * frame's ScrSearch carries the state: its counts, selection index and bordered selection are read
 * after each step. The screen number must strictly grow from hit to hit.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.TextView;

import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrSelection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Search: the search dialog finds every occurrence of a word in the book, reports how many,
 * shows the first and the next button steps on to the others, showing each.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchTest {
    @Test
    public void wordFoundThreeTimesIsSteppedThrough() throws Exception {
        ReaderTests.startViewer();
        StringBuilder sb = new StringBuilder();
        // i % 20 == 10 holds only for 10, 30 and 50, so the book has three hits.
        for (int i = 1; i <= 60; i++)
            sb.append("Paragraph ").append(i).append(i % 20 == 10 ? " has the needle" : " is plain").append(", long enough to wrap over a line or two.\n");
        File f = new File(Environment.getExternalStorageDirectory(), "Books/search.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        ReaderActivity ract = ReaderTests.open(f);

        ract.onAction(null, Cmd.DlgSearch);
        ReaderTests.pass(200);
        AndroidDialog dlg = (AndroidDialog) ract.getFragment("search_dialog");
        ((TextView) dlg.getContentView().findViewById(R.id.text_to_search)).setText("needle");
        dlg.getContentView().findViewById(R.id.cmd_search_start).performClick();
        ReaderTests.pass(300);

        ScrSearch srch = ract.frame.getScrSearch();
        // Only the sum is checked, because how hits split between forward and backward is left to
        // the search.
        assertEquals(3, srch.getForwardCount() + srch.getBackwardCount());
        assertTrue(ract.isFragmentStarted("search_more_dialog"));
        AndroidDialog more = (AndroidDialog) ract.getFragment("search_more_dialog");
        // Starting at -1 lets the first hit be on any screen, even screen 0.
        int last = -1;
        for (int i = 1; i <= 3; i++) {
            // the first hit is shown as the search ends; next steps to the others
            if (i > 1)
                more.getContentView().findViewById(R.id.cmd_search_next).performClick();
            ReaderTests.waitForPage(ract);
            ReaderTests.pass(200);
            assertEquals(i, srch.getSelectionIndex());
            ScrSelection shown = null;
            // The selection with border set is taken as the hit being shown; if several had it,
            // the last one would be used.
            for (ScrSelection s : srch.getSelections())
                if (s.border) shown = s;
            assertEquals("needle", shown.getText());
            int scrn = ReaderTests.pos(ract).getScreNo();
            // Strictly greater, so stepping must move forward through the book and never stay on
            // the same screen.
            assertTrue("hit " + i + " shown on screen " + scrn, scrn > last);
            last = scrn;
        }
    }
}
