/*
 * Routes user actions from the feed, book and catalog fragments to the host OPDS activity, which
 * opens feeds, book pages, browser links or downloads. A search starts when catalog search
 * arguments are stored on the activity; query URLs are then built from those stored arguments. A
 * feed item click looks up the entry's links through the activity, and the first link found
 * decides between a feed and a browser page. A Handler is used to post a deferred back press when
 * a feed fails to load. Call release last, because every callback reads mActivity.
 */
package com.cyvevo.opds.manager;

import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyvevo.opds.CatalogFragment;
import com.cyvevo.opds.FeedFragment;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.fragment.book.BookFragment;
import com.cyvevo.opds.model.LinkType;

import java.util.Arrays;

public class OpdsActivityCallbackManager implements FeedFragment.OnFeedFragmentCallback, BookFragment.OnBookFragmentCallback, CatalogFragment.OnCatalogFragmentCallback {
    private static final String TAG = OpdsActivityCallbackManager.class.getSimpleName();

    private OpdsActivity mActivity;
    private Handler      mHandler;

    public OpdsActivityCallbackManager(OpdsActivity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Drops any back press that is still queued, so it cannot run after the references below are
     * cleared. Every other method reads mActivity, so none of them may be called after this.
     */
    public void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mOnBackPressedRunnable);
        }
        mActivity = null;
        mHandler = null;
    }

    @Override
    public void onBuyButtonClicked(String url) {
        mActivity.startWebFragment(url);
    }

    @Override
    public void onCategoryLinkClicked(long catalogId, String url) {
        mActivity.startFeedFragment(new long[] { catalogId }, new String[] { url }, null, true, false);
    }

    @Override
    public void onCustomQueryClicked(String query) {
        // Does nothing, with no message, when the query is empty, when no search catalogs are
        // stored, or when no catalog yields a search URL.
        if (!TextUtils.isEmpty(query)) {
            long[] ids = mActivity.getSearchCatalogIds();
            if (ids != null && ids.length > 0) {
                String[] urls = mActivity.getSearchUrls(query);
                if (urls != null && urls.length > 0) {
                    mActivity.startFeedFragment(ids, urls, query, true, false);
                }
            }
        }
    }

    @Override
    public void onDownloadButtonClicked(long catalogId, long linkId, String title, String authors) {
        mActivity.startDownload(catalogId, linkId, title, authors);
    }

    @Override
    public void onWebLinkClicked(String url) {
        mActivity.startWebFragment(url);
    }

    @Override
    public void onFeedItemClicked(long entryId, int pageId, long catalogId, String fromUrl) {
        // open new feed fragment with url
        String[] projection = new String[] { "href", "linkType" };
        // Builds the WHERE clause for this entry's links on this page. Links are limited to FEED
        // or HTML types, and the URL the user came from is excluded so the same feed is not
        // reopened. Single quotes in fromUrl are doubled for SQL, so a URL containing a'b is
        // written as 'a''b'.
        StringBuilder builder = new StringBuilder();
        builder.append("_entryId").append(" = ").append(entryId);
        builder.append(" AND ").append("_pageId").append(" = ").append(pageId);
        if (fromUrl != null) {
            builder.append(" AND ").append("href").append(" != ").append('\'').append(fromUrl.replace("'", "''")).append('\'');
        }
        builder.append(" AND ");
        builder.append('(').append("linkType").append(" = ").append(LinkType.FEED.ordinal());
        builder.append(" OR ").append("linkType").append(" = ").append(LinkType.HTML.ordinal());
        builder.append(')');
        // Sorted by linkType, so the link whose type has the smaller ordinal of FEED and HTML is
        // the one read by moveToFirst.
        Cursor c = mActivity.query(DataTables.Link.CONTENT_URI, projection, builder.toString(), null, "linkType", pageId);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    LinkType type = LinkType.valueOf(c.getInt(1));
                    switch (type) {
                    case FEED: {
                        String url = c.getString(0);
                        mActivity.startFeedFragment(new long[] { catalogId }, new String[] { url }, null, true, false);
                        break;
                    }
                    case HTML: {
                        String url = c.getString(0);
                        mActivity.startWebFragment(url);
                        break;
                    }
                    default:
                        break;
                    }
                    // Returns once a link row is found, even if its type matched neither case, so
                    // the toast below only shows when the cursor is null or empty.
                    return;
                }
            } finally {
                c.close();
            }
        }

        Toast.makeText(mActivity, R.string.opds_cant_open_feed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBookItemClicked(long entryId, int pageId, long catalogId) {
        mActivity.startBookFragment(entryId, pageId, catalogId);
    }

    @Override
    public void onFeedFragmentFailed(int pageId) {
        Toast.makeText(mActivity, R.string.opds_cant_open_feed, Toast.LENGTH_SHORT).show();
        // Posted rather than called directly, so the back press runs after this callback has
        // returned to its caller.
        mHandler.post(mOnBackPressedRunnable);
    }

    @Override
    public void onHtmlContentType(String url) {
        if (url != null) {
            mActivity.startWebFragment(url);
        }
    }

    @Override
    public void onLoadingProcess(boolean loading) {
        // Any exception from the progress indicator is discarded, so a failure there does not
        // interrupt loading.
        try {
            mActivity.setSupportProgressBarIndeterminateVisibility(loading);
        } catch (Exception e) {
        }
    }

    // ----- CatalogFragment

    @Override
    public void onCatalogItemClicked(long id, String url, String openSearch, String termSearch) {
        // Stores this catalog as the single search target before opening it, so a later custom
        // query searches only this catalog. The final true asks the feed fragment to parse.
        mActivity.setSearchArguments(new long[] { id }, new String[] { openSearch }, new String[] { termSearch });
        mActivity.startFeedFragment(new long[] { id }, new String[] { url }, null, true, true);
    }

    @Override
    public void onCatalogSearch(long[] ids, String[] openSearches, String[] termSearches, String query) {
        Log.d(TAG, "onCatalogSearch - ids: " + Arrays.toString(ids));
        Log.d(TAG, "onCatalogSearch - openSearches: " + Arrays.toString(openSearches));
        Log.d(TAG, "onCatalogSearch - termSearches: " + Arrays.toString(termSearches));
        Log.d(TAG, "onCatalogSearch - query: " + query);
        // Must come before onCustomQueryClicked, because that method reads the catalog IDs and
        // URLs back from what is stored here.
        mActivity.setSearchArguments(ids, openSearches, termSearches);
        onCustomQueryClicked(query);
    }

    /**
     * Kept as a field so that release can remove the same instance from the handler queue.
     */
    private Runnable mOnBackPressedRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    mActivity.onBackPressed();
                                                }
                                            };
}
