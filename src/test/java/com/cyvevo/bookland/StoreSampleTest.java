/*
 * Fetches a sample of a book the account does not own, and checks that it reaches the library as a
 * hidden preview and then opens in the reader. After sign-up, with no balance set, the preview
 * button on the book's details starts the download. The test catches the scan request sent to
 * ReaderDataService and checks the sample's folder, its text and its two tag bundles. It then
 * waits for the reader to be started from the details screen with the sample's path.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreSampleTest {

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void sampleOfABookNotOwnedIsDownloadedHandedToTheLibraryAsPreviewAndOpened() throws Exception {
        final Application app = StoreTests.start();
        StoreTests.signUp(app, "taster@books.test");

        final BookDetailsActivity details = AppStart.open(StoreTests.bookDetails(app, "103", "Stars and Atoms"));
        StoreTests.waitFor("book details", new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.btn_book_details_prev).getVisibility() == View.VISIBLE
                        && "Stars and Atoms".equals(((TextView) details.findViewById(R.id.tv_book_details_title)).getText().toString());
            }
        });
        details.findViewById(R.id.btn_book_details_prev).performClick();

        // The store's download service fetches the sample and hands it to the library, hidden, as a preview.
        final Intent[] scan = new Intent[1];
        StoreTests.waitFor("library scan request", new Callable<Boolean>() {
            public Boolean call() {
                return (scan[0] = StoreTests.startedService(app, ReaderDataService.class, GlobalUtils.ACTION_SCANNER_SCAN_FILE)) != null;
            }
        });
        File sample = new File(scan[0].getData().getPath());
        assertEquals(new File(GlobalUtils.getProfileDir(), "sample").getCanonicalPath(), sample.getParentFile().getCanonicalPath());
        String text = new String(Files.readAllBytes(sample.toPath()), StandardCharsets.UTF_8);
        // The sample, read as UTF-8, must begin with the title and be shorter than the whole
        // book's file in stubs/data/store, so it is a part of the book. The assertion message is
        // the text itself, so a failure shows what arrived.
        assertTrue(text, text.startsWith("Stars and Atoms") && text.length() < new File("stubs/data/store/stars-and-atoms.txt").length());
        // The book id goes in the tag pairs bundle. The preview and hide flags sit in a separate
        // tags bundle, with "1" as the set value.
        assertEquals("103", scan[0].getBundleExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS).getString("doc.libronet.book_id"));
        Bundle tags = scan[0].getBundleExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAGS);
        assertEquals("1", tags.getString("TAG_PREVIEW"));
        assertEquals("1", tags.getString("TAG_HIDE"));

        // Then the reader opens it.
        StoreTests.waitFor("reader", new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity
                // below takes that same intent. Only the head of the queue is checked.
                Intent next = shadowOf(details).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals("com.cyvevo.bookviewer.ReaderActivity");
            }
        });
        assertEquals(sample.getPath(), shadowOf(details).getNextStartedActivity().getData().getPath());
    }
}
