/*
 * Opens the SQLite database that holds the OPDS data tables. On first open it creates the Page,
 * Feed, Entry, Category and Link tables, and on a version change it passes the old and new
 * versions to each table class in the same order. Each table class owns its own schema, so this
 * helper only fixes the file name, the version and the call order.
 */
package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvevo.opds.db.data.DataTables.Category;
import com.cyvevo.opds.db.data.DataTables.Entry;
import com.cyvevo.opds.db.data.DataTables.Feed;
import com.cyvevo.opds.db.data.DataTables.Link;
import com.cyvevo.opds.db.data.DataTables.Page;

public class DataDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Entry, for
	 * example, adds its publisher column when oldVersion is below 2.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "opds_data";
	
	public DataDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Page.onCreate(db);
		Feed.onCreate(db);
		Entry.onCreate(db);
		Category.onCreate(db);
		Link.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Page.onUpgrade(db, oldVersion, newVersion);
		Feed.onUpgrade(db, oldVersion, newVersion);
		Entry.onUpgrade(db, oldVersion, newVersion);
		Category.onUpgrade(db, oldVersion, newVersion);
		Link.onUpgrade(db, oldVersion, newVersion);
	}

}
