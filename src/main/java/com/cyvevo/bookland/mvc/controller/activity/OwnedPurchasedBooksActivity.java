/*
 * Launches the owned-books screen that lists purchased books.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;

import com.cyvevo.bookland.network.CommunicationManager;

public class OwnedPurchasedBooksActivity extends OwnedBooksActivity {
    /**
     * Opens the purchased list, sending PURCHASED as the type.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, OwnedPurchasedBooksActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of this screen and drops the
        // activities opened above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OWNED_ITEMS_TYPE, CommunicationManager.OwnedItemsType.PURCHASED);
        activity.startActivity(intent);
    }
}
