/*
 * Defines the schema and content URIs for the five tables of the OPDS data store: Page, Feed,
 * Entry, Category and Link. Each nested class holds its table and column names, a CREATE TABLE
 * statement built from them, and static onCreate and onUpgrade hooks that DataDatabaseHelper
 * calls. Rows refer to each other through integer columns such as _pageId, _feedId and _entryId,
 * which default to -1 when unset; no foreign key constraints are declared. Each CONTENT_URI is
 * built from AUTHORITY and the table name, which are the same paths DataProvider registers in its
 * matcher.
 */
package com.cyvevo.opds.db.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.LinkType;

public class DataTables {

	/**
	 * Prefix of every CONTENT_URI below and of each path DataProvider's matcher accepts.
	 */
	public static final String AUTHORITY = "com.fentaria.reader.opds.provider.opds_data";
	
	/**
	 * Lists the five table URIs in the reverse of the order in which DataDatabaseHelper creates
	 * the tables.
	 */
	public static final Uri[] CONTENT_URIS = new Uri[] {
		Link.CONTENT_URI,
		Category.CONTENT_URI,
		Entry.CONTENT_URI,
		Feed.CONTENT_URI,
		Page.CONTENT_URI
	};
			
	public final static class Page {
		public static final String ID = "_id";

		/**
		 * TABLE_NAME, the column names and STATE_IDLE are compile-time constants, so they already
		 * hold their values here even though they are declared further down. A non-constant field
		 * used this way would still be null at this point. The statement works out to "create
		 * table Page (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, next INTEGER DEFAULT 0,
		 * _catalogId INTEGER DEFAULT -1, _pageId INTEGER DEFAULT -1, state INTEGER DEFAULT 0);".
		 */
		private static final String CREATE_TABLE = "create table "
				+ Page.TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Page.URL + " TEXT, " 
				+ Page.NEXT + " INTEGER DEFAULT 0, "
				+ Page._CATALOG_ID + " INTEGER DEFAULT -1, "
				+ Page._PAGE_ID + " INTEGER DEFAULT -1, "
				+ Page.STATE + " INTEGER DEFAULT " + Page.STATE_IDLE + ");";
		
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		/**
		 * Called on every upgrade but changes nothing, because Page is the same in both schema
		 * versions.
		 */
		public static void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + Page.TABLE_NAME);

		public static final String TABLE_NAME = "Page";
		public static final String URL = "url";
		public static final String NEXT = "next";
		public static final String STATE = "state";
		
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _PAGE_ID = "_pageId";
		
		/**
		 * Values stored in the STATE column. A new row starts at STATE_IDLE (0) through the column
		 * default unless the insert sets another value.
		 */
		public static final int STATE_IDLE = 0;
		public static final int STATE_PREPARED = 1;
		public static final int STATE_STARTED = 2;
		public static final int STATE_COMPLETED = 3;
		public static final int STATE_FAILED = 4;

		public static final int STATE_UNAUTORIZED = 5;
	}
	
	public final static class Feed {
		public static final String ID = "_id";

		/**
		 * A feed is tied to its page only through _pageId, which stays -1 when the insert does not
		 * set it.
		 */
		private static final String CREATE_TABLE = "create table "
				+ Feed.TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Feed.URL + " TEXT, " 
				+ Feed.TITLE + " TEXT, "
				+ Feed.TITLE_TAG_CONTAINS + " INTEGER DEFAULT 0, "
				+ Feed._PAGE_ID + " INTEGER DEFAULT -1);";

		
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + Feed.TABLE_NAME);

		public static final String TABLE_NAME = "Feed";
		public static final String URL = "url";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";

		public static final String _PAGE_ID = "_pageId";
	}

	public final static class Entry {
		public static final String ID = "_id";

		/**
		 * PUBLISHER is part of this statement, so a database created at version 2 already has the
		 * column and never runs the upgrade step. List-like values such as authors, ISBNs and
		 * categories are each stored as a single TEXT column.
		 */
		private static final String CREATE_TABLE = "create table "
				+ Entry.TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Entry.TITLE + " TEXT, " 
				+ Entry.TITLE_TAG_CONTAINS + " INTEGER DEFAULT 0, "
				+ Entry.CONTENT + " TEXT, " 
				+ Entry.CONTENT_TAG_CONTAINS + " INTEGER DEFAULT 0, "
				+ Entry.THUMBNAIL + " TEXT, " 
				+ Entry.IMAGE + " TEXT, " 
				+ Entry.HOST + " TEXT, " 
				
				+ Entry.LANGUAGE + " TEXT, " 
				+ Entry.RIGHTS + " TEXT, " 
				+ Entry.CONTRIBUTOR + " TEXT, " 
				+ Entry.PUBLISHER + " TEXT, " 
				+ Entry.PUBLISHED + " TEXT, " 
				+ Entry.ISSUED + " TEXT, "

				+ Entry.KIND + " INTEGER DEFAULT " + Entry.KIND_NONE +", "
				+ Entry.AUTHORS + " TEXT, " 
				+ Entry.INFO_FORMATS + " TEXT, " 
				+ Entry.MIME_TYPE_FORMATS + " TEXT, " 
				+ Entry.ISBNS + " TEXT, " 
				+ Entry.EXTENTS + " TEXT, " 
				+ Entry.CATEGORIES + " TEXT, "
				+ Entry.PRICE + " TEXT, " 
				
				+ Entry._CATALOG_ID + " INTEGER DEFAULT -1, "
				+ Entry._FEED_ID + " INTEGER DEFAULT -1, "
				+ Entry._PAGE_ID + " INTEGER DEFAULT -1);";
		
		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// A database created at version 1 lacks the publisher column. ADD COLUMN appends it as
			// nullable TEXT, so existing rows read null. Keep this check cumulative, so that a
			// version-1 database jumping straight to a later version still gets the column.
			if (oldVersion < 2) {
				String addPublisher = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PUBLISHER + " TEXT";
				db.execSQL(addPublisher);
			}
		}
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + Entry.TABLE_NAME);

		public static final String TABLE_NAME = "Entry";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		
		public static final String CONTENT = "content";
		public static final String CONTENT_TAG_CONTAINS = "contentTagContains";
		
		public static final String THUMBNAIL = "thumbnail";
		public static final String IMAGE = "image";
		
		public static final String LANGUAGE = "language";
		public static final String RIGHTS = "rights";
		public static final String CONTRIBUTOR = "contributor";
		public static final String PUBLISHER = "publisher";
		/**
		 * This string is the stored column name. Changing it would need its own onUpgrade step,
		 * because existing tables keep the current name.
		 */
		public static final String PUBLISHED = "publicshed";
		public static final String ISSUED = "issued";

		public static final String HOST = "host";
		public static final String KIND = "kind";
		public static final String AUTHORS = "authors";
		public static final String INFO_FORMATS = "infoFormats";
		public static final String MIME_TYPE_FORMATS = "mimeTypeFormats";
		public static final String ISBNS = "isbns";
		public static final String EXTENTS = "extents";
		public static final String CATEGORIES = "categories";
		public static final String PRICE = "price";
		
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _FEED_ID = "_feedId";
		public static final String _PAGE_ID = "_pageId";
		
		/**
		 * New rows get KIND_NONE through the column default until a kind is written.
		 */
		public static final int KIND_NONE = -1;
		public static final int KIND_FEED = 0;
		public static final int KIND_BOOK = 1;
	}
	
	public final static class Category {
		public static final String ID = "_id";

		private static final String CREATE_TABLE = "create table "
				+ Category.TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Category.LABEL + " TEXT, " 
				+ Category.TERM + " TEXT, " 
				
				+ Category._ENTRY_ID + " INTEGER DEFAULT -1, "
				+ Category._PAGE_ID + " INTEGER DEFAULT -1);";

		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
		
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + Category.TABLE_NAME);

		public static final String TABLE_NAME = "Category";
		public static final String LABEL = "label";
		public static final String TERM = "term";
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";

	}
	
	public static final class Link {
		public static final String ID = "_id";

		/**
		 * The HREF_TYPE and LINK_TYPE defaults use enum ordinals, so every stored value depends on
		 * the declaration order of HrefType and LinkType. Reordering either enum would change the
		 * meaning of existing rows.
		 */
		private static final String CREATE_TABLE = "create table "
				+ Link.TABLE_NAME + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ Link.HREF + " TEXT, " 
				+ Link.HREF_TYPE + " INTEGER DEFAULT " + HrefType.EMPTY.ordinal() +", "
				+ Link.LINK_TYPE + " INTEGER DEFAULT " + LinkType.UNKNOWN.ordinal() +", "
				+ Link.DATA_TYPE + " TEXT, " 
				+ Link.TITLE + " TEXT, " 
				+ Link.FACET_GROUP + " TEXT, " 
				+ Link.PRICES + " TEXT, " 
				
				+ Link._FEED_ID + " INTEGER DEFAULT -1, "
				+ Link._ENTRY_ID + " INTEGER DEFAULT -1, "
				+ Link._PAGE_ID + " INTEGER DEFAULT -1);";

		public static void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		public static void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
		
		/**
		 * Uses the same AUTHORITY-plus-table-name form as the other tables, which DataProvider
		 * matches as URI_LINK_DIR.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + Link.TABLE_NAME);

		public static final String TABLE_NAME = "Link";
		public static final String HREF = "href";
		public static final String HREF_TYPE = "hrefType";
		public static final String LINK_TYPE = "linkType";
		public static final String DATA_TYPE = "dataType";
		public static final String TITLE = "title";
		public static final String FACET_GROUP = "facetGroup";
		public static final String PRICES = "prices";
	
		public static final String _FEED_ID = "_feedId";
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";
	}
}
