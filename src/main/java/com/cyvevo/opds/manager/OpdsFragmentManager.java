/*
 * Swaps fragments in the activity's content container and opens URLs in an external app. Before a
 * new book or feed fragment replaces the current one, the current fragment's saved state is
 * written into its own arguments bundle under "arg.savedState". A feed open is skipped when the
 * same search query is already on screen. Book pages read their title, icon and term-search
 * template from the catalog table first.
 */
package com.cyvevo.opds.manager;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.cyvevo.opds.CatalogFragment;
import com.cyvevo.opds.FeedFragment;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.fragment.book.BookFragment;

public class OpdsFragmentManager implements IOpdsFragmentManager {
    /**
     * The column order is fixed: startBookFragment reads title, icon and termSearch at indexes 0,
     * 1 and 2.
     */
    private static final String[] START_BOOK_CATALOG_PROJECTION = new String[] { "title", "icon", "termSearch" };

    private OpdsActivity          mActivity;

    public OpdsFragmentManager(OpdsActivity activity) {
        mActivity = activity;
    }

    @Override
    public void startCatalogFragment() {
        CatalogFragment catalogFragment = CatalogFragment.newInstance();
        replaceContentFragment(catalogFragment, false);
    }

    public void release() {
        mActivity = null;
    }

    @Override
    public void startBookFragment(long entryId, int pageId, long catalogId) {
        // Nothing opens, and no message is shown, when the catalog row is missing or the query
        // returns null.
        Uri uriCatalog = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
        Cursor c = mActivity.getContentResolver().query(uriCatalog, START_BOOK_CATALOG_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Saves the outgoing fragment's state only once the catalog row is known, so a
                    // failed lookup leaves the screen untouched.
                    saveContentFragmentInstanceState();
                    BookFragment bookFragment = BookFragment.newInstance(catalogId, entryId, pageId, c.getString(0), c.getBlob(1), c.getString(2), mActivity.hasAnySearchPath());
                    replaceContentFragment(bookFragment, true);
                }
            } finally {
                c.close();
            }
        }
    }

    @Override
    public void startFeedFragment(long[] ids, String[] urls, String query, boolean addToBackStack, boolean parse) {
        // A repeat of the current search is skipped, and the comparison ignores case, so "Tolstoy"
        // after "tolstoy" opens nothing. A null query always opens a new fragment.
        if (query == null || !query.equalsIgnoreCase(getCurrentSearchQuery())) {
            saveContentFragmentInstanceState();
            FeedFragment fragment = FeedFragment.newInstance(ids, urls, query, parse);
            replaceContentFragment(fragment, addToBackStack);
        }
    }

    @Override
    public void startWebFragment(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        // When no installed app can handle the URL, the error is printed and the user sees
        // nothing.
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires the current fragment to have an arguments bundle. The state is stored there because
     * the arguments stay with the fragment while it waits on the back stack.
     */
    private void saveContentFragmentInstanceState() {
        Fragment fragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.opds_drawer_content);
        if (fragment != null) {
            Bundle state = new Bundle();
            fragment.onSaveInstanceState(state);
            fragment.getArguments().putParcelable("arg.savedState", state);
        }
    }

    private void replaceContentFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.opds_drawer_content, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Returns null when the container is empty or when the current fragment has no search query in
     * its arguments.
     */
    private String getCurrentSearchQuery() {
        Fragment f = mActivity.getSupportFragmentManager().findFragmentById(R.id.opds_drawer_content);
        return f != null ? f.getArguments().getString("arg.searchQuery") : null;
    }
}
