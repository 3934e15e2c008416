package com.cyvevo.opds.manager;

import android.database.Cursor;
import android.net.Uri;

import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;

/**
 * Access to the session cache of parsed feeds (opds_data), by the page id of the fragment that
 * shows them.
 */
public interface IDataOperationManager {
	int insertFeed(Feed feed, int pageId);

	void insertEntry(Entry entry, int pageId);

	void updateStateToPage(String url, int pageId, int state);

	void insertUrlsToPage(String[] urls, long[] catalogIds, boolean isNext, int pageId, boolean post);

	Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int pageId);

	void deleteDataByPageId(int pageId);
}
