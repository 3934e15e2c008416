/*
 * Opens the owned-books screen for current rentals, passing RENTED as the list type.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;

import com.cyvevo.bookland.network.CommunicationManager;

public class OwnedRentedBooksActivity extends OwnedBooksActivity {
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, OwnedRentedBooksActivity.class);
        // An existing instance is reused, and the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OWNED_ITEMS_TYPE, CommunicationManager.OwnedItemsType.RENTED);
        activity.startActivity(intent);
    }
}
