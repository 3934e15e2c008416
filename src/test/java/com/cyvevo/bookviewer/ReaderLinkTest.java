/*
 * Writes a two-line book containing a web address and asks the primary reader's screen manager for
 * the links on its first screen. It then taps the middle of the only link's box. The tap must
 * raise an alert dialog. Clicking its positive button must start a VIEW intent with the same
 * address, which Robolectric records on the activity's shadow instead of launching.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.cyvevo.bookviewer.lib.ScrLink;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Links: a web address written in the book is a link on its page; a tap on it asks to follow it,
 * and OK opens it (VIEW).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderLinkTest {
    @Test
    public void tapOnAWebAddressOpensIt() throws Exception {
        ReaderTests.startViewer();
        File book = new File(Environment.getExternalStorageDirectory(), "Books/link.txt");
        book.getParentFile().mkdirs();
        // The sentence's full stop follows the address directly, and the assertions below require
        // it to be left out of the link's uri.
        Files.write(book.toPath(), "Read more at https://example.org/reader.\nThe end.\n".getBytes(StandardCharsets.UTF_8));
        ReaderActivity ract = ReaderTests.open(book);
        ScrLink[] links = ract.frame.getPrimaryReader().smgr.getAllScrLinks(0, 0);
        // Exactly one link is expected, so no other text in the book may be taken as a link.
        assertEquals(1, links.length);
        assertEquals("https://example.org/reader", links[0].uri);

        int[] box = links[0].coords;
        // The box is read as left, top, width, height and its centre is tapped; a box of {10, 20,
        // 100, 30} would be tapped at (60, 35).
        ReaderTests.touch(ract.frame, box[0] + box[2] / 2f, box[1] + box[3] / 2f, box[0] + box[2] / 2f, box[1] + box[3] / 2f, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Time passes after the click so the started intent is there to be read.
        ReaderTests.pass(200);
        Intent view = Shadows.shadowOf(ract).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/reader", view.getDataString());
    }
}
