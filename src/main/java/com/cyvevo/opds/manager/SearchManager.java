/*
 * Holds the current search target as three parallel arrays: catalog IDs, OpenSearch templates and
 * term-search templates, with one slot per catalog. Search URLs are built from these arrays for a
 * query. The arrays are stored by reference and kept until the next call to setSearchArguments.
 */
package com.cyvevo.opds.manager;

import android.text.TextUtils;

import com.cyvevo.opds.util.LinkUtil;

import java.util.ArrayList;

public class SearchManager implements ISearchManager {
    /**
     * Index i in each of the three arrays refers to the same catalog.
     */
    private long[]   mCatalogIds;
    private String[] mOpenSearches;
    private String[] mTermSearches;

    public void release() {
    }

    @Override
    public void setSearchArguments(long[] ids, String[] openSearches, String[] termSearches) {
        mCatalogIds = ids;
        mOpenSearches = openSearches;
        mTermSearches = termSearches;
    }

    @Override
    public boolean hasAnySearchPath() {
        boolean hasAny = false;
        if (mOpenSearches != null) {
            for (String openSearch : mOpenSearches) {
                if (!TextUtils.isEmpty(openSearch)) {
                    hasAny = true;
                    break;
                }
            }
        }
        if (!hasAny && mTermSearches != null) {
            for (String termSearch : mTermSearches) {
                if (!TextUtils.isEmpty(termSearch)) {
                    hasAny = true;
                    break;
                }
            }
        }
        return hasAny;
    }

    @Override
    public long[] getSearchCatalogIds() {
        return mCatalogIds;
    }

    @Override
    public String[] getSearchOpenSearches() {
        return mOpenSearches;
    }

    @Override
    public String[] getSearchTermSearches() {
        return mTermSearches;
    }

    @Override
    public String[] getSearchUrls(String query) {
        // Loops over mOpenSearches and indexes mTermSearches with the same i, so the term array
        // must be at least as long. Each slot prefers its term template and falls back to its
        // OpenSearch template, and a slot with neither is skipped. For example, term ["", "t2"]
        // and open ["o1", ""] give URLs from o1 and t2, while both slots empty give null.
        if (mOpenSearches != null) {
            int length = mOpenSearches.length;
            ArrayList<String> searchList = new ArrayList<String>(length);
            String search;
            for (int i = 0; i < length; i++) {
                if (!TextUtils.isEmpty(mTermSearches[i])) {
                    search = LinkUtil.getSearchRequestUrl(mTermSearches[i], query);
                    searchList.add(search);
                } else if (!TextUtils.isEmpty(mOpenSearches[i])) {
                    search = LinkUtil.getSearchRequestUrl(mOpenSearches[i], query);
                    searchList.add(search);
                }
            }
            if (!searchList.isEmpty()) {
                return searchList.toArray(new String[0]);
            }
        }
        // Returns null instead of an empty array, and callers check for both.
        return null;
    }
}
