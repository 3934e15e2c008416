/*
 * Hosts the OPDS network-library screens by building a set of manager objects in onCreate and
 * forwarding almost every interface method it implements to one of them. Fragments and dialogs
 * reach those managers through the activity's interfaces. Fragment callbacks go to the callback
 * manager, storage calls go to the data and catalog operation managers, and navigation goes to the
 * fragment manager. Search arguments live in the search manager, dialogs in the dialog manager,
 * and downloads in the work service manager. All managers are created in onCreate and released in
 * onDestroy, so a delegate call outside that span would find a null or released manager.
 */
package com.cyvevo.opds;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.opds.dialog.CatalogEditDialog;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.fragment.book.BookFragment;
import com.cyvevo.opds.manager.CatalogOperationManager;
import com.cyvevo.opds.manager.DataOperationManager;
import com.cyvevo.opds.manager.DialogManager;
import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.manager.IDialogManager;
import com.cyvevo.opds.manager.IOpdsFragmentManager;
import com.cyvevo.opds.manager.ISearchManager;
import com.cyvevo.opds.manager.OpdsActivityCallbackManager;
import com.cyvevo.opds.manager.OpdsFragmentManager;
import com.cyvevo.opds.manager.SearchManager;
import com.cyvevo.opds.manager.SettingsManager;
import com.cyvevo.opds.manager.WorkServiceManager;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;
import com.cyvevo.opds.model.engine.CatalogManager;
import com.cyvevo.opds.util.Util;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.util.Set;

/**
 * Each implemented interface is satisfied purely by delegation, so a change to an interface
 * method's behaviour belongs in the matching manager, not here.
 */
public class OpdsActivity extends BaseSlidingActivity implements IDataOperationManager,
        FeedFragment.OnFeedFragmentCallback, BookFragment.OnBookFragmentCallback, IOpdsFragmentManager,
        MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener, IDialogManager, ICatalogOperationManager,
        ISearchManager, CatalogFragment.OnCatalogFragmentCallback {

    private static final String TAG = OpdsActivity.class.getSimpleName();

    /**
     * Created in the constructor, so it already exists when onCreate hands it to the callback
     * manager.
     */
    private Handler mHandler;
    private SearchManager mSearchManager;
    /**
     * Assigned only in onCreateOptionsMenu; onQueryTextSubmit relies on it, which holds because
     * the query listener is registered in the same pass.
     */
    private MenuItem mSearchItem;

    private OpdsFragmentManager mOpdsFragmentManager;
    private OpdsActivityCallbackManager mFragmentCallbackManager;
    private DataOperationManager mDataOperationManager;
    private CatalogOperationManager mCatalogOperationManager;
    private SettingsManager mSettingsManager;
    private DialogManager mDialogManager;
    private WorkServiceManager mWorkServiceManager;

    public OpdsActivity() {
        mHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base sliding
        // activity's onCreate runs.
        setSlidingMenuItem(SlidingMenuItem.NETWORK_LIBRARIES);

        // Window features must be requested before any content is added, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.opds_activity);

        // The intent's data string is passed as is and is null when the activity was started
        // without a data URI.
        GlobalUtils.recordStartActivity("opds", getIntent().getDataString());

        // disable sliding drawer
        ((DrawerLayout) findViewById(R.id.opds_drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Creation order matters for one pair: the work service manager takes the settings
        // manager, so settings must be built first. The fragment, callback, dialog and work
        // service managers get the activity itself, while the data, catalog and settings managers
        // get only the application context.
        mSearchManager = new SearchManager();
        mOpdsFragmentManager = new OpdsFragmentManager(this);
        mFragmentCallbackManager = new OpdsActivityCallbackManager(this, mHandler);
        mDataOperationManager = new DataOperationManager(getApplicationContext());
        mCatalogOperationManager = new CatalogOperationManager(getApplicationContext());
        mSettingsManager = new SettingsManager(getApplicationContext(), null);
        mDialogManager = new DialogManager(this);
        mWorkServiceManager = new WorkServiceManager(this, mSettingsManager);

        // A non-null bundle means the activity is being recreated and its fragments are restored
        // by the framework, so starting the catalog fragment again would add a second one on top
        // of them.
        if (savedInstanceState == null)
            mOpdsFragmentManager.startCatalogFragment();

        // Title colour and action bar background are applied after setContentView, once the action
        // bar views exist.
        getActionbarTitle().setTextColor(Color.WHITE);
        setActionbarBackground(getApplicationContext(), R.drawable.sa_actionbar_bg_violet);
    }

    @Override
    protected void onDestroy() {
        // Each manager is null-checked so that an onCreate that stopped partway does not turn into
        // a NullPointerException here. Release runs in exactly the reverse order of creation, so
        // the work service manager is let go while the settings manager it was given is still
        // alive.
        super.onDestroy();

        if (mWorkServiceManager != null)
            mWorkServiceManager.release();
        if (mDialogManager != null)
            mDialogManager.release();
        if (mSettingsManager != null)
            mSettingsManager.release();
        if (mCatalogOperationManager != null)
            mCatalogOperationManager.release();
        if (mDataOperationManager != null)
            mDataOperationManager.release();
        if (mFragmentCallbackManager != null)
            mFragmentCallbackManager.release();
        if (mOpdsFragmentManager != null)
            mOpdsFragmentManager.release();
        if (mSearchManager != null)
            mSearchManager.release();
        // Clears the static catalog registry last, after every manager that might still reference
        // it has been released.
        CatalogManager.removeAll();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.opds_menu, menu);

        // Visibility is decided only when the menu is built, so it reflects whatever search
        // arguments the search manager held at that moment.
        mSearchItem = menu.findItem(R.id.opds_menu_search);
        boolean hasSearch = hasAnySearchPath();
        mSearchItem.setVisible(hasSearch);

        if (hasSearch) {
            mSearchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView) mSearchItem.getActionView();

            // The inflated item may have no action view, for example when the menu resource does
            // not declare one, so a SearchView is created and attached here.
            if (searchView == null) {
                searchView = new SearchView(this);
                mSearchItem.setActionView(searchView);
            }

            // The listener and hint are set only when search is available; a hidden item never
            // gets a query listener.
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getText(R.string.opds_search_books_hint));
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        // Only the settings entry is handled here; every other item, such as home, falls through
        // to the base class.
        if (R.id.opds_menu_settings == id) {
            GlobalUtils.startOpdsSettingsActivity(this);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Returning true allows the search view to expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Clearing the text on collapse means the next expansion starts empty; passing false for
        // submit keeps this from firing onQueryTextSubmit.
        final SearchView v = (SearchView) item.getActionView();
        v.setQuery(null, false);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit - query: " + query);
        // Collapsing triggers onMenuItemActionCollapse, which wipes the view's text, but the query
        // was already captured in the parameter and is still forwarded intact.
        mSearchItem.collapseActionView();
        mFragmentCallbackManager.onCustomQueryClicked(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typed text is ignored until submitted; returning true marks the change as handled.
        return true;
    }

    @Override
    public void onFeedItemClicked(long entryId, int pageId, long catalogId, String selfUrl) {
        // Feed, book and catalog fragment callbacks are passed through unchanged to the callback
        // manager, which holds the activity's Handler.
        mFragmentCallbackManager.onFeedItemClicked(entryId, pageId, catalogId, selfUrl);
    }

    @Override
    public void onBookItemClicked(long entryId, int pageId, long catalogId) {
        mFragmentCallbackManager.onBookItemClicked(entryId, pageId, catalogId);
    }

    @Override
    public void onFeedFragmentFailed(int state) {
        mFragmentCallbackManager.onFeedFragmentFailed(state);
    }

    @Override
    public void onHtmlContentType(String url) {
        mFragmentCallbackManager.onHtmlContentType(url);
    }

    @Override
    public void onLoadingProcess(boolean started) {
        mFragmentCallbackManager.onLoadingProcess(started);
    }

    @Override
    public void onBuyButtonClicked(String link) {
        mFragmentCallbackManager.onBuyButtonClicked(link);
    }

    @Override
    public void onCategoryLinkClicked(long catalogId, String link) {
        mFragmentCallbackManager.onCategoryLinkClicked(catalogId, link);
    }

    @Override
    public void onCustomQueryClicked(String query) {
        mFragmentCallbackManager.onCustomQueryClicked(query);
    }

    @Override
    public void onDownloadButtonClicked(long catalogId, long linkId, String title, String authors) {
        mFragmentCallbackManager.onDownloadButtonClicked(catalogId, linkId, title, authors);
    }

    @Override
    public void onWebLinkClicked(String link) {
        mFragmentCallbackManager.onWebLinkClicked(link);
    }

    @Override
    public int insertFeed(Feed feed, int state) {
        // Returns whatever the data manager yields; the state value is passed through without
        // interpretation here.
        return mDataOperationManager.insertFeed(feed, state);
    }

    @Override
    public void insertEntry(Entry entry, int state) {
        mDataOperationManager.insertEntry(entry, state);
    }

    @Override
    public void updateStateToPage(String url, int state, int newState) {
        mDataOperationManager.updateStateToPage(url, state, newState);
    }

    @Override
    public void insertUrlsToPage(String[] urls, long[] ids, boolean validate, int rels, boolean skip) {
        mDataOperationManager.insertUrlsToPage(urls, ids, validate, rels, skip);
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            int state) {
        return mDataOperationManager.query(uri, projection, selection, selectionArgs, sortOrder, state);
    }

    @Override
    public void deleteDataByPageId(int state) {
        mDataOperationManager.deleteDataByPageId(state);
    }

    @Override
    public void startCatalogFragment() {
        // Unlike feed and web fragments, catalog and book fragments start without a network check.
        mOpdsFragmentManager.startCatalogFragment();
    }

    @Override
    public void startBookFragment(long entryId, int from, long catalogId) {
        mOpdsFragmentManager.startBookFragment(entryId, from, catalogId);
    }

    @Override
    public void startFeedFragment(long[] catalogIds, String[] catalogUrls, String selfUrl, boolean shouldRefresh,
            boolean hasValidate) {
        // The network check happens here, not in the fragment manager. Without an active network
        // the user gets a short toast and no fragment is started, so callers cannot assume
        // navigation happened.
        if (Util.isActiveNetwork(this))
            mOpdsFragmentManager.startFeedFragment(catalogIds, catalogUrls, selfUrl, shouldRefresh, hasValidate);
        else
            Toast.makeText(this, getString(R.string.opds_no_active_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startWebFragment(String url) {
        // Same network guard as startFeedFragment: offline, only the toast is shown.
        if (Util.isActiveNetwork(this))
            mOpdsFragmentManager.startWebFragment(url);
        else
            Toast.makeText(this, getString(R.string.opds_no_active_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    public long[] getSearchCatalogIds() {
        // The search getters read back the arrays stored by setSearchArguments.
        return mSearchManager.getSearchCatalogIds();
    }

    @Override
    public String[] getSearchOpenSearches() {
        return mSearchManager.getSearchOpenSearches();
    }

    @Override
    public String[] getSearchTermSearches() {
        return mSearchManager.getSearchTermSearches();
    }

    @Override
    public String[] getSearchUrls(String searchTerms) {
        return mSearchManager.getSearchUrls(searchTerms);
    }

    @Override
    public void setSearchArguments(long[] catalogIds, String[] openSearches, String[] termSearches) {
        // Changing search arguments does not rebuild the options menu here, so the search item's
        // visibility stays as it was when the menu was built.
        mSearchManager.setSearchArguments(catalogIds, openSearches, termSearches);
    }

    @Override
    public boolean hasAnySearchPath() {
        return mSearchManager.hasAnySearchPath();
    }

    @Override
    public void onCatalogItemClicked(long catalogId, String url, String openSearch, String termSearch) {
        // Catalog list clicks and catalog searches reach the callback manager the same way as feed
        // and book callbacks.
        mFragmentCallbackManager.onCatalogItemClicked(catalogId, url, openSearch, termSearch);
    }

    @Override
    public void onCatalogSearch(long[] catalogIds, String[] openSearches, String[] termSearches, String query) {
        mFragmentCallbackManager.onCatalogSearch(catalogIds, openSearches, termSearches, query);
    }

    @Override
    public String getLogin(long catalogId) {
        // Credentials are read and written through the catalog operation manager, keyed by catalog
        // id.
        return mCatalogOperationManager.getLogin(catalogId);
    }

    @Override
    public String getPassword(long catalogId) {
        return mCatalogOperationManager.getPassword(catalogId);
    }

    @Override
    public void updateLoginPassword(long catalogId, String newLogin, String newPassword) {
        mCatalogOperationManager.updateLoginPassword(catalogId, newLogin, newPassword);
    }

    @Override
    public long insertOpdsDirectory(String url, String title) {
        // The returned id and the boolean results from update and delete come straight from the
        // catalog operation manager.
        return mCatalogOperationManager.insertOpdsDirectory(url, title);
    }

    @Override
    public boolean updateOpdsDirectoryUrlTitle(long id, String url, String title) {
        return mCatalogOperationManager.updateOpdsDirectoryUrlTitle(id, url, title);
    }

    @Override
    public boolean deleteOpdsDirectories(Set<Long> ids) {
        return mCatalogOperationManager.deleteOpdsDirectories(ids);
    }

    @Override
    public void showLoginDialog(long catalogId, String oldLogin, String oldPassword,
            LoginDialog.OnLoginDialogCallback callback) {
        // Dialogs are shown through the dialog manager, and their accept and cancel callbacks
        // below are routed back into the same manager.
        mDialogManager.showLoginDialog(catalogId, oldLogin, oldPassword, callback);
    }

    @Override
    public void onLoginDialogAccepted(long catalogId, String oldLogin, String oldPassword, String newLogin,
            String newPassword) {
        mDialogManager.onLoginDialogAccepted(catalogId, oldLogin, oldPassword, newLogin, newPassword);
    }

    @Override
    public void onLoginDialogCanceled(long catalogId) {
        mDialogManager.onLoginDialogCanceled(catalogId);
    }

    @Override
    public void showUnzipDialog(String filePath, String mimeType, MessageDialog.OnMessageDialogCallback callback) {
        mDialogManager.showUnzipDialog(filePath, mimeType, callback);
    }

    @Override
    public void showOpenBookDialog(String filePath, BookType type, MessageDialog.OnMessageDialogCallback callback) {
        mDialogManager.showOpenBookDialog(filePath, type, callback);
    }

    @Override
    public void onMessageDialogAccepted(int dialogId, Bundle bundle) {
        mDialogManager.onMessageDialogAccepted(dialogId, bundle);
    }

    @Override
    public void onMessageDialogCanceled(int dialogId, Bundle bundle) {
        mDialogManager.onMessageDialogCanceled(dialogId, bundle);
    }

    @Override
    public void showDownloadProgressDialog(String bookTitle, String cacheLink) {
        // Progress dialogs follow a show, update, hide sequence, all handled by the dialog
        // manager; length and done are forwarded as given.
        mDialogManager.showDownloadProgressDialog(bookTitle, cacheLink);
    }

    @Override
    public void updateDownloadProgressDialog(int length, int done) {
        mDialogManager.updateDownloadProgressDialog(length, done);
    }

    @Override
    public void hideDownloadProgressDialog() {
        mDialogManager.hideDownloadProgressDialog();
    }

    @Override
    public void showUnzipProgressDialog(String bookTitle, CharSequence message) {
        mDialogManager.showUnzipProgressDialog(bookTitle, message);
    }

    @Override
    public void hideUnzipProgressDialog() {
        mDialogManager.hideUnzipProgressDialog();
    }

    @Override
    public void showCatalogEditDialog(String title, long id, String url, String catalogTitle,
            CatalogEditDialog.OnCatalogEditDialogCallback callback) {
        mDialogManager.showCatalogEditDialog(title, id, url, catalogTitle, callback);
    }

    @Override
    public void onCatalogEditDialogAccepted(long id, String oldUrl, String oldTitle, String newUrl, String newTitle) {
        mDialogManager.onCatalogEditDialogAccepted(id, oldUrl, oldTitle, newUrl, newTitle);
    }

    @Override
    public void onCatalogEditDialogCanceled(long id) {
        mDialogManager.onCatalogEditDialogCanceled(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches super first, but only request codes accepted by permitRequestCode
        // are handed to the work service manager; all others stop there.
        if (WorkServiceManager.permitRequestCode(requestCode))
            mWorkServiceManager.handleRequestResult(requestCode, resultCode, data);
    }

    /**
     * Not part of any implemented interface, so callers must hold an OpdsActivity reference. It
     * requires onCreate to have run, since the work service manager is not null-checked.
     */
    public void startDownload(long catalogId, long linkId, String title, String authors) {
        mWorkServiceManager.startDownload(catalogId, linkId, title, authors);
    }
}
