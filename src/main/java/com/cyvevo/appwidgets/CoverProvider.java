/*
 * A content provider that keeps book cover records for app widgets in one SQLite table. Insert,
 * query and update pass straight to that table, and the URI argument only shapes the value insert
 * returns. Delete first removes the cover files named by the matching rows and then deletes those
 * rows. openFile serves a cover file read-only, but only when its path is recorded in the
 * cover_path column. getUriForBookCover builds cover URIs with a file path packed into one path
 * segment.
 */
package com.cyvevo.appwidgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.cyvevo.books.dataholder.CoverSizes;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class CoverProvider extends ContentProvider {
	public static final String AUTHORITY = "com.fentaria.reader.appwidgets";
	public static final Uri DATA_URI = Uri.parse("content://" + AUTHORITY + "/data");
	private static final String DB_TABLE = "book_covers";
	private static final String NAME_DB = "appwcover_info.db";
	private static final int VERSION_DB = 1;

	/**
	 * Creates the database at VERSION_DB; onUpgrade is empty, so raising the version leaves the
	 * existing table unchanged.
	 */
	private class CoverInfoDbHelper extends SQLiteOpenHelper {
		// Table Description:
		// column name column type description
		// _id INTEGER PRIMARY KEY AUTOINCREMENT it can possible id of book if need to control duplication
		// book_id INTEGER NOT NULL need to control duplication
		// author TEXT may empty
		// title TEXT may empty
		// cover_path TEXT path to temp file
		// book_filepath TEXT path to book file, all user books files - unique
		// time_opened INTEGER need for controlling repeatability of data
		// component_name TEXT Name of the appWidget provider component to which book metadata will to be transferred
		public CoverInfoDbHelper(Context ctx) {
			super(ctx, NAME_DB, null, VERSION_DB);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder sb = new StringBuilder();
			sb.append("CREATE TABLE ").append(DB_TABLE).append(" (");
			sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			sb.append("book_id").append(" INTEGER NOT NULL, ");
			sb.append("author").append(" TEXT, ");
			sb.append("title").append(" TEXT, ");
			sb.append("cover_path").append(" TEXT, ");
			sb.append("book_filepath").append(" TEXT, ");
			sb.append("time_opened").append(" INTEGER, ");
			// component_name is NOT NULL, so SQLite rejects inserts that lack it.
			sb.append("component_name").append(" TEXT NOT NULL ");
			sb.append(")");
			db.execSQL(sb.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private CoverInfoDbHelper mDbHelper;

	public static Uri getUriForBookCover(CoverSizes cover, String bookFilepath) {
		// Slashes become semicolons so the whole path fits in a single URI segment;
		// "/sdcard/b.epub" becomes ";sdcard;b.epub".
		String book = bookFilepath.replaceAll("/", ";");
		Uri uri = Uri.parse("content://" + AUTHORITY + "/cover/" + cover.toPartUriString() + "/" + book);
		return uri;
	}

	@Override
	public boolean onCreate() {
		mDbHelper = new CoverInfoDbHelper(getContext());
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Matching rows are read before they are deleted, because their cover_path values are
		// needed to remove the files and are lost once the rows are gone.
		Cursor c = db.query(DB_TABLE, null, selection, selectionArgs, null, null, null);
		if (c != null) {
			int index = c.getColumnIndex("cover_path");
			File file;
			String filepath;

			if (c.moveToFirst()) {
				do {
					filepath = c.getString(index);
					if (!TextUtils.isEmpty(filepath)) {
						file = new File(filepath);
						// The result of the file delete is ignored, so a missing file does not
						// stop the rows from being deleted.
						file.delete();
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		// Returns the number of rows deleted by the same selection.
		return db.delete(DB_TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// The same wildcard type is returned for every URI.
		return "*/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long iid = db.insert(DB_TABLE, null, values);
		// The returned URI ends with the new row id.
		uri = Uri.parse("content://" + AUTHORITY + "/appw_cover_info/" + iid);
		return uri;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor pfd = null;
		try {
			List<String> segments = uri.getPathSegments();
			// The third path segment is read as a file path with its slashes restored, so
			// ";sdcard;c.jpg" becomes "/sdcard/c.jpg". A URI with fewer than three segments
			// throws, and the catch below handles it.
			String cover_path = segments.get(2).replaceAll(";", "/");
			// Any path that is not recorded in the table is refused.
			if (!isKnownCover(cover_path)) {
				throw new FileNotFoundException(uri.toString());
			}
			File file = new File(cover_path);
			// The file is always opened read-only, whatever mode the caller asked for.
			pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including the refusal above, falls back to the base
			// ContentProvider.openFile, which throws FileNotFoundException.
			pfd = super.openFile(uri, mode);
		}
		return pfd;
	}

	private boolean isKnownCover(String coverPath) {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = db.query(DB_TABLE, new String[] { "_id" }, "cover_path = ?", new String[] { coverPath }, null, null, null);
		if (c == null) {
			return false;
		}
		// moveToFirst is true only when at least one row has this exact path.
		boolean known = c.moveToFirst();
		c.close();
		return known;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor c = db.query(DB_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		// The caller owns the returned cursor and must close it.
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int i = db.update(DB_TABLE, values, selection, selectionArgs);
		return i;
	}
}
