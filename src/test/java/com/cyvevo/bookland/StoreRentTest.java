/*
 * Rents a book for 15 days from the balance and follows the rent until the server ends it. The
 * rent uses the same PurchaseDialog fragment as a purchase, titled here for the rent, and paying
 * takes the balance from 10 down to 5. The scan request sent to ReaderDataService carries the
 * rent's start and end as tag pairs, in seconds, and these are checked against the clock with a
 * minute's slack. The owned helper then opens each account-menu list in turn. While the rent runs,
 * the book is under rented books with 15 days left and absent from the purchase history. After
 * endRent it moves to the rent history, and its details offer renting again with no download.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.activity.OwnedExpiredRentBooksActivity;
import com.cyvevo.bookland.mvc.controller.activity.OwnedPurchasedBooksActivity;
import com.cyvevo.bookland.mvc.controller.activity.OwnedRentedBooksActivity;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.fentaria.reader.AppStart;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreRentTest {

    private static final String EMAIL = "renter@books.test";

    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void rentingFromTheBalanceListsTheBookAmongTheRentedOnesUntilItsEnd() throws Exception {
        final Application app = StoreTests.start();
        StoreTests.signUp(app, EMAIL);
        StoreTests.server.setBalance(EMAIL, 10);

        final BookDetailsActivity details = AppStart.open(StoreTests.bookDetails(app, "102", "The Clockmaker"));
        StoreTests.waitFor("book details", new Callable<Boolean>() {
            public Boolean call() {
                return "The Clockmaker".equals(((TextView) details.findViewById(R.id.tv_book_details_title)).getText().toString());
            }
        });
        details.findViewById(R.id.btn_book_details_rent).performClick();
        StoreTests.waitFor("rent dialog", new Callable<Boolean>() {
            public Boolean call() {
                View d = StoreTests.dialog(details, "PurchaseDialog.tag");
                return d != null && d.findViewById(R.id.ll_purchase_buy_layout).getVisibility() == View.VISIBLE
                        && d.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE;
            }
        });
        View dialog = StoreTests.dialog(details, "PurchaseDialog.tag");
        assertEquals("Rent for 15 days", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox)).setChecked(true);
        dialog.findViewById(R.id.btn_buy).performClick();
        StoreTests.waitFor("rent", new Callable<Boolean>() {
            // The rent costs 5: the balance of 10 drops to 5, and the int compares exactly with
            // the double balance.
            public Boolean call() { return StoreTests.server.getBalance(EMAIL) == 5; }
        });

        // The rent's download reaches the library tagged with the rent's start and end (seconds).
        final Intent[] scan = new Intent[1];
        StoreTests.waitFor("library scan request", new Callable<Boolean>() {
            public Boolean call() {
                return (scan[0] = StoreTests.startedService(app, ReaderDataService.class, GlobalUtils.ACTION_SCANNER_SCAN_FILE)) != null;
            }
        });
        Bundle tags = scan[0].getBundleExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS);
        // now is taken after the scan request has arrived, later than the rent's start, so the
        // 60-second delta of the double assertEquals absorbs that gap.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(now, Long.parseLong(tags.getString("doc.libronet.expire_from")), 60);
        // The end is 15 days on: 15 × 24 × 3600 = 1,296,000 seconds after the start.
        assertEquals(now + 15 * 24 * 3600, Long.parseLong(tags.getString("doc.libronet.expire_at")), 60);

        // Rented books list it with its days left; the purchase history, under its title, doesn't.
        ListView list = owned(details, "Rented books", OwnedRentedBooksActivity.class, R.string.owned_books_rent_title);
        assertEquals(Arrays.asList("The Clockmaker"), StoreTests.rows(list));
        // The row's text must equal the app's own plural string for 15 with 15 filled in, so the
        // check follows the app's wording in any language.
        assertEquals(app.getResources().getQuantityString(R.plurals.pl_expiration_days_left, 15, 15),
                ((TextView) list.getChildAt(0).findViewById(R.id.tv_row_book_expiration)).getText().toString());
        assertEquals(Arrays.asList(), StoreTests.rows(owned(details, "Purchase history", OwnedPurchasedBooksActivity.class,
                R.string.owned_books_title)));

        // When the rent is over it moves to the rent history, and its book is to rent again, not to download.
        StoreTests.server.endRent(EMAIL, "102");
        // Reopening the list after endRent fetches it again, so the book must already be gone from
        // the rented books.
        assertEquals(Arrays.asList(), StoreTests.rows(owned(details, "Rented books", OwnedRentedBooksActivity.class,
                R.string.owned_books_rent_title)));
        assertEquals(Arrays.asList("The Clockmaker"), StoreTests.rows(owned(details, "Rent history",
                OwnedExpiredRentBooksActivity.class, R.string.owned_books_rent_history_title)));
        final BookDetailsActivity again = AppStart.open(StoreTests.bookDetails(app, "102", "The Clockmaker"));
        StoreTests.waitFor("book details", new Callable<Boolean>() {
            public Boolean call() { return again.findViewById(R.id.btn_book_details_rent).getVisibility() == View.VISIBLE; }
        });
        // GONE rather than INVISIBLE: the download button is taken out of the layout.
        assertEquals(View.GONE, again.findViewById(R.id.btn_book_details_download).getVisibility());
    }

    /** Opens the owned list of the account menu's entry, checks its screen and title, and waits for its rows. */
    private static ListView owned(Activity from, String entry, Class<?> screen, int title) throws Exception {
        StoreTests.accountMenu(from, entry);
        // Each call takes the newly started screen off the queue of the activity passed in, so the
        // one details screen serves for every list.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        final Activity owned = AppStart.open(intent);
        assertEquals(owned.getString(title), ((TextView) owned.findViewById(R.id.actionbar_title)).getText().toString());
        final View progress = owned.findViewById(R.id.bp_progress_indicator);
        StoreTests.waitFor(entry, new Callable<Boolean>() {
            // The progress indicator leaving marks the end of loading. The error view check below
            // then tells a load that failed from one that finished.
            public Boolean call() { return progress.getVisibility() != View.VISIBLE; }
        });
        assertEquals(View.GONE, owned.findViewById(R.id.v_error_description).getVisibility());
        return (ListView) owned.findViewById(R.id.lv_simple);
    }
}
