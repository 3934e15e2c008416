/*
 * Names the catalog table's authority, content URI and columns, and creates the table when the
 * provider's database is first made.
 */
package com.cyvevo.opds.db.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The user's OPDS catalogs: URL, title, icon, search templates and login.
 */
public class CatalogTable {
	public static final String AUTHORITY = "com.fentaria.reader.opds.provider.catalog";
	public static final String TABLE_NAME = "Catalog";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public static final String ID = "_id";
	public static final String URL = "url";
	public static final String TITLE = "title";
	public static final String ICON = "icon";
	public static final String OPEN_SEARCH = "openSearch";
	public static final String TERM_SEARCH = "termSearch";
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";

	static void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps the ids of deleted catalogs from being handed out again, and "_id"
		// is the column name Android cursor adapters look for. The icon column holds raw image
		// bytes.
		db.execSQL("create table " + TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ URL + " TEXT, " + TITLE + " TEXT, " + ICON + " BLOB, " + OPEN_SEARCH + " TEXT, "
				+ TERM_SEARCH + " TEXT, " + LOGIN + " TEXT, " + PASSWORD + " TEXT);");
	}
}
