/*
 * Serves the five OPDS data tables through content URIs. A static UriMatcher maps each table path
 * and its "/#" item path to a code, and getNormalTableName turns that code back into a table name.
 * query, update and delete build their WHERE clause from the item id plus any caller selection. A
 * write that gets non-null selectionArgs (or, for insert, a TRANSACTION key in its values) runs
 * inside a raw immediate transaction with synchronous writes off, then notifies observers of the
 * URI; other writes go straight to the table with no notification. applyBatch wraps the whole
 * batch in one such transaction, and each data method stores the writable database in the shared
 * mDb field.
 */
package com.cyvevo.opds.db.data;

import static com.cyvevo.opds.db.data.DataTables.AUTHORITY;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cyvevo.opds.db.data.DataTables.Category;
import com.cyvevo.opds.db.data.DataTables.Entry;
import com.cyvevo.opds.db.data.DataTables.Feed;
import com.cyvevo.opds.db.data.DataTables.Link;
import com.cyvevo.opds.db.data.DataTables.Page;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {

	/**
	 * Callers put this key into ContentValues to ask insert for its own transaction and a change
	 * notification. insert removes the key before writing, so it is never treated as a column.
	 */
	public static final String TRANSACTION = "transaction";
	
	private static final String BEGIN_IMMEDIATE_TRANSACTION = "begin immediate transaction";
	private static final String ROLLBACK_TRANSACTION = "rollback transaction";
	private static final String COMMIT_IMMEDIATE_TRANSACTION = "commit transaction";  
	/**
	 * Stops SQLite from waiting for each write to reach disk on this connection. It is issued
	 * again before every transactional path.
	 */
	private static final String PRAGMA_SYNCHRONOUS_OFF = "PRAGMA synchronous=OFF";	
		
	/**
	 * Directory codes are all 100 or more and item codes are all below 100. query, update and
	 * delete test match < URI_GROUP_DIR to decide whether to add an id filter. An unmatched URI
	 * yields NO_MATCH (-1), which also falls below 100, so it takes the item branch and is then
	 * rejected by getNormalTableName.
	 */
	private static final int URI_GROUP_DIR = 100;
	private static final int URI_FEED_DIR = 101;
	private static final int URI_ENTRY_DIR = 102;
	private static final int URI_CATEGORY_DIR = 104;
	private static final int URI_LINK_DIR = 106;

	private static final int URI_GROUP_ITEM = 50;
	private static final int URI_FEED_ITEM = 51;
	private static final int URI_ENTRY_ITEM = 52;
	private static final int URI_CATEGORY_ITEM = 54;
	private static final int URI_LINK_ITEM = 56;
	
	private static final String _EQUALS_ = " = ";
	private static final String _AND_ = " AND ";
	
	static final UriMatcher sUriMatcher;

	private DataDatabaseHelper mDatabaseHelper;
	/**
	 * Holds the database most recently fetched from the helper. Every data method reassigns it on
	 * entry, so no call relies on a value left by an earlier one.
	 */
	private SQLiteDatabase mDb;
	
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, Page.TABLE_NAME, URI_GROUP_DIR);
		sUriMatcher.addURI(AUTHORITY, Page.TABLE_NAME + "/#",
				URI_GROUP_ITEM);
		sUriMatcher.addURI(AUTHORITY, Feed.TABLE_NAME, URI_FEED_DIR);
		sUriMatcher.addURI(AUTHORITY, Feed.TABLE_NAME + "/#", URI_FEED_ITEM);
		sUriMatcher.addURI(AUTHORITY, Entry.TABLE_NAME, URI_ENTRY_DIR);
		sUriMatcher.addURI(AUTHORITY, Entry.TABLE_NAME + "/#", URI_ENTRY_ITEM);
		sUriMatcher.addURI(AUTHORITY, Category.TABLE_NAME, URI_CATEGORY_DIR);
		sUriMatcher.addURI(AUTHORITY, Category.TABLE_NAME + "/#",
				URI_CATEGORY_ITEM);
		sUriMatcher.addURI(AUTHORITY, Link.TABLE_NAME, URI_LINK_DIR);
		sUriMatcher.addURI(AUTHORITY, Link.TABLE_NAME + "/#",
				URI_LINK_ITEM);
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper. The database file is opened on the first getWritableDatabase
		// call, which also runs onCreate or onUpgrade if needed.
		mDatabaseHelper = new DataDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		StringBuilder where = new StringBuilder();
	    int match = sUriMatcher.match(uri);
	    // For an item URI such as .../Entry/7 this builds "_id = 7", or "_id = 7 AND kind = ?"
	    // when the selection is "kind = ?". The "/#" pattern matches digits only, so the appended
	    // id is numeric.
	    if (match < URI_GROUP_DIR) {
	    	String id = uri.getLastPathSegment();
	    	where.append(BaseColumns._ID);
	    	where.append(_EQUALS_);
	    	where.append(id);
	    	if (!TextUtils.isEmpty(selection)) {
				where.append(_AND_);
				where.append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			where.append(selection);
	    }
		
	    mDb = mDatabaseHelper.getWritableDatabase();
	    mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		
		// An empty clause is passed as null, which returns every row of the table.
		Cursor c = mDb.query(getNormalTableName(match), projection,
				where.length() > 0 ? where.toString() : null,
				selectionArgs, null, null, sortOrder);
		
	    // A non-null selectionArgs is bound and also registers the cursor for change
	    // notifications.
	    if (selectionArgs != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
	    }
  
		// The cursor stays open on mDb; the caller must close it.
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sUriMatcher.match(uri);
		
		// Item URIs are refused because the table assigns the id; NO_MATCH (-1) is refused here
		// too.
		if (match < URI_GROUP_DIR) {
			throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		
		mDb = mDatabaseHelper.getWritableDatabase();
		
		long id;
		// The marker key must be removed before the insert, or the database would look for a
		// "transaction" column.
		if (values.containsKey(TRANSACTION)) {
			values.remove(TRANSACTION);
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
			
			id = mDb.insert(getNormalTableName(match), null, values);
			
			// SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so the
			// commit still runs after a failed insert.
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			
			getContext().getContentResolver().notifyChange(uri, null);
		} else {
			id = mDb.insert(getNormalTableName(match), null, values);
		}
		
		// A failed insert therefore returns a URI ending in /-1.
		return ContentUris.withAppendedId(uri, id);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		StringBuilder where = new StringBuilder();
	    int match = sUriMatcher.match(uri);
	    if (match < URI_GROUP_DIR) {
	    	String id = uri.getLastPathSegment();
	    	where.append(BaseColumns._ID);
	    	where.append(_EQUALS_);
	    	where.append(id);
	    	if (!TextUtils.isEmpty(selection)) {
				where.append(_AND_);
				where.append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			where.append(selection);
	    }
		
	    mDb = mDatabaseHelper.getWritableDatabase();
	    
	    // A non-null selectionArgs is bound, wraps the update in its own transaction and notifies
	    // observers afterwards. Otherwise no notification is sent.
	    if (selectionArgs != null) {
	    	mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
	    }
		
	    int count;
	    try {
	    	count = mDb.update(getNormalTableName(match), values,
					where.length() > 0 ? where.toString() : null,
					selectionArgs);
	    } catch (RuntimeException e) {
	    	if (selectionArgs != null) {
	    		mDb.execSQL(ROLLBACK_TRANSACTION);
	    	}
	    	throw e;
	    }
	    
	    if (selectionArgs != null) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}
  
		// Number of rows the update changed, which can be 0 when nothing matches.
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		StringBuilder where = new StringBuilder();
		int match = sUriMatcher.match(uri);
		if (match < URI_GROUP_DIR) {
			String id = uri.getLastPathSegment();
			where.append(BaseColumns._ID);
			where.append(_EQUALS_);
			where.append(id);
			if (!TextUtils.isEmpty(selection)) {
				where.append(_AND_);
				where.append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			where.append(selection);
		}
	
		mDb = mDatabaseHelper.getWritableDatabase();
		
		// Uses the same rule as update. Any non-null selectionArgs, even an empty array, opts in
		// to the transaction and the notification.
		if (selectionArgs != null) {
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
	
		// A null clause deletes every row of the table.
		int count = mDb
				.delete(getNormalTableName(match), where.length() > 0 ? where
						.toString()
						: null, selectionArgs);

		if (selectionArgs != null) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			getContext().getContentResolver().notifyChange(uri, null);
		}
		
		return count;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {

		// super.applyBatch calls this provider's insert, update and delete for each operation, all
		// inside the transaction begun below.
		mDb = mDatabaseHelper.getWritableDatabase();

		mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);

		ContentProviderResult[] result;
		// The flag lets finally roll back only when super.applyBatch threw; the exception then
		// still propagates. The commit runs only after every operation succeeded.
		boolean applied = false;
		try {
			result = super.applyBatch(operations);
			applied = true;
		} finally {
			if (!applied) {
				mDb.execSQL(ROLLBACK_TRANSACTION);
			}
		}

		mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);

		return result;
	}
	
	/**
	 * Directory and item codes for the same table map to one name. Any other code, NO_MATCH
	 * included, throws IllegalArgumentException.
	 */
	private String getNormalTableName(int match) {
		String tableName = null;
		switch (match) {
		case URI_GROUP_DIR:
		case URI_GROUP_ITEM:
			tableName = Page.TABLE_NAME;
			break;
		case URI_FEED_DIR:
		case URI_FEED_ITEM:
			tableName = Feed.TABLE_NAME;
			break;
		case URI_ENTRY_DIR:
		case URI_ENTRY_ITEM:
			tableName = Entry.TABLE_NAME;
			break;
		case URI_CATEGORY_DIR:
		case URI_CATEGORY_ITEM:
			tableName = Category.TABLE_NAME;
			break;
		case URI_LINK_DIR:
		case URI_LINK_ITEM:
			tableName = Link.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Wrong match: " + match);
		}
	    
		return tableName;
	}
	
}
