/*
 * Buys a book from the account balance and follows it from the store into the library and then the
 * reader. After sign-up, the server balance is set to 50. The test opens the purchase dialog from
 * the book's details, ticks its agreement box, clicks Buy, and polls the server until the price is
 * taken. The download is caught as the scan request the app sends to ReaderDataService, and the
 * test checks that request's file, folder and tag pairs. The store's own lookup must then find the
 * same file. Last, the purchase history must list the book, and a fresh details screen's Open
 * button must lead, through the start activity, to the reader with that file.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.mvc.controller.activity.OwnedPurchasedBooksActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StorePurchaseTest {

    private static final String EMAIL = "buyer@books.test";

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void buyingFromTheBalanceOwnsTheBookDownloadsItIntoTheLibraryAndOpensIt() throws Exception {
        final Application app = StoreTests.start();
        StoreTests.signUp(app, EMAIL);
        StoreTests.server.setBalance(EMAIL, 50);

        final BookDetailsActivity details = AppStart.open(StoreTests.bookDetails(app, "101", "Songs of the Sea"));
        StoreTests.waitFor("book details", new Callable<Boolean>() {
            public Boolean call() {
                TextView title = (TextView) details.findViewById(R.id.tv_book_details_title);
                return "Songs of the Sea".equals(title.getText().toString());
            }
        });
        details.findViewById(R.id.btn_book_details_purchase).performClick();
        StoreTests.waitFor("purchase dialog", new Callable<Boolean>() {
            public Boolean call() {
                View d = StoreTests.dialog(details, "PurchaseDialog.tag");
                // The dialog counts as ready only when both its buy layout and its content are
                // shown. StoreTests.dialog gives null until the fragment and its dialog exist.
                return d != null && d.findViewById(R.id.ll_purchase_buy_layout).getVisibility() == View.VISIBLE
                        && d.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE;
            }
        });
        View dialog = StoreTests.dialog(details, "PurchaseDialog.tag");
        ((CheckBox) dialog.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox)).setChecked(true);
        dialog.findViewById(R.id.btn_buy).performClick();
        StoreTests.waitFor("purchase", new Callable<Boolean>() {
            // 50 minus the price gives 37.5, so the book costs 12.5. 37.5 is exact as a double,
            // which lets == hold.
            public Boolean call() { return StoreTests.server.getBalance(EMAIL) == 37.5; }
        });

        // The store's download service fetches the book's file and hands it to the library.
        final Intent[] scan = new Intent[1];
        StoreTests.waitFor("library scan request", new Callable<Boolean>() {
            public Boolean call() {
                // The one-element array carries the intent out of the anonymous Callable.
                // startedService drains the app's started-service queue into a shared list and
                // removes the match, so each scan request is returned once.
                return (scan[0] = StoreTests.startedService(app, ReaderDataService.class, GlobalUtils.ACTION_SCANNER_SCAN_FILE)) != null;
            }
        });
        File book = new File(scan[0].getData().getPath());
        assertTrue(book.isFile());
        // Book "101" titled "Songs of the Sea" is expected under this name: the id, an underscore,
        // then the title lowercased with hyphens for spaces.
        assertEquals("101_songs-of-the-sea.txt", book.getName());
        // Canonical paths are compared so that relative parts or links in either path cannot make
        // equal folders look different.
        assertEquals(new File(ModelsFactory.getBooksLoaderModel().getDownloadFolder()).getCanonicalPath(),
                book.getParentFile().getCanonicalPath());
        Bundle tags = scan[0].getBundleExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS);
        assertNotNull(tags);
        // The book id travels in the tag pairs bundle under this key, as a string.
        assertEquals("101", tags.getString("doc.libronet.book_id"));
        // once the library has taken the book in, the store finds its file through its own connection
        StoreTests.waitFor("book in the library", new Callable<Boolean>() {
            public Boolean call() { return book.equals(ManagersFactory.getBookRequestDbManager().getRealFilepath("101", null)); }
        });

        // The purchase history, from the account menu.
        StoreTests.accountMenu(details, "Purchase history");
        // The account menu's pick starts the history screen from the details screen, so its intent
        // is taken from that screen's queue.
        Intent history = shadowOf(details).getNextStartedActivity();
        assertEquals(OwnedPurchasedBooksActivity.class.getName(), history.getComponent().getClassName());
        final ListView owned = (ListView) AppStart.open(history).findViewById(R.id.lv_simple);
        StoreTests.waitFor("owned books", new Callable<Boolean>() {
            public Boolean call() { return !StoreTests.rows(owned).isEmpty(); }
        });
        assertEquals(Arrays.asList("Songs of the Sea"), StoreTests.rows(owned));

        // Once the library has it, its details offer Open, which opens the book through the app's start.
        final BookDetailsActivity again = AppStart.open(StoreTests.bookDetails(app, "101", "Songs of the Sea"));
        StoreTests.waitFor("Open", new Callable<Boolean>() {
            public Boolean call() { return again.findViewById(R.id.btn_book_details_open).getVisibility() == View.VISIBLE; }
        });
        again.findViewById(R.id.btn_book_details_open).performClick();
        Intent open = shadowOf(again).getNextStartedActivity();
        // Open does not show the book inside the store. It sends ACTION_VIEW with the file's path
        // to the start activity named here.
        assertEquals("com.cyvevo.reader.StartActivity", open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(book.getCanonicalPath(), new File(open.getData().getPath()).getCanonicalPath());
        // The start, in its own process, hands it to the reader.
        Intent read = AppStart.inItsProcess(open).get(0);
        assertEquals("com.cyvevo.bookviewer.ReaderActivity", read.getComponent().getClassName());
        assertEquals(book.getCanonicalPath(), new File(read.getData().getPath()).getCanonicalPath());
    }
}
