/*
 * Shared string constants for the reader app: its package and process names, prefixes for its
 * stores, OPDS and intents, database, preference and directory names, and fully qualified activity
 * class names.
 */
package com.cyvevo.books;

public class AppConst {
    /**
     * PACK and PROCNAME_DEFAULT hold the same value; the other process names append a colon and a
     * suffix to it, which is the Android form for a named process of the same app.
     */
    public static final String PACK = "com.fentaria.reader";
    public static final String PROCNAME_DEFAULT = "com.fentaria.reader";
    public static final String PROCNAME_SCANNER = "com.fentaria.reader:scanner";
    public static final String PROCNAME_APPWIDGETS = "com.fentaria.reader:appwidgets";
    public static final String PROCNAME_GENERATOR_THUMBS = "com.fentaria.reader:generator_thumbs";
    /**
     * The four prefixes below all extend PACK with a dot and a further segment.
     */
    public static final String BEGIN_STRING_STORE = "com.fentaria.reader.bookland";
    public static final String BEGIN_STRING_OPDS = "com.fentaria.reader.opds";
    public static final String BEGIN_INTENT_SCANNER = "com.fentaria.reader.bookscanner";
    public static final String BEGIN_INTENT_DATAHOLDER = "com.fentaria.reader.books.dataholder";

    public static final String BOOKS_DB_FILENAME = "allbooks.db";
    public static final String SHARED_PREF_NAME = "settings";
    /**
     * Both directory names are plain names, not paths. The leading dot of the resource directory
     * hides it from default listings on Unix-like file systems.
     */
    public static final String EXTERNAL_BOOKS_DIR_NAME = "Fentaria";
    public static final String EXTERNAL_RESOURCE_DIR_NAME = ".fentaria";

    /**
     * Built from PACK plus ".store", like the prefixes above.
     */
    public static final String STORE_ACCOUNT_AUTH_TOKEN_TYPE = "com.fentaria.reader.store";

    /**
     * Activity names are kept as strings, so the compiler does not check them. Renaming or moving
     * one of these classes leaves its constant stale until it is changed by hand.
     */
    public static final String CLASSNAME_START_ACTIVITY = "com.cyvevo.reader.StartActivity";
    public static final String CLASSNAME_BOOKSTALL_LIBRARY_ACTIVITY = "com.cyvevo.bookstall.LibraryActivity";
    public static final String CLASSNAME_BOOKSTALL_FOLDER_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.FoldersActivity";
    public static final String CLASSNAME_STORE_START_PAGE_ACTIVITY = "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity";
    public static final String CLASSNAME_STORE_BOOK_DETAILS_ACTIVITY = "com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity";
    public static final String CLASSNAME_VIEWER_READER_ACTIVITY = "com.cyvevo.bookviewer.ReaderActivity";
    public static final String CLASSNAME_VIEWER_WEB_VIEW_ACTIVITY = "com.cyvevo.bookviewer.WebViewActivity";
    public static final String CLASSNAME_READ_RATE_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity";
    public static final String CLASSNAME_READ_RATE_SHARE_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity";

    /**
     * These names fall under several unrelated packages, so each must match its class's full
     * package path exactly.
     */
    public static final String CLASSNAME_ADOBE_ACSM_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmAcsmActivity";
    public static final String CLASSNAME_ADOBE_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity";
    public static final String CLASSNAME_OPDS_ACTIVITY = "com.cyvevo.opds.OpdsActivity";
    public static final String CLASSNAME_OPDS_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity";
    public static final String CLASSNAME_LIBRARY_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity";
    public static final String CLASSNAME_ABOUT_ACTIVITY = "com.cyvevo.bookutils.activities.AboutActivity";

    /**
     * Package-private, so only classes in com.cyvevo.books can create an instance; every member is
     * static anyway.
     */
    AppConst() {}
}
