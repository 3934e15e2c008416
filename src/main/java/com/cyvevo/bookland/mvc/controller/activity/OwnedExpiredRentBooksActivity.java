/*
 * Opens the owned-books screen for expired rentals, passing EXPIRED as the list type.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;

import com.cyvevo.bookland.network.CommunicationManager;

public class OwnedExpiredRentBooksActivity extends OwnedBooksActivity {
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, OwnedExpiredRentBooksActivity.class);
        // If this screen is already in the task, it is reused and the activities above it are
        // cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OWNED_ITEMS_TYPE, CommunicationManager.OwnedItemsType.EXPIRED);
        activity.startActivity(intent);
    }
}
