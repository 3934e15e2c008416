package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.activity.OwnedRentedBooksActivity;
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
    public void rentingFromTheBalanceListsTheBookAmongTheRentedOnes() throws Exception {
        Application app = StoreTests.start();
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
            public Boolean call() { return StoreTests.server.getBalance(EMAIL) == 5; }
        });

        StoreTests.accountMenu(details, "Rented books");
        Intent rented = shadowOf(details).getNextStartedActivity();
        assertEquals(OwnedRentedBooksActivity.class.getName(), rented.getComponent().getClassName());
        final ListView list = (ListView) AppStart.open(rented).findViewById(R.id.lv_simple);
        StoreTests.waitFor("rented books", new Callable<Boolean>() {
            public Boolean call() { return !StoreTests.rows(list).isEmpty(); }
        });
        assertEquals(Arrays.asList("The Clockmaker"), StoreTests.rows(list));
    }
}
