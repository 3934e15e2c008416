/*
 * Reads and writes catalog rows through the Context's ContentResolver at CatalogTable.CONTENT_URI,
 * addressing a single row by appending its id to that URI. It reads login or password for one
 * catalog and saves both together. It inserts a catalog only when its url is not already stored,
 * updates url and title, and deletes several catalogs at once. Every method goes through mContext,
 * so none may be called after release.
 */
package com.cyvevo.opds.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvevo.opds.db.catalog.CatalogTable;

import java.util.Set;

public class CatalogOperationManager implements ICatalogOperationManager {
	private static final String _EQUALS_ = " = ";
	private static final String _OR_ = " OR ";
	
	/**
	 * One-column projections, so query can always read the value at column index 0.
	 */
	private static final String[] LOGIN_PROJECTION = new String[]{"login"};
	private static final String[] PASSWORD_PROJECTION = new String[]{"password"};
	private Context mContext;
	public CatalogOperationManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Drops the Context; any later call on this manager would dereference null.
	 */
	public void release() {
		mContext = null;
	}

	@Override
	public String getLogin(long catalogId) {
		return query(LOGIN_PROJECTION, catalogId);
	}

	@Override
	public String getPassword(long catalogId) {
		return query(PASSWORD_PROJECTION, catalogId);
	}

	@Override
	public void updateLoginPassword(long catalogId, String login,
			String password) {
		Uri catalogUri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
		ContentValues values = new ContentValues();
		values.put("login", login);
		values.put("password", password);
		mContext.getContentResolver().update(catalogUri, values, null, null);
	}

	@Override
	public long insertOpdsDirectory(String url, String title) {
		// -1 is returned both for an empty url and for a url that is already stored.
		long id = -1;
		if (!TextUtils.isEmpty(url)) {
			final ContentResolver cr = mContext.getContentResolver();
			String[] pejection = {"url"};
			String selection = new StringBuilder("url")
					.append(_EQUALS_).append('?').toString();

			// The url is bound to the "url = ?" placeholder; any matching row aborts the insert
			// with -1.
			Cursor cursor = cr.query(CatalogTable.CONTENT_URI, pejection, selection, new String[]{url}, null);
			if (cursor != null) {
				try {
					if (cursor.getCount() > 0)
						return -1;
				} finally {
					cursor.close();
				}
			}

			ContentValues values = new ContentValues();
			values.put("url", url);
			// An empty title falls back to the url, so every inserted row has a title.
			if (TextUtils.isEmpty(title))
				title = url;
			values.put("title", title);

			Uri catalogUri = cr.insert(CatalogTable.CONTENT_URI, values);
			// parseId reads the new row id from the last path segment of the URI returned by
			// insert.
			id = ContentUris.parseId(catalogUri);
		}
		return id;
	}

	@Override
	public boolean updateOpdsDirectoryUrlTitle(long id, String url, String title) {
		// True only when the url is non-empty, the query returns a cursor and the update touches
		// exactly one row.
		boolean updateCatalog = false;
		if (!TextUtils.isEmpty(url)) {
			ContentResolver cr = mContext.getContentResolver();
			final Uri catalogUri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, id);
			String[] projection = {"url"};
			String urlTmp = null;
			// The stored url is read first to detect a change; if the row is missing, urlTmp stays
			// null and the url counts as changed.
			Cursor cursor = cr.query(catalogUri, projection, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst())
						urlTmp = cursor.getString(0);
				} finally {
					cursor.close();
				}
				
				ContentValues values = new ContentValues();
				// a changed url invalidates the cached search data and icon
				if (!url.equals(urlTmp)) {
					values.put("openSearch", (String)null);
					values.put("termSearch", (String)null);
					values.put("icon", (byte[])null);
				}
				values.put("url", url);
				values.put("title", title);
				updateCatalog = cr.update(catalogUri, values, null, null) == 1;
			}
		}
		
		return updateCatalog;
	}

	@Override
	public boolean deleteOpdsDirectories(Set<Long> ids) {
		boolean deleteCatalogs = false;
		if (ids != null && !ids.isEmpty()) {
			// Ids are numbers, so they are concatenated directly; ids 3 and 7 give "_id = 3 OR _id
			// = 7", in set iteration order.
			StringBuilder selCatalog = new StringBuilder();
			for (long id : ids) {
				if (selCatalog.length() > 0)
					selCatalog.append(_OR_);
				selCatalog.append("_id");
				selCatalog.append(_EQUALS_);
				selCatalog.append(id);
			}
			if (selCatalog.length() > 0) {
				deleteCatalogs = mContext.getContentResolver().delete(
						CatalogTable.CONTENT_URI, selCatalog.toString(), null) > 0;
			}
		}
		return deleteCatalogs;
	}

	/**
	 * Returns the first column of the row with catalogId, or null when there is no cursor or no
	 * such row.
	 */
	private String query(String[] projection, long catalogId) {
		String columnValue = null;
		Uri catalogUri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
		Cursor cursor = mContext.getContentResolver().query(catalogUri, projection, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					columnValue = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return columnValue;
	}
}
