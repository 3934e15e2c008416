/*
 * Hosts one owned-books list whose kind (purchased, rented or expired rentals) comes from the
 * intent extra set by a subclass's start method. onCreate sets a custom action bar with a back
 * arrow and the matching title, adds the list fragment once, and closes the screen if the user is
 * not signed in. Its own account listener closes the screen on logout, alongside the parent's menu
 * listener.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ChooseFormatDialog;
import com.cyvevo.bookland.mvc.controller.fragment.OwnedBooksFragment;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;

public class OwnedBooksActivity extends OptionsMenuActivity {
    protected static final String EXTRA_OWNED_ITEMS_TYPE = "type";

    /**
     * Read from the intent in onCreate; it selects both the title and the fragment's list.
     */
    CommunicationManager.OwnedItemsType type;
    /**
     * Kept apart from the parent's private account model field.
     */
    AccountModel accountModel;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owned_books);
        // Must be non-null, since the switch in getTitle fails on a null enum value; each
        // subclass's start method supplies one.
        type = (CommunicationManager.OwnedItemsType) getIntent().getSerializableExtra(EXTRA_OWNED_ITEMS_TYPE);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false); // hide app icon
        actionBar.setDisplayShowTitleEnabled(false); //hide title
        actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
        // Replaces all display options with only the custom-view flag, so the home icon and title
        // stay hidden whatever the two calls above set.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // The custom arrow icon acts like the back button.
        findViewById(R.id.actionbar_app_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.actionbar_title)).setText(getTitle(type));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only when the container is empty, which prevents a duplicate list.
        if (fragmentManager.findFragmentById(R.id.fl_owned_books) == null) {
            OwnedBooksFragment obf = OwnedBooksFragment.newInstance(type);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fl_owned_books, obf);
            ft.commit();
        }
        accountModel = ModelsFactory.getAccountModel();
        // Signed-out users leave at once; otherwise a later logout finishes the screen through the
        // listener.
        if (!accountModel.isLogged()) {
            finish();
        } else {
            accountModel.addAccountModelListener(accountStateListener);
        }
    }

    /**
     * The title stays null for any type not listed here.
     */
    private String getTitle(CommunicationManager.OwnedItemsType ownedItemsType) {
        String title = null;
        switch (ownedItemsType) {
            case PURCHASED:
                title = getString(R.string.owned_books_title);
                break;
            case RENTED:
                title = getString(R.string.owned_books_rent_title);
                break;
            case EXPIRED:
                title = getString(R.string.owned_books_rent_history_title);
                break;
        }
        return title;
    }

    public void showChooseFormatDialog(ChooseFormatDialog chooseFormatDialog) {
        showDialogSafely(chooseFormatDialog, "chooseFormatDialog_tag");
    }

    /**
     * The parent consumes only the login icon; the action bar home item is then treated as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = super.onOptionsItemSelected(item);
        if (!isConsumed) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    isConsumed = true;
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
        return isConsumed;
    }

    private AccountModel.AccountStateListener accountStateListener = new AccountModel.AccountStateListener() {

        @Override
        public void onLogStateChanged(boolean isLoggedIn) {
            if (!isLoggedIn) {
                finish();
            }
        }

        @Override
        public void onAccountInfoUpdated(AccountInfo accountInfo) {
        }

        @Override
        public void onAccountCurrencyChanged() {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in onCreate; the parent's onDestroy removes its own
        // listener separately.
        accountModel.removeAccountModelListener(accountStateListener);
    }
}
