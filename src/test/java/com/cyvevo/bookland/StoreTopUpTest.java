/*
 * Drives a card purchase from end to end under Robolectric, against the server that StoreTests
 * holds. The test signs up a payer, opens a book's details, follows the purchase dialog to the
 * card form, and pays. StoreTests also supplies the dialog lookups, and each step polls
 * StoreTests.waitFor until the screen reaches the expected state before clicking on. The @After
 * method stops that shared server, so every test here has to start it through StoreTests.start.
 * The test ends by checking that the payment was answered as failed, that no balance or book was
 * given, and that the card data travelled in the request body.
 */
package com.cyvevo.bookland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.fentaria.reader.AppStart;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreTopUpTest {

    /**
     * The same address is used for sign-up and for the server's per-account queries at the end, so
     * the two must match.
     */
    private static final String EMAIL = "payer@books.test";

    /**
     * JUnit runs this after each test, even a failing one, so the server never outlives the test
     * that started it.
     */
    @After
    public void stopServer() {
        StoreTests.server.stop();
    }

    @Test
    public void aCardTopUpIsAnsweredUnpaidAndBuysNothing() throws Exception {
        Application app = StoreTests.start();
        StoreTests.signUp(app, EMAIL);

        // The wait below polls the title view until it shows the requested book, so the purchase
        // click acts on loaded details.
        final BookDetailsActivity details = AppStart.open(StoreTests.bookDetails(app, "102", "The Clockmaker"));
        StoreTests.waitFor("book details", new Callable<Boolean>() {
            public Boolean call() {
                return "The Clockmaker".equals(((TextView) details.findViewById(R.id.tv_book_details_title)).getText().toString());
            }
        });
        details.findViewById(R.id.btn_book_details_purchase).performClick();
        // The balance is short: the dialog offers to continue with a card.
        StoreTests.waitFor("purchase dialog", new Callable<Boolean>() {
            public Boolean call() {
                View d = StoreTests.dialog(details, "PurchaseDialog.tag");
                // The null check keeps the poll from throwing while the dialog is not yet
                // attached; the continue row must also be visible before the wait ends.
                return d != null && d.findViewById(R.id.ll_purchase_continue_layout).getVisibility() == View.VISIBLE;
            }
        });
        StoreTests.dialog(details, "PurchaseDialog.tag").findViewById(R.id.btn_continue_purchase).performClick();
        // No card is saved yet: the card form opens.
        StoreTests.waitFor("card form", new Callable<Boolean>() {
            public Boolean call() { return StoreTests.dialog(details, "AddCardDialog.tag") != null; }
        });
        // The other fields are filled once, so only the card number differs between the two OK
        // clicks.
        View form = StoreTests.dialog(details, "AddCardDialog.tag");
        EditText number = (EditText) form.findViewById(R.id.et_card_number);
        ((EditText) form.findViewById(R.id.et_card_exp_month)).setText("12");
        ((EditText) form.findViewById(R.id.et_exp_year)).setText("30");
        ((EditText) form.findViewById(R.id.card_cvv)).setText("012");
        ((EditText) form.findViewById(R.id.et_holder_name)).setText("ADA MARLOW");
        // The amount field comes prefilled, and the regex strips a trailing run of zeros after a
        // dot or comma, so "20", "20.00" and "20,0" all compare equal to "20".
        assertEquals("20", ((EditText) form.findViewById(R.id.et_amount)).getText().toString().replaceAll("[.,]0+$", ""));
        // A number failing the check digit is refused on the device.
        number.setText("4111111111111112");
        form.findViewById(R.id.btn_ok).performClick();
        // Lets the main looper handle the click before the field's error is read.
        AppStart.idle();
        assertEquals("Invalid card number", String.valueOf(number.getError()));
        // The form stays open after the refusal, so the same views are reused for the second
        // attempt.
        assertTrue(StoreTests.dialog(details, "AddCardDialog.tag") != null);
        // This is the same number with only the last digit changed; the next wait expects the form
        // to be accepted and the purchase dialog to show its card-charge section.
        number.setText("4111111111111111");
        form.findViewById(R.id.btn_ok).performClick();

        StoreTests.waitFor("purchase by card", new Callable<Boolean>() {
            public Boolean call() {
                View d = StoreTests.dialog(details, "PurchaseDialog.tag");
                return d != null && d.findViewById(R.id.ll_charge_card_container).getVisibility() == View.VISIBLE;
            }
        });
        View dialog = StoreTests.dialog(details, "PurchaseDialog.tag");
        ((CheckBox) dialog.findViewById(R.id.dialog_purchase_confirm_agreement_checkbox)).setChecked(true);
        // The agreement box is ticked before the buy click, and the order is then expected at
        // /account/payment/orders.
        dialog.findViewById(R.id.btn_buy).performClick();
        StoreTests.waitFor("payment answer", new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest toast is read, so an earlier toast cannot end the wait; the
                // prefix match allows any detail after it.
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.startsWith("The payment failed");
            }
        });
        // A delta of 0 means the balance must be exactly zero, so nothing from the failed top-up
        // was credited.
        assertEquals(0, StoreTests.server.getBalance(EMAIL), 0);
        assertTrue(StoreTests.server.owned(EMAIL).isEmpty());
        // The card's data reached the store in the request's body, not in its URL.
        String[] order = StoreTests.server.lastRequest("/account/payment/orders");
        // Each assertion passes the checked string as its message, so a failure shows the whole
        // URL or body.
        assertFalse(order[0], order[0].contains("card_"));
        assertTrue(order[1], order[1].contains("card_number=4111111111111111"));
        // Wrapping the body in "&" makes the match cover a whole parameter, so a value such as
        // card_cvv=0123 would not pass.
        assertTrue(order[1], ("&" + order[1] + "&").contains("&card_cvv=012&"));
    }
}
