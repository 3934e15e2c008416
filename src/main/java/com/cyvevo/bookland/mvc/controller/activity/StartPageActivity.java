/*
 * Start screen opened through a plain explicit intent. It sets its sliding-menu item before
 * super.onCreate, shows its layout and logo, and on every onStart clears the category and item
 * model maps held by ModelsFactory.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class StartPageActivity extends OptionsMenuActivity {

    /**
     * Starts the screen with no extras.
     */
    public static void start(Activity context) {
        context.startActivity(new Intent(context, StartPageActivity.class));
    }

    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the item is set before superclass setup.
        setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_PRIMARY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        setActionbarIcon(R.drawable.logo_fentaria);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Models should be cleared each time when fentaria main activity is visible
        ModelsFactory.clearCategoryModelsMap();
        ModelsFactory.clearItemModelsMap();
    }
}
