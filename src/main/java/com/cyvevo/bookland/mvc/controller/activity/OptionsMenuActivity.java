/*
 * Builds the shared action bar for store screens: a search widget, a login icon shown when signed
 * out, and an account spinner shown when signed in. onCreateOptionsMenu finds the menu items and
 * wires their listeners. onPrepareOptionsMenu sets which icon is visible and fills the spinner; it
 * runs again through invalidateOptionsMenu on start and on account events. Spinner picks lead to a
 * logout confirmation, the owned-book lists or the card dialogs, while search submits and
 * suggestion clicks start SearchActivity. The menu labels are static strings loaded in onCreate
 * and matched against spinner entries by text.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.accounts.AccountManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;
import com.actionbarsherlock.widget.SearchView.OnSuggestionListener;
import com.actionbarsherlock.widget.SearchView.SearchAutoComplete;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.mvc.controller.adapter.ActionBarOverflowSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.dialogfragments.CardsDialog;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ConfirmationDialogFragment.ConfirmationDialogListener;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountStateListener;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

public class OptionsMenuActivity extends BaseActivity {

	private AccountModel accountModel;
	/**
	 * Starts with one blank placeholder entry in onCreateOptionsMenu; onPrepareOptionsMenu
	 * replaces its list while the user is signed in.
	 */
	private ActionBarOverflowSpinnerAdapter adapter;

	private MenuItem loginMenuItem;
	private IcsSpinner overflowVSp;
	private MenuItem overflowMenuItem;

	protected MenuItem searchMenuItem;
	protected SearchView searchView;

	/**
	 * Static, so every instance shares them, and each onCreate reloads them from resources.
	 * itemSelectedListener identifies spinner picks by text equality with these labels.
	 */
	protected static String TOP_UP_BALANCE;
	protected static String PURCHASE_HISTORY;
	protected static String RENTED_EBOOKS;
	protected static String RENT_HISTORY;
	protected static String LOG_OUT;
	protected static String MY_CARDS;

	/**
	 * The account model is fetched at construction, so it is set before any lifecycle callback or
	 * listener uses it.
	 */
	public OptionsMenuActivity() {
		accountModel = ModelsFactory.getAccountModel();
	}

	/**
	 * While the search view is expanded, hides whichever of the overflow spinner or login icon
	 * fits the login state, and shows it again on collapse. Returning true lets the expand or
	 * collapse go ahead. onPrepareOptionsMenu also checks isActionViewExpanded, so a menu refresh
	 * during a search keeps both hidden.
	 */
	private OnActionExpandListener onActionExpandListener = new OnActionExpandListener() {

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			if (accountModel.isLogged()) {
				overflowMenuItem.setVisible(false);
			} else {
				loginMenuItem.setVisible(false);
			}
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			if (accountModel.isLogged()) {
				overflowMenuItem.setVisible(true);
			} else {
				loginMenuItem.setVisible(true);
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A sliding-menu item set beforehand is kept; otherwise the secondary store item is set
		// before the base onCreate runs.
		if (slidingMenuItem == null) {
			setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);
		}
		super.onCreate(savedInstanceState);
		// Bound here and unbound in onDestroy, like the account listener, so each pair spans the
		// activity's whole life.
		ManagersFactory.getBookRequestDbManager().bind();
		accountModel.addAccountModelListener(accountStateListener);
		getActionbarTitle().setTextColor(getResources().getColor(R.color.text_white_regular));
		getActionbarTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_actionbar_title));
		setActionbarIcon(R.drawable.logo_fentaria);
		getSupportActionBar().setIcon(R.drawable.logo_fentaria);
		// Labels are loaded after the base onCreate and before the menu is built, so
		// onPrepareOptionsMenu finds them filled when it assembles the spinner list.
		TOP_UP_BALANCE = getString(R.string.menu_top_up_balance);
		PURCHASE_HISTORY = getString(R.string.menu_purchase_history);
		RENTED_EBOOKS = getString(R.string.menu_rented_ebooks);
		RENT_HISTORY = getString(R.string.menu_rent_history);
		MY_CARDS = getString(R.string.menu_my_cards);
		LOG_OUT = getString(R.string.menu_log_out);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Forces onPrepareOptionsMenu to run again each time the screen starts, re-reading the
		// login state and the account info.
		invalidateOptionsMenu();
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		accountModel.removeAccountModelListener(accountStateListener);
		ManagersFactory.getBookRequestDbManager().unbind();
	}

	/**
	 * Runs before onPrepareOptionsMenu, which depends on the search, login and overflow items
	 * found here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		searchMenuItem = menu.findItem(R.id.search_widget);
		loginMenuItem = menu.findItem(R.id.menu_login_icon);
		overflowMenuItem = menu.findItem(R.id.menu_overflow_icon);

		searchMenuItem.setOnActionExpandListener(onActionExpandListener);

		searchView = (SearchView) searchMenuItem.getActionView();
		ComponentName searchActivity = new ComponentName(getApplicationContext(), SearchActivity.class);
		// The searchable configuration comes from SearchActivity, so the widget's suggestions
		// follow that activity's searchable setup.
		SearchableInfo info = searchManager.getSearchableInfo(searchActivity);
		searchView.setSearchableInfo(info);
		searchView.setOnQueryTextListener(onQueryTextListener);
		searchView.setOnSuggestionListener(onSuggestionListener);

		// The text field is looked up by the library's internal id; if it is not found, the custom
		// drop-down background is simply skipped.
		SearchAutoComplete autocomplete = (SearchAutoComplete) searchView.findViewById(R.id.abs__search_src_text);
		if (autocomplete != null) {
			autocomplete.setDropDownBackgroundResource(R.drawable.search_popup_background);
		}

		overflowVSp = (IcsSpinner) overflowMenuItem.getActionView();
		overflowVSp.setOnItemSelectedListener(itemSelectedListener);
		// The spinner starts with a single blank entry; the real list is supplied in
		// onPrepareOptionsMenu once the user is signed in.
		adapter = new ActionBarOverflowSpinnerAdapter(getApplicationContext(), Arrays.asList(" "));
		overflowVSp.setAdapter(adapter);
		return true;
	}

	private OnSuggestionListener onSuggestionListener = new OnSuggestionListener() {

		// Returning false keeps the widget's default handling when a suggestion is highlighted.
		@Override
		public boolean onSuggestionSelect(int position) {
			return false;
		}

		// Runs a search with the clicked suggestion's text and returns true, so SearchView does
		// not handle the click itself.
		@Override
		public boolean onSuggestionClick(int position) {
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			// With CLEAR_TOP and SINGLE_TOP, a SearchActivity already in the task is reused and
			// activities above it are removed. It gets the new query through onNewIntent instead
			// of a new instance being created.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			String searchQuery = getSuggestion(position);
			intent.putExtra(SearchManager.QUERY, searchQuery);
			ComponentName componentName = new ComponentName(getApplicationContext(), SearchActivity.class);
			intent.setComponent(componentName);
			collapseSearchView();
			startActivity(intent);
			collapseSearchView();
			return true;
		}

		// Reads the SUGGEST_COLUMN_TEXT_1 value from the suggestion adapter's cursor row at the
		// clicked position.
		private String getSuggestion(int clickedItemPosition) {
			Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(clickedItemPosition);
			int columnIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
			String suggestion = cursor.getString(columnIndex);
			return suggestion;
		}
	};

	private OnQueryTextListener onQueryTextListener = new OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(SearchManager.QUERY, query);
			ComponentName componentName = new ComponentName(getApplicationContext(), SearchActivity.class);
			intent.setComponent(componentName);
			collapseSearchView();
			startActivity(intent);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Returning false leaves suggestion updates while typing to SearchView.
			return false;
		}
	};

	/**
	 * Signed out shows only the login icon and signed in shows only the spinner, while an expanded
	 * search hides both. When signed in, the list is the account name, then the balance (only when
	 * account info is loaded), then the six action labels. For example, with info loaded position
	 * 1 is the balance; without it, position 1 is the top-up label.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean logged = accountModel.isLogged();
		loginMenuItem.setVisible(!logged && !searchMenuItem.isActionViewExpanded());
		overflowMenuItem.setVisible(logged && !searchMenuItem.isActionViewExpanded());
		if (logged) {
			ArrayList<String> items = new ArrayList<String>();

			AccountInfo accountInfo = ModelsFactory.getAccountModel().getAccountInfo();
			// Falls back to the account email when account info is missing or the username is
			// blank.
			String accountName = (accountInfo != null && !StringUtils.isBlank(accountInfo.getUsername())) ? accountInfo.getUsername()
					: ModelsFactory.getAccountModel().getEmail();
			items.add(accountName);

			if (accountInfo != null) {
				Money balance = accountInfo.getBalance();
				items.add(StringUtils.getMoneyString(balance));
			}
            items.add(TOP_UP_BALANCE);
			items.add(PURCHASE_HISTORY);
			items.add(RENTED_EBOOKS);
			items.add(RENT_HISTORY);
            items.add(MY_CARDS);
			items.add(LOG_OUT);

			adapter.setItems(items);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Consumes only the login icon and returns false for other items, so subclasses can handle
	 * them after calling this.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = false;
		switch (item.getItemId()) {
			case R.id.menu_login_icon:
				// When offline, a dialog is shown in place of the account sign-in flow.
				if (!ManagersFactory.getNetworkManager().isInternetAvailable()) {
					showNoInternetDialog();
				} else {
					StoreAccount.addNewAccount(AccountManager.get(getApplicationContext()), this, null);
				}
				isConsumed = true;
				break;
		}
		return isConsumed;
	}

	/**
	 * Clears the text without submitting it (the false flag), then collapses the action view,
	 * which triggers onMenuItemActionCollapse and restores the icons.
	 */
	private void collapseSearchView() {
		searchView.setQuery(null, false);
		searchMenuItem.collapseActionView();
	}

	/**
	 * Log-state and account-info changes both rebuild the menu, so icon visibility and the
	 * spinner's name and balance stay current. Currency changes are ignored here.
	 */
	private AccountStateListener accountStateListener = new AccountStateListener() {

		@Override
		public void onLogStateChanged(boolean isLoggedIn) {
			invalidateOptionsMenu();
		}

        @Override
        public void onAccountInfoUpdated(AccountInfo accountInfo) {
            invalidateOptionsMenu();
        }

        @Override
        public void onAccountCurrencyChanged() {
        }
    };

	private IcsAdapterView.OnItemSelectedListener itemSelectedListener = new IcsAdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the account name and serves as the spinner's resting entry, so
			// selecting it does nothing.
			if (position <= 0) {
				return;
			}
			String itemTag = (String) parent.getItemAtPosition(position);
			// Logout is checked before the network test, so it stays available offline.
			if (itemTag.equals(LOG_OUT)) {
				BooksLoaderModel loaderModel = ModelsFactory.getBooksLoaderModel();
				String message;
				int booksCount;
				// The load count is read only while loading is unfinished. For example, 3 pending
				// loads produce the plural text for 3 inside the longer message, while 0 loads or
				// finished loading give the plain confirmation.
				if (!loaderModel.isFinished() && (booksCount = loaderModel.getLoadsCount()) != 0) {
					String loadsStr = getResources().getQuantityString(R.plurals.dialog_logout_book_loads_number, booksCount, booksCount);
					message = getString(R.string.dialog_logout_confirmation_loadings_message, loadsStr);
				} else {
					message = getString(R.string.dialog_logout_confirmation_message);
				}

				ConfirmationDialogFragment.showDialog(OptionsMenuActivity.this, new ConfirmationListener(), getString(R.string.dialog_logout_confirmation_title), message);
			} else if (!ManagersFactory.getNetworkManager().isInternetAvailable() && (position != 1
					|| ModelsFactory.getAccountModel().getAccountInfo() == null
					|| ModelsFactory.getAccountModel().getAccountInfo().getBalance() == null)) {
				// offline, only a known balance item may be clicked
				showNoInternetDialog();
            } else if (itemTag.equals(PURCHASE_HISTORY)) {
                OwnedPurchasedBooksActivity.start(OptionsMenuActivity.this);
            } else if (itemTag.equals(RENTED_EBOOKS)) {
                OwnedRentedBooksActivity.start(OptionsMenuActivity.this);
            } else if (itemTag.equals(RENT_HISTORY)) {
                OwnedExpiredRentBooksActivity.start(OptionsMenuActivity.this);
            } else if (itemTag.equals(TOP_UP_BALANCE)) {
                CardsDialog.showDialogForTopUp(OptionsMenuActivity.this);
            } else if (itemTag.equals(MY_CARDS)) {
                CardsDialog.showDialogForDeleteCards(OptionsMenuActivity.this);
            }
            // Resetting to 0 returns the spinner to the name entry, so choosing the same item
            // again counts as a new selection. A balance pick made online reaches this point with
            // no other action.
            overflowVSp.setSelection(0);
        }

		@Override
		public void onNothingSelected(IcsAdapterView<?> arg0) {
		}
	};

	/**
	 * Static, so it holds no reference to the activity and reaches the account model through the
	 * factory when confirmed. The fixed serialVersionUID matters only if the listener is
	 * serialized.
	 */
	static private class ConfirmationListener implements ConfirmationDialogListener {

		private static final long serialVersionUID = 1811883682800089590L;

		@Override
		public void onConfirm(FragmentActivity context) {
			ModelsFactory.getAccountModel().logOut();
			OSTLogger.d("logout performed");
		}

		@Override
		public void onCancel(FragmentActivity context) {
		}
	}
}
