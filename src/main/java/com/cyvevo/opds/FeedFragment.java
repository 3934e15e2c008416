/*
 * A feed page is a set of page rows (urls) and entry rows in the opds_data cache, all keyed by
 * this fragment's page id. onActivityCreated seeds the page rows if there are none, starts a
 * cursor loader over the entries and starts the first pages. Each CatalogManager.load raises
 * mLoading and its onPageLoaded lowers it. The loaded entries reach the list through the loader,
 * and scrolling to the end starts the follow-up pages. The host activity supplies the callbacks,
 * the data and catalog operations, the dialogs and the action bar.
 */
package com.cyvevo.opds;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.cyvevo.opds.db.data.DataCursorLoader;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.manager.IDialogManager;
import com.cyvevo.opds.model.engine.CatalogManager;
import com.cyvevo.opds.util.Util;
import com.cyvevo.slidingmenu.ICustomActionBarHelper;

import java.util.ArrayList;

/**
 * Shows one feed: a catalog's root, a subsection, or a search over several catalogs. Its entries
 * live in the opds_data cache under this fragment's page id; the next page is loaded when the list
 * is scrolled to its end. A catalog that answers 401 asks for a login and is loaded again.
 */
public class FeedFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AbsListView.OnScrollListener, CatalogManager.OnPageLoadListener, LoginDialog.OnLoginDialogCallback {

    private static final String ARG_CATALOG_IDS = "arg.catalogIds";
    private static final String ARG_URLS = "arg.urls";
    private static final String ARG_SEARCH_QUERY = "arg.searchQuery";
    private static final String ARG_PARSE = "arg.parse";
    /**
     * The page id keys every cache row this fragment reads or writes and also offsets its loader
     * id.
     */
    private static final String ARG_PAGE_ID = "arg.pageId";

    /**
     * Loader ids are this base plus the page id, so each fragment gets its own entry loader; page
     * 3, for example, uses loader 203.
     */
    private static final int LOADER_ENTRIES = 200;

    /**
     * Column order matters: bindView and onListItemClick read by index: 1 title, 2 tag flag, 3
     * authors, 4 kind, 5 catalog id, 6 feed id.
     */
    private static final String[] ENTRY_PROJECTION = { "_id", "title", "titleTagContains", "authors", "kind",
            "_catalogId", "_feedId" };
    /**
     * Index 0 (url) and index 1 (catalog id) are read by loadPages and onLoginDialogAccepted; the
     * next column is what loadPages filters on to tell first pages from follow-up ones.
     */
    private static final String[] PAGE_PROJECTION = { "url", "_catalogId", "next" };

    /**
     * A process-wide counter: each newInstance takes the next value, so fragments made in one
     * process never share a page id. It starts at 1 again in a new process.
     */
    private static int sNextPageId = 1;

    private OnFeedFragmentCallback mCallback;
    private IDataOperationManager mOperations;
    private ICatalogOperationManager mCatalogs;
    private IDialogManager mDialogs;
    private ICustomActionBarHelper mActionBar;
    private EntryAdapter mAdapter;
    private int mPageId;
    /**
     * The number of CatalogManager.load calls whose onPageLoaded has not come back yet; 0 means
     * nothing is in flight.
     */
    private int mLoading;

    public interface OnFeedFragmentCallback {
        void onFeedItemClicked(long entryId, int pageId, long catalogId, String selfUrl);

        void onBookItemClicked(long entryId, int pageId, long catalogId);

        void onFeedFragmentFailed(int pageId);

        void onHtmlContentType(String url);

        void onLoadingProcess(boolean started);
    }

    public static FeedFragment newInstance(long[] catalogIds, String[] urls, String searchQuery, boolean parse) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putLongArray(ARG_CATALOG_IDS, catalogIds);
        args.putStringArray(ARG_URLS, urls);
        args.putString(ARG_SEARCH_QUERY, searchQuery);
        args.putBoolean(ARG_PARSE, parse);
        // The id is stored in the arguments, so a fragment restored from its arguments keeps the
        // same cache rows.
        args.putInt(ARG_PAGE_ID, sNextPageId++);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement all five interfaces, or these casts throw ClassCastException on
        // attach.
        mCallback = (OnFeedFragmentCallback) activity;
        mOperations = (IDataOperationManager) activity;
        mCatalogs = (ICatalogOperationManager) activity;
        mDialogs = (IDialogManager) activity;
        mActionBar = (ICustomActionBarHelper) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.opds_catalog_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The page id has to be read before anything below queries the cache or builds the loader.
        mPageId = getArguments().getInt(ARG_PAGE_ID);
        mAdapter = new EntryAdapter(getSherlockActivity());
        setListAdapter(mAdapter);
        getListView().setOnScrollListener(this);
        String query = getArguments().getString(ARG_SEARCH_QUERY);
        if (query != null)
            mActionBar.setActionbarSubtitle(query);

        // The cache is cleared whenever the activity goes away, so the pages are put back when
        // none is left.
        if (countPages() == 0) {
            String[] urls = getArguments().getStringArray(ARG_URLS);
            long[] ids = getArguments().getLongArray(ARG_CATALOG_IDS);
            long[] urlIds = new long[urls.length];
            // Each url gets the catalog id at the same index, and the last id is reused once ids
            // run out; with ids {7, 9} and three urls the result is {7, 9, 9}. With no ids every
            // url gets -1.
            for (int i = 0; i < urls.length; i++)
                urlIds[i] = ids != null && ids.length > 0 ? ids[Math.min(i, ids.length - 1)] : -1;
            mOperations.insertUrlsToPage(urls, urlIds, false, mPageId, false);
        }
        // restartLoader builds a new loader even if one already exists under this id, so the
        // cursor filters on the current page id.
        getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ENTRIES + mPageId, null, this);
        // Only first pages (next = 0) start here; follow-up pages wait until onScroll reaches the
        // end of the list.
        loadPages(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host is told loading stopped even though loads may still be running; mLoading is
        // left as it is, and their onPageLoaded calls return early once the fragment is no longer
        // added.
        getSherlockActivity().getSupportLoaderManager().destroyLoader(LOADER_ENTRIES + mPageId);
        mCallback.onLoadingProcess(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = (Cursor) mAdapter.getItem(position);
        long catalogId = c.getLong(5);
        // Books and feeds go to different callbacks; a feed also passes its own url, looked up
        // from the entry's _feedId column.
        if (c.getInt(4) == DataTables.Entry.KIND_BOOK) {
            mCallback.onBookItemClicked(id, mPageId, catalogId);
        } else {
            String selfUrl = null;
            Cursor f = mOperations.query(ContentUris.withAppendedId(DataTables.Feed.CONTENT_URI, c.getLong(6)),
                    new String[] { "url" }, null, null, null, mPageId);
            // selfUrl stays null when the feed row is missing or the query returns no cursor.
            if (f != null) {
                if (f.moveToFirst())
                    selfUrl = f.getString(0);
                f.close();
            }
            mCallback.onFeedItemClicked(id, mPageId, catalogId, selfUrl);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Entries of this page are ordered by _id, so they show in the order they were inserted.
        return new DataCursorLoader(getSherlockActivity(), DataTables.Entry.CONTENT_URI, ENTRY_PROJECTION,
                "_pageId = ?", new String[] { String.valueOf(mPageId) }, "_id", mOperations, mPageId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        mAdapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This fires when the last row is visible and nothing is in flight. The mLoading check
        // keeps repeated scroll callbacks from starting loads while others run, and totalItemCount
        // > 0 stops an empty list from triggering it.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && mLoading == 0)
            loadPages(true);
    }

    @Override
    public void onPageLoaded(String url, long catalogId, int state, String htmlUrl) {
        // The decrement comes before the isAdded check, so the count stays right even after the
        // fragment is detached.
        mLoading--;
        if (!isAdded())
            return;
        mCallback.onLoadingProcess(mLoading > 0);
        // An HTML answer takes precedence over the page state and is handed to the host.
        if (htmlUrl != null) {
            mCallback.onHtmlContentType(htmlUrl);
        } else if (state == DataTables.Page.STATE_UNAUTORIZED) {
            // The dialog is filled with the catalog's stored credentials, and its answer comes
            // back to this fragment's onLoginDialogAccepted or onLoginDialogCanceled.
            mDialogs.showLoginDialog(catalogId, mCatalogs.getLogin(catalogId), mCatalogs.getPassword(catalogId), this);
        } else if (state == DataTables.Page.STATE_COMPLETED && getArguments().getString(ARG_SEARCH_QUERY) == null) {
            Cursor f = mOperations.query(DataTables.Feed.CONTENT_URI, new String[] { "title", "titleTagContains" },
                    "_pageId = ?", new String[] { String.valueOf(mPageId) }, "_id", mPageId);
            if (f != null) {
                if (f.moveToFirst() && f.getString(0) != null)
                    mActionBar.setActionbarTitle(Util.formatTextWithTags(f.getString(0), f.getInt(1) > 0));
                f.close();
            }
        } else if (state == DataTables.Page.STATE_FAILED) {
            // A failed page can leave the list empty, so checkFailed decides whether the whole
            // fragment has failed.
            checkFailed();
        }
    }

    @Override
    public void onLoginDialogAccepted(long catalogId, String originalLogin, String originalPassword, String login,
            String password) {
        // Only this catalog's pages that are still unauthorized are reset to idle. Such a page may
        // be a first or a follow-up page, so both kinds are started below.
        Cursor c = queryPages("_catalogId = ? AND state = ?", String.valueOf(catalogId),
                String.valueOf(DataTables.Page.STATE_UNAUTORIZED));
        if (c != null) {
            while (c.moveToNext())
                mOperations.updateStateToPage(c.getString(0), mPageId, DataTables.Page.STATE_IDLE);
            c.close();
        }
        loadPages(false);
        loadPages(true);
    }

    @Override
    public void onLoginDialogCanceled(long catalogId) {
        // A cancelled login is handled like a failed page.
        checkFailed();
    }

    /**
     * Starts every idle page of this fragment: the first pages, or the next ones.
     */
    private void loadPages(boolean next) {
        // Picks the idle pages of the wanted kind; next is stored as 1 or 0.
        Cursor c = queryPages("state = ? AND next = ?", String.valueOf(DataTables.Page.STATE_IDLE), next ? "1" : "0");
        if (c == null)
            return;
        // The rows are copied out and the cursor closed before any page state is changed below.
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<Long> ids = new ArrayList<Long>();
        while (c.moveToNext()) {
            urls.add(c.getString(0));
            ids.add(c.getLong(1));
        }
        c.close();
        // Parsing is requested only for first pages, never for follow-up ones.
        boolean parse = getArguments().getBoolean(ARG_PARSE) && !next;
        for (int i = 0; i < urls.size(); i++) {
            long catalogId = ids.get(i);
            // Marking a page PREPARED takes it out of the idle set, so a second loadPages call
            // does not start it again.
            mOperations.updateStateToPage(urls.get(i), mPageId, DataTables.Page.STATE_PREPARED);
            // The count is raised before load is called, so a callback that arrives right away
            // finds it already counted.
            mLoading++;
            CatalogManager.load(mOperations, getSherlockActivity().getContentResolver(), urls.get(i), catalogId, mPageId,
                    mCatalogs.getLogin(catalogId), mCatalogs.getPassword(catalogId), parse, this);
        }
        // Loads started earlier are included in mLoading, so the host hears "started" whenever
        // anything is in flight.
        if (mLoading > 0)
            mCallback.onLoadingProcess(true);
    }

    /** Gives up when nothing is shown and no page is left to load. */
    private void checkFailed() {
        // Nothing is decided while loads are running or while entries are already shown.
        if (mLoading > 0 || (mAdapter.getCount() > 0))
            return;
        // Pages in any state other than these four, such as failed or unauthorized, count as
        // closed. With one failed page and one unauthorized page, open is 0 and the fragment
        // reports failure.
        Cursor c = queryPages("state IN (?, ?, ?, ?)", String.valueOf(DataTables.Page.STATE_IDLE),
                String.valueOf(DataTables.Page.STATE_PREPARED), String.valueOf(DataTables.Page.STATE_STARTED),
                String.valueOf(DataTables.Page.STATE_COMPLETED));
        // A null cursor counts as no open pages, so failure is reported.
        int open = c != null ? c.getCount() : 0;
        if (c != null)
            c.close();
        if (open == 0)
            mCallback.onFeedFragmentFailed(mPageId);
    }

    private int countPages() {
        // With a null selection, concatenateWhere keeps only the page id clause, so this counts
        // all pages of this fragment.
        Cursor c = queryPages(null);
        int count = c != null ? c.getCount() : 0;
        if (c != null)
            c.close();
        return count;
    }

    private Cursor queryPages(String selection, String... selectionArgs) {
        // Every page query is limited to this page id; its argument goes first, ahead of the
        // caller's arguments, to match the clause order.
        return mOperations.query(DataTables.Page.CONTENT_URI, PAGE_PROJECTION,
                DatabaseUtils.concatenateWhere("_pageId = ?", selection),
                DatabaseUtils.appendSelectionArgs(new String[] { String.valueOf(mPageId) }, selectionArgs), "_id", mPageId);
    }

    private class EntryAdapter extends CursorAdapter {
        private final Drawable mFolderDrawable;
        private final Drawable mBookDrawable;

        EntryAdapter(Context context) {
            // There is no cursor and no auto-requery at first; rows arrive through swapCursor from
            // the loader callbacks.
            super(context, null, false);
            // Both icons are loaded once and shared by all rows.
            mFolderDrawable = context.getResources().getDrawable(R.drawable.opds_ic_folder);
            mBookDrawable = context.getResources().getDrawable(R.drawable.opds_ic_book);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.opds_list_item_checked, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor c) {
            // A null title shows as empty text; otherwise the tag flag in column 2 selects tag
            // formatting.
            String title = c.getString(1);
            ((TextView) view.findViewById(android.R.id.title)).setText(
                    title != null ? Util.formatTextWithTags(title, c.getInt(2) > 0) : "");
            ((TextView) view.findViewById(android.R.id.summary)).setText(c.getString(3));
            ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(
                    c.getInt(4) == DataTables.Entry.KIND_BOOK ? mBookDrawable : mFolderDrawable);
            // The checkbox in this shared row layout is always hidden in this list.
            view.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
