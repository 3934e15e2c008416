/*
 * Serves the catalog table through content URIs: the directory URI addresses all rows, and the
 * same URI with a numeric id addresses one row. Each query, update and delete turns the URI into a
 * where clause and arguments through select() and args(). Each write then notifies the table URI,
 * which every returned cursor watches, so open lists reload after any change.
 */
package com.cyvevo.opds.db.catalog;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Content provider over the catalog database (CatalogTable). Item URIs end in the row id.
 */
public class CatalogProvider extends ContentProvider {
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "opds_catalog";

	private static final int URI_DIR = 1;
	private static final int URI_ITEM = 2;
	/**
	 * The "#" pattern matches only a numeric last segment, so a URI such as Catalog/abc matches
	 * neither code and select() throws.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(CatalogTable.AUTHORITY, CatalogTable.TABLE_NAME, URI_DIR);
		sUriMatcher.addURI(CatalogTable.AUTHORITY, CatalogTable.TABLE_NAME + "/#", URI_ITEM);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// The helper opens the database file on the first getReadableDatabase or
		// getWritableDatabase call, not here; its onCreate runs only when the file does not exist
		// yet.
		mHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				CatalogTable.onCreate(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(CatalogTable.TABLE_NAME, projection,
				select(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		// Cursors watch the table URI even for item queries, because notifyChange() always
		// announces the table rather than the item.
		c.setNotificationUri(getContext().getContentResolver(), CatalogTable.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLite chooses the new row's id, so an item URI, which already names an id, is refused.
		if (sUriMatcher.match(uri) != URI_DIR)
			throw new IllegalArgumentException("Wrong URI: " + uri);
		long id = mHelper.getWritableDatabase().insert(CatalogTable.TABLE_NAME, null, values);
		notifyChange();
		return ContentUris.withAppendedId(CatalogTable.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(CatalogTable.TABLE_NAME, values, select(uri, selection),
				args(uri, selectionArgs));
		// Notifies even when no row matched and count is 0.
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(CatalogTable.TABLE_NAME, select(uri, selection),
				args(uri, selectionArgs));
		notifyChange();
		return count;
	}

	private String select(Uri uri, String selection) {
		switch (sUriMatcher.match(uri)) {
		case URI_DIR:
			return selection;
		case URI_ITEM:
			// Example: Catalog/5 with selection "title = ?" gives "(_id = ?) AND (title = ?)"; a
			// null selection leaves only "_id = ?".
			return DatabaseUtils.concatenateWhere(CatalogTable.ID + " = ?", selection);
		default:
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
	}

	/** An item URI's id is bound ahead of the caller's arguments. */
	private String[] args(Uri uri, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != URI_ITEM)
			return selectionArgs;
		String[] id = { String.valueOf(ContentUris.parseId(uri)) };
		// Continuing the example, caller arguments {"x"} become {"5", "x"}, matching the
		// placeholders in that order.
		return selectionArgs != null ? DatabaseUtils.appendSelectionArgs(id, selectionArgs) : id;
	}

	private void notifyChange() {
		Context context = getContext();
		context.getContentResolver().notifyChange(CatalogTable.CONTENT_URI, null);
	}
}
