/*
 * Holds app-wide constants: the preference file name, payment polling timing, supported file
 * formats, minimum purchase amounts per currency, the default content language, network timeouts,
 * list paging sizes, logging and debug flags, and policy page links.
 */
package com.cyvevo.bookland;

public class ConstantsOST {

	public static final String PREFERENCES_NAME = "bookland_store_prefferences";
	/**
	 * Given in seconds; 300 s covers 60 intervals of PAYMENT_CHECK_INTERVAL_TIME_S.
	 */
	public static final int PAYMENT_CHECK_TIME_S = 300;
	public static final int PAYMENT_CHECK_INTERVAL_TIME_S = 5;
	/**
	 * File extensions in lowercase, without the dot.
	 */
	public static final String[] SUPPORTED_FILE_FORMATS = new String[] { "fb2", "txt", "epub", "pdf", "djvu" };
		
	// MINIMUM PURCHASE AMOUNT LIMITS FOR DIFFERENT CURRENCIES
	public static final double MINIMUM_UAH_AMOUNT = 5;
	public static final double MINIMUM_RUB_AMOUNT = 20;
	public static final double MINIMUM_EUR_AMOUNT = 0.4;
	public static final double MINIMUM_USD_AMOUNT = 0.5;
	
	public static final String DUMMY_LANG_SUBSTITUTE = "dummy_lang_substitute";
	/**
	 * A three-letter ISO 639-2 language code.
	 */
	public static final String DEFAULT_CONTENT_LANGUAGE_ISO = "tur";
	
	// operation timeouts (millis)
	public static final int CONNECTION_TIMEOUT = 40000;
	public static final int RESPONSE_TIMEOUT = 40000;
	/**
	 * Given in milliseconds, so 14 seconds.
	 */
	public static final int AUTH_3DS_CHECK_TIME_MS = 14000;
	
	/**
	 * MAX_BOOKS_IN_LIST of 2000 equals 40 packs of this size.
	 */
	public static final int BOOKS_PACK_SIZE = 50;
	
	/**
	 * Maximum number of books which can be loaded to the Book List
	 */

	public static final int MAX_BOOKS_IN_LIST = 2000;
	/**
	 * These flags are compile-time constants, so branches guarded by them can be dropped during
	 * compilation.
	 */
	public final static boolean LOGGING = false;

	public static final String PRIVACY_POLICY_LINK = "http://www.store.example/Main/Home/PageContent/gizlilik-politikasi";
	public static final String TERMS_OF_USE_LINK = "http://www.store.example/Main/Home/PageContent/fentaria-son-kullanici-sozlesmesi";
	/** Link for detailed information regarding 'OneClick' buy system */
	public static final String ONE_CLICK_LINK = "http://www.store.example/Content/Uploads/External/html-icerik/kartsaklama-tanitim.html";
	public static final boolean DEBUG = false;

	
}
