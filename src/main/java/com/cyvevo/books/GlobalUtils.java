/*
 * Holds the static, process-wide state of the reader and the start-up sequence that fills it.
 * initGlobals runs once per process from the Application. It records the application, reads the
 * package version, and then either loads the native libraries and per-process tables straight away
 * or leaves an InitializationError asking for migration. doMigration then copies bundled assets,
 * loads the native code, migrates the database, writes the font config and stores the new version,
 * reporting each step through an InitProgressCallback. initializationError is the shared result of
 * both paths: null when ready, otherwise the reason. Many other methods read this state to build
 * paths, start services and activities, resolve process names, read files and themes, downscale
 * images and test connectivity, so initialization must come first.
 */
package com.cyvevo.books;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvevo.books.dataholder.DataHolderConnector;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.fonts.FontFileInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.test.TestsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.ThemeInfo;

import org.xmlpull.v1.XmlPullParserException;

public class GlobalUtils {

    private static final String TAG = "GlobalUtils";
    /**
     * Actions and extras for scan requests sent to ReaderDataService;
     * launchBookscannerServiceForce, relaunchBookscannerServiceForce and scanFile below build
     * their intents from them.
     */
    public static final String ACTION_SCANNER_RESCAN_FORCE = "com.fentaria.reader.bookscanner.action.SCANNER_RESCAN_FORCE";
    public static final String ACTION_SCANNER_SCAN = "com.fentaria.reader.bookscanner.action.SCANNER_SCAN";

    public static final String ACTION_SCANNER_SCAN_FILE = "com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE";
    public static final String ACTION_SCANNER_SCAN_FILE_COMPLETED = "com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED";
    public static final String EXTRA_SCANNER_SCAN_FILE_SCANNED = "com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_SCANNED";
    public static final String EXTRA_SCANNER_SCAN_FILE_TAGS = "com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAGS";
    public static final String EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS = "com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS";
    public static final String ACTION_SCAN_FORCE = "com.fentaria.reader.bookscanner.action.SCAN_FORCE";
    public static final String ACTION_BOOK_SCANNER_SCAN_START = "com.fentaria.reader.bookscanner.action.BOOK_SCANNER_START";
    public static final String ACTION_BOOK_SCANNER_SCAN_COMPLETE = "com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE";
    public static final String ACTION_DOCUMENT_LOADED = "com.fentaria.reader.action.DOCUMENT_LOADED";
    public static final String ACTION_DOCUMENT_ERROR = "com.fentaria.reader.action.DOCUMENT_ERROR";
    public static final String ACTION_BOOK_SCANNER_ADD_NEW_BOOK = "com.fentaria.reader.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK";
    /**
     * Set by loadMimeTypes only when initialization reaches the ready state, so getMimeType and
     * getExtension need a successful initGlobals or doMigration before they are called.
     */
    private static MimeTypes sMimeTypes;
    private static Application sApplication;
    /**
     * Taken from ApplicationInfo on API 9 and later, otherwise built from the package name; it is
     * passed to the native plugin set-up.
     */
    private static String sNativeLibraryDir;
    private static Translations sTranslations;
    /**
     * Only the last four decimal digits of the package versionCode, as cut in initGlobals, so it
     * is always below 10000.
     */
    private static int versionCode;
    private static String versionName;
    /**
     * Bound only in processes other than the main, scanner and thumbnail-generator ones; in those
     * three it stays null.
     */
    private static DataHolderConnector dhConnector;
    /**
     * Read from the native "app.profile" property once native set-up succeeds; getProfileName maps
     * a null value to "default".
     */
    private static String sProfileName;

    public static final String ACTION_LOCALE_CHANGED = "com.fentaria.reader.intent.action.LOCALE_CHANGED";

    /**
     * Starts as a placeholder error so that callers see "not ready" until initGlobals finishes. It
     * is null once initialization is complete, an InitializationError carrying one of the
     * INIT_MSG_* reasons, or whatever Throwable ended initialization.
     */
    private static Throwable initializationError = new ExceptionInInitializerError("Not initialized yet");

    /**
     * Reason codes carried by InitializationError.reason: the first three ask for further action
     * (initialization, migration, external storage), the rest record failures.
     */
    public static final int INIT_MSG_NEED_INITIALIZATION = 1;
    public static final int INIT_MSG_NEED_MIGRATION = 2;
    public static final int INIT_MSG_NEED_SDCARD = 3;
    public static final int INIT_MSG_ERR_INITIALIZED = 4;
    public static final int INIT_MSG_ERR_NATIVE_LIBS = 5;
    public static final int INIT_MSG_ERR_DATABADE = 6;

    public static final String EXTRA_STORE_BOOK_ID = "com.fentaria.reader.bookland.item_id";
    public static final String EXTRA_STORE_BOOK_TITLE_KEY = "com.fentaria.reader.bookland.item_title";
    public static final String EXTRA_LAUNCH_READER_ONLY = "launch.reader.only";
    public static final String EXTRA_START_INTENT = "reader_start_intent";
    public static final String EXTRA_LAUNCH_REDER_LOCATION = "launch.reader.location";
    public static final String EXTRA_LAUNCH_REDER_FROM = "launch.reader.from";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_NUM_BOOK_PORTION = "num_book_portion";


    public static final String TAG_SERVER_BOOK_ID = "doc.libronet.book_id";
    public static final String TAG_SERVER_BOOK_IS_SAMPLE = "doc.libronet.book_is_sample";
    public static final String TAG_RENT_EXPIRE_AT = "doc.libronet.expire_at";
    public static final String TAG_RENT_EXPIRE_FROM = "doc.libronet.expire_from";

    /**
     * Returns null only after initGlobals or doMigration reached the ready state; any other value
     * tells the caller why the app cannot run yet.
     */
    public static Throwable getInitializationError() {
        return initializationError;
    }

    /**
     * Runs once per process. Every failure, including a second call, is caught and stored in
     * initializationError rather than thrown. When resources or the database are out of date, a
     * non-main process exits at once, while the main process records a need-initialization or
     * need-migration error and skips native loading, which doMigration performs later.
     */
    @SuppressLint("NewApi")
    public static void initGlobals(Application app) {
        try {
            // A repeat call throws here, lands in the catch below, and replaces the stored
            // initialization error with this one.
            if (sApplication != null)
                throw new InitializationError(INIT_MSG_ERR_INITIALIZED);
            sApplication = app;

            // sApplication must already be set, because getMyProcessName uses it to reach the
            // ActivityManager; if it were null, the lookup would fail and fall back to the main
            // process name.
            String my_proc_name = getMyProcessName();
            if ("com.fentaria.reader".equals(my_proc_name)) {
                // start GA
                GA_TrackerCommands.initializeGa(true);

            } else if (!"com.fentaria.reader:scanner".equals(my_proc_name)
                    && !"com.fentaria.reader:generator_thumbs".equals(my_proc_name)) {
                dhConnector = new DataHolderConnector();
                dhConnector.bind();
            }
            try {
                versionName = "";
                int vc = sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0).versionCode;
                // Splits the package version code by decimal position. For vc = 2351234:
                // versionCode = 1234, versionApi = 23, versionArch = (2351234 - 2300000) / 10000 =
                // 5.
                versionCode = vc % 10000;
                int versionApi = vc / 100000;
                int versionArch = (vc - versionApi * 100000) / 10000;

                versionName = sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0).versionName;
                Log.i(TAG, "Version name '%s', code %d: api %d, cpu %d, version %d, ", versionName,
                        vc, versionApi, versionArch, versionCode);

            } catch (PackageManager.NameNotFoundException e) {
            }

            // nativeLibraryDir exists from API 9; older releases use the fixed per-package lib
            // path.
            if (Build.VERSION.SDK_INT >= 9) {
                sNativeLibraryDir = app.getApplicationInfo().nativeLibraryDir;
            } else {
                sNativeLibraryDir = "/data/data/" + app.getPackageName() + "/lib";
            }

            String dbfile = getDatabaseFile();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApplication);
            // The version code and name stored after the last completed migration; 0 and "" mean
            // none was ever completed.
            int oldVersionCode = prefs.getInt("app_resources_version", 0);
            String oldVersionName = prefs.getString("app_resources_name", "");
            boolean isDbStorageMounted = isDbStorageMounted();
            // Migration is needed when storage is available and the stored version is older, the
            // version name differs, the database file is missing, or the stored code is 10000 or
            // more. Since versionCode is always below 10000, such a stored value cannot be
            // current.
            boolean needMigration = isDbStorageMounted && (oldVersionCode < versionCode ||
                    !versionName.equals(oldVersionName) || !new File(dbfile).exists() || oldVersionCode >= 10000);

            if (needMigration) {
                Log.e(TAG, "Need to migrate from version " + oldVersionCode + " to " + versionCode);
                // Only the main process, whose name equals the package name, may migrate; any
                // other process ends itself here.
                if (!sApplication.getPackageName().equals(getMyProcessName())) {
                    Log.e(TAG, "Cannot migrate in process " + getMyProcessName() + "; starting StartActivity");

                    Log.e(TAG, "Waiting for main migration process start...");
                    try { Thread.sleep(250); } catch (InterruptedException e) { e.printStackTrace(); }
                    System.exit(0);
                    // System.exit does not return normally; this throw marks the path as ending
                    // for the compiler.
                    throw new Error("Cannot exit JVM");
                } else {
                    // A stored code of 0 means nothing was ever installed, so a first-time
                    // initialization is reported instead of a migration.
                    initializationError = new InitializationError(oldVersionCode == 0 ? INIT_MSG_NEED_INITIALIZATION
                            : INIT_MSG_NEED_MIGRATION);
                }
            } else {
                // The shared C++ runtime is loaded before the two libraries that follow;
                // doMigration uses the same order.
                System.loadLibrary(LIB_GNUSTL_SHARED);
                System.loadLibrary(LIB_PB_READER);
                System.loadLibrary(LIB_PBBOOKS_JNI);

                // The device id may be null, so it is replaced by an empty string before it is
                // handed to native code.
                String android_id = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (android_id == null) {
                    android_id = "";
                }
                // The native plugins get the private and external resource directories, the
                // library directory, the OS release, the model and the device id; a false result
                // becomes the NATIVE_LIBS error.
                if (!initBasePlugins0(getResourcesDir(), getExternalResourcesDir(), getNativeLibraryDir(), Build.VERSION.RELEASE, Build.MODEL, android_id))
                    throw new InitializationError(INIT_MSG_ERR_NATIVE_LIBS);

                // Native code is loaded even without storage, but the process is then reported as
                // needing the SD card and the tables below are not loaded.
                if(!isDbStorageMounted) {
                    Log.e(TAG, "sdcard not mounted");
                    initializationError = new InitializationError(INIT_MSG_NEED_SDCARD);
                } else {
                    sProfileName = getAppPropertyValue0("app.profile");
                    if (sProfileName == null || sProfileName.length() == 0) {
                        sProfileName = "default";
                    }
                    // The error is cleared before the tables load, so a parse failure in
                    // loadMimeTypes or loadTranslations, caught below, becomes the stored error
                    // again.
                    initializationError = null;
                    loadMimeTypes();
                    loadTranslations();
                    new TestsHelper(app);
                }
            }
        } catch (Throwable tr) {
            Log.e(TAG, "catch tr=" + tr);
            initializationError = tr;
            try {
                // Only processes other than the main one pause 500 ms after a failure before
                // returning.
                if (!app.getPackageName().equals(getMyProcessName())) {
                    int zasleep_time_ms = 500;
                    Thread.sleep(zasleep_time_ms);
                }
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Performs the work that initGlobals deferred, in the main process only. Resources are copied
     * before native set-up, because native code is given the resource directory. The database is
     * migrated after native set-up, because migrateDB0 is native. The new version is written to
     * preferences last, so any earlier failure leaves migration pending for the next start. Every
     * failure is stored in initializationError and reported once through the callback.
     */
    public static void doMigration(InitProgressCallback callback) {
        // Cleared up front, so a run that reaches the end without a storage problem or exception
        // leaves the process ready.
        initializationError = null;
        try {
            String dbfile = getDatabaseFile();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApplication);
            int oldVersionCode = prefs.getInt("app_resources_version", 0);
            String oldVersionName = prefs.getString("app_resources_name", "");
            boolean isDbStorageMounted = isDbStorageMounted();

            // Recomputed with the same rule as initGlobals, so a call with nothing to migrate
            // still loads the native code and tables.
            boolean needMigration = isDbStorageMounted && (oldVersionCode < versionCode ||
                    !versionName.equals(oldVersionName) || !new File(dbfile).exists() || oldVersionCode >= 10000);

            if (needMigration) {
                if (oldVersionCode == 0) {
                    callback.onProgressMessage(R.string.init_msg_initializing_version, versionName);
                } else {
                    callback.onProgressMessage(R.string.init_msg_migrating_to_version, versionName);
                }
                Log.e(TAG, "Need to migrate from version " + oldVersionCode + " to " + versionCode);
                // This Error is caught below like any other failure and reported through the
                // callback.
                if (!sApplication.getPackageName().equals(getMyProcessName())) {
                    throw new Error("Wrong migration process");
                } else {
                    Log.e(TAG, "Migrating in process " + getMyProcessName());
                    callback.onProgressMessage(oldVersionCode == 0 ? R.string.init_msg_unpacking_resources : R.string.init_msg_updating_resources);
                    // An IOException from a failed copy leaves this method through the catch,
                    // before the version is recorded.
                    checkResources();
                }
            }

            // Native libraries load here whether or not migration ran, because initGlobals skipped
            // them whenever migration was needed.
            callback.onProgressMessage(R.string.init_msg_loading_native_libs);

            System.loadLibrary(LIB_GNUSTL_SHARED);
            System.loadLibrary(LIB_PB_READER);
            System.loadLibrary(LIB_PBBOOKS_JNI);

            String android_id = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id == null) {
                android_id = "";
            }
            if (!initBasePlugins0(getResourcesDir(), getExternalResourcesDir(), getNativeLibraryDir(), Build.VERSION.RELEASE, Build.MODEL, android_id))
                throw new InitializationError(INIT_MSG_ERR_NATIVE_LIBS);

            if(!isDbStorageMounted) {
                Log.e(TAG, "sdcard not mounted");
                initializationError = new InitializationError(INIT_MSG_NEED_SDCARD);
            } else {
                if (needMigration) {
                    // A first install creates the database and an upgrade migrates it; in both
                    // cases a false return from native code stops the run with the DATABADE
                    // reason.
                    callback.onProgressMessage(oldVersionCode == 0 ? R.string.init_msg_creating_database : R.string.init_msg_migrating_database);

                    // start migration
                    if (!migrateDB0(getDatabaseFile()))
                        throw new InitializationError(INIT_MSG_ERR_DATABADE);

                    // When a "devicesalt" file is present in the resource directory, it is removed
                    // together with the device, device.xml and activation.xml files next to it.
                    File rdir = new File(getResourcesDir());
                    File devsalt = new File(rdir, "devicesalt");
                    if (devsalt.exists()) {
                        devsalt.delete();
                        new File(rdir, "device").delete();
                        new File(rdir, "device.xml").delete();
                        new File(rdir, "activation.xml").delete();
                    }
                }
                if (needMigration) {
                    callback.onProgressMessage(R.string.init_msg_scanning_fonts);
                    // The font configuration is generated only when the external resource
                    // directory has no fonts.json yet; an existing one is kept.
                    if (!new File(getExternalResourcesDir() + "/" + "fonts.json").exists()) {
                        Log.i(TAG, "Generating font config files...");
                        FontManagerAndroid fmgr = new FontManagerAndroid();
                        fmgr.initialize();
                        fmgr.updateConfig();
                        Log.i(TAG, "Font config files generated!");
                    }
                }

                if (needMigration) {
                    callback.onProgressMessage(oldVersionCode == 0 ? R.string.init_msg_finishing_initialization : R.string.init_msg_finishing_migration);
                    // update stored resources version
                    SharedPreferences.Editor edit = prefs.edit();
                    // Recording this version is what makes the next start skip migration, so it is
                    // written only after every earlier step has succeeded.
                    edit.putInt("app_resources_version", versionCode);
                    edit.putString("app_resources_name", versionName);
                    edit.commit();
                    Log.i(TAG, "Migration complete!");

                    // A fixed 300 ms pause after the commit, before set-up continues.
                    try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
                    Log.i(TAG, "Migration delay complete!");
                }

                // From here on the steps match the ready path of initGlobals: profile name, MIME
                // table, translations, test helper.
                sProfileName = getAppPropertyValue0("app.profile");
                if (sProfileName == null || sProfileName.length() == 0)
                    sProfileName = "default";
                // the same set-up as a start that needs no migration
                loadMimeTypes();
                loadTranslations();
                new TestsHelper(sApplication);
            }
        } catch (Throwable tr) {
            Log.e(TAG, "catch tr=" + tr);
            initializationError = tr;

            callback.onProgressMessage(R.string.init_msg_initialization_error, tr.toString());
        }
    }

    /**
     * True only when external storage is mounted and either the database file exists or its parent
     * directory exists or can be created. Because of the mkdirs call, a true result may leave a
     * new empty directory behind.
     */
    public static boolean isDbStorageMounted() {
        boolean ok;
        ok = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (ok) {
            String path = getDatabaseFile();
            File f = new File(path);
            ok = f.exists();
            if (!ok) {
                File fd = f.getParentFile();
                if (fd != null) {
                    if (fd.exists())
                        ok = true;
                    else
                        ok = fd.mkdirs();
                }
            }
        }
        return ok;
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static DataHolderConnector getDataHolderConnector() {
        return dhConnector;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Reads a property from the native settings store; it needs the native libraries loaded first.
     */
    public static String getAppPropertyValue(String qname) {
        return getAppPropertyValue0(qname);
    }

    private static native String getAppPropertyValue0(String qname);

    /**
     * Errors from native code, including an unloaded library, are logged and not thrown, so a
     * failed write shows only in the log.
     */
    public static void setAppPropertyValue(String qname, String value) {
        try {
            setAppPropertyValue0(qname, value);
        } catch (Throwable t) {
            Log.e("reader_app", t, "Error setting property: " + qname);
        }
    }

    private static native void setAppPropertyValue0(String qname, String value);

    private static native void saveAppSettings0();

    public static void saveAppSettings() {
        saveAppSettings0();
    }

    private static native void loadAppSettings0();

    public static void loadAppSettings() {
        loadAppSettings0();
    }

    private static native boolean migrateDB0(String dbfile);

    private static native boolean initBasePlugins0(String resdir, String extresdir, String libdir, String osver, String model, String devid);

    private static native String[] getSupportedExtentions0();

    private static native Integer getNetTimeDelta0();

    /**
     * Thin public wrappers over native calls; each needs initBasePlugins0 to have run in this
     * process.
     */
    public static String[] getSupportedExtentions() {
        return getSupportedExtentions0();
    }

    private static native String getHumanFrendlyMimeType0(String mime);

    public static String getHumanFrendlyMimeType(String mime) {
        return getHumanFrendlyMimeType0(mime);
    }

    private static native String getMimeTypeFromHumanFrendly0(String mime);

    public static String getMimeTypeFromHumanFrendly(String human_mime) {
        return getMimeTypeFromHumanFrendly0(human_mime);
    }

    public static Integer getNetTimeDelta() {
        return getNetTimeDelta0();
    }

    public static String getNativeLibraryDir() {
        return sNativeLibraryDir;
    }

    /**
     * Falls back to "default" when initialization never got as far as reading the profile
     * property.
     */
    public static String getProfileName() {
        return sProfileName == null ? "default" : sProfileName;
    }

    /**
     * Uses the plain scan action and marks it as forced through EXTRA_ACTION, unlike
     * relaunchBookscannerServiceForce, which sends the separate rescan action with no extra.
     */
    public static void launchBookscannerServiceForce(Context context) {
        Intent scanIntent = new Intent(ACTION_SCANNER_SCAN);
        scanIntent.setClass(context, ReaderDataService.class);
        scanIntent.addCategory(Intent.CATEGORY_DEFAULT);

        scanIntent.putExtra(EXTRA_ACTION, ACTION_SCAN_FORCE);
        context.startService(scanIntent);
    }

    public static void relaunchBookscannerServiceForce(Context context) {
        Intent scanIntent = new Intent(ACTION_SCANNER_RESCAN_FORCE);
        scanIntent.setClass(context, ReaderDataService.class);
        scanIntent.addCategory(Intent.CATEGORY_DEFAULT);

        context.startService(scanIntent);
    }

    /**
     * Native library names passed to System.loadLibrary; the runtime adds the platform prefix and
     * suffix.
     */
    public final static String LIB_PB_READER = "pb_reader";
    public final static String LIB_PBBOOKS_JNI = "pbbookshelf_jni";
    public final static String LIB_PBBOOKVIEWER_JNI = "pbbookviewer_jni";
    public final static String LIB_GNUSTL_SHARED = "gnustl_shared";

    /**
     * Carries one of the INIT_MSG_* codes in reason; it is stored in initializationError rather
     * than thrown to callers.
     */
    public static class InitializationError extends IllegalStateException {
        public final int reason;
        public InitializationError(int r) {
            reason = r;
        }
    }

    /**
     * resId names a string resource, and args fill its format placeholders, as with the version
     * name in the first migration message.
     */
    public interface InitProgressCallback {
        void onProgressMessage(int resId, Object... args);
    }

    /**
     * Asks ReaderDataService to scan one file, given as a file Uri. Free-form tags and BookTags
     * tags travel as two separate Bundles, and each Bundle is attached only when its map is
     * non-null and non-empty.
     */
    public static void scanFile(Context context, String path, Map<String, String> tags_pairs, Map<BookTags, String> tags) {
        Intent scanIntent = new Intent(ACTION_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        scanIntent.setData(uri);
        scanIntent.setClass(context, ReaderDataService.class);
        if (tags_pairs != null && !tags_pairs.isEmpty()) {
            Bundle extras = new Bundle();
            for (String key : tags_pairs.keySet()) {
                String value = tags_pairs.get(key);
                extras.putString(key, value);
            }
            scanIntent.putExtra(EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS, extras);
        }
        if (tags != null && !tags.isEmpty()) {
            Bundle extras = new Bundle();
            for (BookTags key : tags.keySet()) {
                String value = tags.get(key);
                // Enum constants are keyed by name(), so the receiver sees, for example, the
                // constant's name as the Bundle key rather than its ordinal.
                extras.putString(key.name(), value);
            }
            scanIntent.putExtra(EXTRA_SCANNER_SCAN_FILE_TAGS, extras);
        }
        context.startService(scanIntent);
    }

    /**
     * Delegates to the table loaded at start-up; before that table exists this call fails with a
     * NullPointerException.
     */
    public static String getMimeType(String docName) {
        return sMimeTypes.getMimeType(docName);
    }

    public static boolean checkAdobeDrm(ContentResolver resolver, Intent i) {
        String type = i.getType();
        if (!TextUtils.isEmpty(type) && type.equals("application/vnd.adobe.adept+xml"))
            return true;

        Uri data = i.getData();
        if (data != null) {
            data = getUriFromDownloadManagerIfNeeded(resolver, data);
            String d1 = data.getLastPathSegment();
            String d2 = data.getScheme();
            // A Uri without a last segment or a scheme, such as an opaque one, is rejected here.
            if (TextUtils.isEmpty(d1) || TextUtils.isEmpty(d2)) return false;
            if (d2.equals("file") && d1.toLowerCase(Locale.getDefault()).endsWith("acsm"))
                return true;

            if (d2.equals("http") || d2.equals("https")) {
                d1 = data.getLastPathSegment();
                if (!TextUtils.isEmpty(d1) && d1.toLowerCase(Locale.getDefault()).endsWith("acsm"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Only a content Uri is resolved. If the query returns exactly one row with a non-empty
     * "_data" column, that path becomes a file Uri; in every other case the original Uri is
     * returned unchanged. The cursor is closed on every path.
     */
    public static Uri getUriFromDownloadManagerIfNeeded(ContentResolver resolver, Uri data) {
        if (data == null || !"content".equals(data.getScheme()) || resolver == null) return data;
        Cursor cur = resolver.query(data, null, null, null, null);
        if (cur == null) return data;

        try {
            int c = cur.getCount();
            Uri result = data;
            if (c == 1 && cur.moveToNext()) {
                int id = cur.getColumnIndex("_data");
                if (id >= 0) {
                    String path = cur.getString(id);
                    if (!TextUtils.isEmpty(path))
                        result = Uri.fromFile(new File(path));
                }
            }
            return result;
        } finally {
            cur.close();
        }
    }

    public static final String PREINSTALL_BOOKS_PREFS = "pre_installed_books";

    /**
     * The ActivityManager launcher size exists from Honeycomb; older releases use the app's own
     * dimension resource.
     */
    @SuppressLint("NewApi")
    public static int getLauncherIconSize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            return am.getLauncherLargeIconSize();
        }
        return context.getResources().getDimensionPixelSize(R.dimen.launcher_icon_size);
    }

    public static String getExtension(String mimeType) {
        return sMimeTypes.getExtension(mimeType);
    }


    /**
     * These launchers address activities by class name inside this package and set
     * FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a non-Activity
     * context.
     */
    public static void startAboutActivity(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookutils.activities.AboutActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void startReadRateActivity(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void startOpdsSettingsActivity(Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Does nothing when the store book id is null or empty; the title may be null.
     */
    public static void startStoreBookDetailsActivity(Context context, String store_book_id, String store_book_title) {
        if (!TextUtils.isEmpty(store_book_id)) {
            Intent i = new Intent();
            i.setClassName(context.getPackageName(), "com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity");
            i.putExtra(EXTRA_STORE_BOOK_ID, store_book_id);
            i.putExtra(EXTRA_STORE_BOOK_TITLE_KEY, store_book_title);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    // for GA
    @SuppressLint("NewApi")
    public static long loadTimeAbbyyLingvoClick() {
        // Returns -1 when no click time was ever saved. The multi-process mode lets other
        // processes of the app read a value written here.
        return sApplication.getSharedPreferences("reader_google_analytics", Context.MODE_MULTI_PROCESS).getLong("abbyy_download_app_link_click_time", -1);
    }

    // for GA
    @SuppressLint("NewApi")
    public static void saveTimeAbbyyLingvoClick(long time) {
        SharedPreferences start_prefs = sApplication.getSharedPreferences("reader_google_analytics", Context.MODE_MULTI_PROCESS);
        start_prefs.edit().putLong("abbyy_download_app_link_click_time", time).commit();
    }

    /**
     * Stores the last started activity name and Uri in the multi-process "start" preferences, and
     * skips the write when both are unchanged. A null Uri removes the stored one; since the stored
     * default is "", a null Uri always counts as a change. Write failures are ignored.
     */
    @SuppressLint("NewApi")
    public static void recordStartActivity(String name, String uri) {
        SharedPreferences start_prefs = sApplication.getSharedPreferences("start", Context.MODE_MULTI_PROCESS);
        String my_name = start_prefs.getString("start.act", "");
        String my_uri = start_prefs.getString("start.uri", "");
        if (name.equals(my_name) && my_uri.equals(uri))
            return;
        try {
            SharedPreferences.Editor edit = start_prefs.edit();
            edit.putString("start.act", name);
            if (uri != null)
                edit.putString("start.uri", uri);
            else
                edit.remove("start.uri");

            edit.commit();
        } catch (Exception e) { }
    }

    /**
     * Any parse failure becomes a RuntimeException; in initGlobals and doMigration it is caught
     * and kept as the initialization error.
     */
    private static void loadMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = sApplication.getResources().getXml(R.xml.mimetypes);
        try {
            sMimeTypes = mtp.fromXmlResource(in);
        }
        catch (XmlPullParserException xppe) {
            Log.e(TAG, xppe, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        }
        catch (IOException ioe) {
            Log.e(TAG, ioe, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    public static String getTranslation(String key) {
        return sTranslations.translate(key);
    }

    public static String getTranslationRaw(String key) {
        return sTranslations.translate_raw(key);
    }

    /**
     * Picks the translation XML for the native "app.gui.language" setting. It first tries the
     * asset "res/xml-<lang>/translations.xml"; for "en" it then opens the generic asset file
     * instead; if neither opens, it uses the bundled R.xml.translations resource. For example,
     * "de" tries res/xml-de/translations.xml first.
     */
    public static void loadTranslations() {
        String lang = getAppPropertyValue("app.gui.language");
        XmlResourceParser in = null;
        if (lang.length() != 0 || !lang.equals("en")) {
            try {
                in = sApplication.getAssets().openXmlResourceParser("res/xml-"+lang+"/translations.xml");
            }
            catch (IOException e) { }
        }
        if (lang.equals("en")) {
            try {
                in = sApplication.getAssets().openXmlResourceParser("res/xml/translations.xml");
            }
            catch (IOException e) { }
        }
        if (in == null)
            in = sApplication.getResources().getXml(R.xml.translations);
        try {
            sTranslations = Translations.fromXmlResource(in);
        }
        catch (XmlPullParserException xppe) {
            Log.e(TAG, xppe, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        }
        catch (IOException ioe) {
            Log.e(TAG, ioe, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    /**
     * Escapes HTML markup characters and writes every character outside printable ASCII as a
     * decimal character reference. For example, "é" becomes "&#233;" and a tab becomes "&#9;". A
     * null input gives null.
     */
    public static String escapeHtml(CharSequence text) {
        if (text == null)
            return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '<')
                out.append("&lt;");
            else if (ch == '>')
                out.append("&gt;");
            else if (ch == '&')
                out.append("&amp;");
            else if (ch > 126 || ch < 32) {
                out.append("&#" + (int)ch + ";");
            } else if (ch == ' ') {
                // A run of n spaces becomes n-1 "&nbsp;" followed by one plain space, so "a   b"
                // gives "a&nbsp;&nbsp; b". A single space stays a plain space.
                while (i+1 < text.length() && text.charAt(i+1) == ' ') {
                    out.append("&nbsp;");
                    ++i;
                }
                out.append(' ');
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * On API 8 and later, uses the public Downloads directory when it exists or can be created.
     * Otherwise it tries the system download cache, and finally the app's own cache directory.
     */
    @SuppressLint("NewApi")
    public static File getDownloadDir() {
        final boolean FROYO = Build.VERSION.SDK_INT >= 8 /* Build.VERSION_CODES.FROYO */;
        File dir;
        if (FROYO) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir.mkdirs() || dir.isDirectory())
                return dir;
        }

        dir = Environment.getDownloadCacheDirectory();
        if (!dir.mkdirs() && !dir.isDirectory())
            dir = sApplication.getCacheDir();

        return dir;
    }

    /**
     * A read or write error ends the copy and is thrown, so a partial output is never taken for a
     * whole one. When close is true, both streams are closed even after an error.
     */
    public static void copyStream(InputStream is, OutputStream os, boolean close) throws IOException {
        try {
            byte[] buff = new byte[1024];
            int nb;
            while ((nb = is.read(buff, 0, buff.length)) != -1)
                os.write(buff, 0, nb);
        } finally {
            if (close) {
                try { is.close(); } catch (Exception ex) { }
                try { os.close(); } catch (Exception ex) { }
            }
        }
    }

    /**
     * Returns null when the file cannot be read or the JSON does not map to ThemeInfo; errors are
     * only printed. The parser is set to accept lenient JSON: unquoted names, single quotes,
     * comments and backslash escapes of any character.
     */
    public static ThemeInfo readThemeFrom(String assets_dir, String fn) {
        ThemeInfo info = null;
        try {
            String jstr = readFileFrom(assets_dir, fn);
            if (jstr == null)
                return null;
            // Clears the deserializer's shared color state before parsing, so colors from a theme
            // read earlier do not carry into this one.
            ColorInfo.ColorDeserializer.resetColors();
            ObjectMapper mapper = new ObjectMapper();
            Reader inp = new StringReader(jstr);
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
            mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
            mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
            
            info = mapper.readValue(inp, ThemeInfo.class);
            inp.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reads a whole UTF-8 text file into a String, or returns null on any failure. A null
     * assets_dir means fn is a file path or "archive:entry"; otherwise fn is opened from the app
     * assets below assets_dir.
     */
    public static String readFileFrom(String assets_dir, String fn) {
        InputStream in = null;
        Reader rd = null;
        ZipFile zip = null;
        try {
            if (assets_dir == null) {
                // "archive:entry" reads an entry from a zip file
                int cpos = fn.indexOf(':');
                // The colon must come after the first character, so a name such as ":x" is opened
                // as a plain file.
                if (cpos > 0) {
                    zip = new ZipFile(fn.substring(0, cpos));
                    ZipEntry entr = zip.getEntry(fn.substring(cpos + 1));
                    in = zip.getInputStream(entr);
                } else {
                    in = new FileInputStream(fn);
                }
            } else {
                // Adds the separator, so "themes" with "day.json" opens "themes/day.json"; an
                // empty assets_dir opens fn at the asset root.
                if (assets_dir.length() > 0 && !assets_dir.endsWith("/"))
                    assets_dir += "/";
                in = getApplication().getAssets().open(assets_dir + fn, AssetManager.ACCESS_STREAMING);
            }
            rd = new InputStreamReader(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buff = new char[1024];
            int sz;
            while ((sz = rd.read(buff)) > 0)
                sb.append(buff, 0, sz);
            // The reader is closed and nulled on success so the finally block does not close it a
            // second time.
            rd.close(); rd = null;
            return sb.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (in != null)
                try { in.close(); } catch (IOException e) { e.printStackTrace(); }
            if (rd != null) {
                try { rd.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            if (zip != null) {
                try { zip.close(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
        return null;
    }

    /**
     * An asset the package lacks (FileNotFoundException from the asset manager) is skipped. A copy
     * that fails (storage full, say) is thrown, so the migration is not recorded as done and runs
     * again on the next start; an output that cannot be opened is thrown as a plain IOException so
     * that it is not taken for a missing asset.
     */
    private static void copyResource(AssetManager mgr, String res_name, String outfile) throws IOException {
        File f = new File(outfile);
        try {
            f.getParentFile().mkdirs();
            // Any asset name ending in "gz" is gunzipped on copy; this includes "icudt50l.dgz",
            // which becomes icudt50l.dat.
            boolean zed = res_name.endsWith("gz");
            InputStream in = mgr.open(res_name);
            OutputStream out;
            try {
                if (zed) in = new GZIPInputStream(in);
                out = new FileOutputStream(outfile);
            } catch (IOException e) {
                in.close();
                throw new IOException("Cannot copy " + res_name + " to " + outfile, e);
            }
            copyStream(in, out, true);
            Log.i(TAG, "Copied resource file '%s' of size %d", outfile, new File(outfile).length());
            if (res_name.equals("icudt50l.dgz")) {
                // the ICU data is split in two parts; append the second one
                in = mgr.open("icudt50l.d01");
                try {
                    in = new GZIPInputStream(in);
                    // The second part is opened in append mode, so it follows the first part in
                    // the same output file.
                    out = new FileOutputStream(outfile, true);
                } catch (IOException e) {
                    in.close();
                    throw new IOException("Cannot copy icudt50l.d01 to " + outfile, e);
                }
                copyStream(in, out, true);
                Log.i(TAG, "Append resource file '%s' to size %d", outfile, new File(outfile).length());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the bundled settings, styles, ICU data, hyphenation dictionaries, images and fonts
     * into the private resource directory, replacing any earlier copy. It then copies
     * pre-installed books to the external books directory. A failed copy of any fixed resource
     * stops the run with an IOException; pre-installed books are handled one at a time and never
     * stop it.
     */
    private static void checkResources() throws IOException {
        final String TAG = "GlobalUtils";
        // Bit stored per book file name in the pre-installed-books preferences once that book has
        // been copied.
        final int FL_INSTALLED = 1;
        Log.e(TAG, "Copying resources...");
        AssetManager mgr = getApplication().getAssets();
        String resdir = GlobalUtils.getResourcesDir();

        copyResource(mgr, "app-dflt.ini", resdir + "/settings-app-dflt.ini");
        copyResource(mgr, "prf-dflt.ini", resdir + "/settings-prf-dflt.ini");
        copyResource(mgr, "fb2-dflt.ini", resdir + "/settings-pbook-fb2-dflt.ini");
        copyResource(mgr, "fb2.css", resdir + "/fb2.css");
        copyResource(mgr, "html.css", resdir + "/html.css");
        copyResource(mgr, "rtf.css", resdir + "/rtf.css");
        copyResource(mgr, "notes.css", resdir + "/notes.css");
        copyResource(mgr, "icudt50l.dgz", resdir + "/icudt50l.dat");
        copyResource(mgr, "hyph_de.dic", resdir + "/hyphenDicts/hyph_de.dic");
        copyResource(mgr, "hyph_en.dic", resdir + "/hyphenDicts/hyph_en.dic");
        copyResource(mgr, "hyph_es.dic", resdir + "/hyphenDicts/hyph_es.dic");
        copyResource(mgr, "hyph_fr.dic", resdir + "/hyphenDicts/hyph_fr.dic");
        copyResource(mgr, "hyph_it.dic", resdir + "/hyphenDicts/hyph_it.dic");
        copyResource(mgr, "hyph_pt.dic", resdir + "/hyphenDicts/hyph_pt.dic");
        copyResource(mgr, "hyph_ru.dic", resdir + "/hyphenDicts/hyph_ru.dic");
        copyResource(mgr, "hyph_tr.dic", resdir + "/hyphenDicts/hyph_tr.dic");
        copyResource(mgr, "paper1.jpg", resdir + "/paper1.jpg");
        copyResource(mgr, "paper2.jpg", resdir + "/paper2.jpg");

        copyResource(mgr, "preview-en.jpg", resdir + "/preview.jpg");
        copyResource(mgr, "preview-tr.jpg", resdir + "/preview-tr.jpg");

        copyResource(mgr, "DejaVuSans.ttf", resdir + "/fonts/DejaVuSans.ttf");

        copyResource(mgr, "fonts.json", resdir + "/fonts/fonts.json");
        copyResource(mgr, "adobe_fonts.xml", resdir + "/fonts/adobe_fonts.xml");

        copyResource(mgr, "MyriadPro-Regular.otf", resdir + "/fonts/MyriadPro-Regular.otf");
        copyResource(mgr, "MyriadPro-Bold.otf", resdir + "/fonts/MyriadPro-Bold.otf");
        copyResource(mgr, "MyriadPro-It.otf", resdir + "/fonts/MyriadPro-It.otf");
        copyResource(mgr, "MyriadPro-BoldIt.otf", resdir + "/fonts/MyriadPro-BoldIt.otf");

        copyResource(mgr, "MinionPro-Regular.otf", resdir + "/fonts/MinionPro-Regular.otf");
        copyResource(mgr, "MinionPro-Bold.otf", resdir + "/fonts/MinionPro-Bold.otf");
        copyResource(mgr, "MinionPro-It.otf", resdir + "/fonts/MinionPro-It.otf");
        copyResource(mgr, "MinionPro-BoldIt.otf", resdir + "/fonts/MinionPro-BoldIt.otf");

        copyResource(mgr, "CourierStd.otf", resdir + "/fonts/CourierStd.otf");
        copyResource(mgr, "CourierStd-Bold.otf", resdir + "/fonts/CourierStd-Bold.otf");
        copyResource(mgr, "CourierStd-Oblique.otf", resdir + "/fonts/CourierStd-Oblique.otf");
        copyResource(mgr, "CourierStd-BoldOblique.otf", resdir + "/fonts/CourierStd-BoldOblique.otf");

        copyResource(mgr, "SymbolStd.otf", resdir + "/fonts/SymbolStd.otf");

        // copy pre-installed books
        try {
            // An asset directory that is missing or empty gives no files, so nothing is copied and
            // no preferences are written.
            String[] files = mgr.list(PREINSTALL_BOOKS_ASSETS_DIR);
            if (files != null && files.length > 0) {
                String bdir = GlobalUtils.getExternalBooksDir();
                SharedPreferences prefs = getPreInstalledBooksPrefs();
                SharedPreferences.Editor edit = prefs.edit();
                for (String fn : files) {
                    try {
                        int fl = prefs.getInt(fn, 0);
                        // Books already flagged are skipped, so a book the user deleted is not
                        // copied again on a later migration.
                        if ((fl & FL_INSTALLED) == 0) {
                            // A book whose asset is missing is still flagged, because copyResource
                            // skips a missing asset without throwing.
                            copyResource(mgr, PREINSTALL_BOOKS_ASSETS_DIR + "/" + fn, bdir + "/" + fn);
                            edit.putInt(fn, FL_INSTALLED);
                            Log.i(TAG, "File '%s' installed to '%s'", fn, bdir);
                        } else {
                            Log.i(TAG, "File '%s' was already installed", fn);
                        }
                    } catch (Exception ex) {
                        // A book that fails is logged and left unflagged, so the next migration
                        // tries it again while the other books continue.
                        Log.e(TAG, ex, "Failed to copy file '%s' to '%s'", fn, bdir);
                    }
                }
                // All flags are committed in one write after the loop.
                edit.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, e, "Failed to copy preinstalleb books");
        }
    }

    private static final String PREINSTALL_BOOKS_ASSETS_DIR = "predinstall_books";

    /**
     * On first use, copies every key of the older "predinstall" preferences into the current file
     * with PIB_BOOK_IS_PREINSTALLED, then sets "migrate_was_done" so this conversion runs only
     * once.
     */
    private static SharedPreferences getPreInstalledBooksPrefs() {
        SharedPreferences prefs = getApplication().getSharedPreferences("pre_installed_books", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("migrate_was_done", false)) {
            // migrate data....
            SharedPreferences.Editor edit = prefs.edit();
            SharedPreferences old_prefs = getApplication().getSharedPreferences("predinstall", Context.MODE_PRIVATE);
            Map<String, ?> map = old_prefs.getAll();
            for (Map.Entry<String, ?> ent : map.entrySet()) {
                // PIB_BOOK_IS_PREINSTALLED has the same value, 1, as FL_INSTALLED in
                // checkResources, so books carried over from the old file count as already
                // installed.
                edit.putInt(ent.getKey(), PIB_BOOK_IS_PREINSTALLED);
            }
            edit.putBoolean("migrate_was_done", true);
            edit.commit();
        }

        return prefs;
    }

    /**
     * Creates the private "sockets" directory if needed and returns the socket path inside it; the
     * socket file itself is not created here.
     */
    public static String getDbSocketFilePath() {
        File dir = sApplication.getDir("sockets", Context.MODE_PRIVATE);
        dir.mkdirs();
        File file = new File(dir, "db_socket");
        return file.getAbsolutePath();
    }

    /**
     * On API 8 and later the thumbnail database goes in the app's external cache directory, and
     * earlier it goes at the root of external storage.
     */
    @TargetApi(8)
    public static String getDbCachePath() {
        return Build.VERSION.SDK_INT >= 8 ?
                new File(sApplication.getExternalCacheDir(), "thumbs.db").getAbsolutePath() :
                new File(Environment.getExternalStorageDirectory(), "thumbs.db").getAbsolutePath();
    }

    /**
     * The database sits in the same hidden external directory that getExternalResourcesDir
     * returns, so isDbStorageMounted also covers the external resources.
     */
    public static String getDatabaseFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".fentaria");
        File file = new File(dir, "allbooks.db");
        String fp = file.getAbsolutePath();
        return fp;
    }

    public static String getResourcesDir() {
        String dir = getApplication().getDir("resources", Context.MODE_PRIVATE).getAbsolutePath();
        return dir;
    }

    public static String getExternalResourcesDir() {
        String dir = new File(Environment.getExternalStorageDirectory(), ".fentaria").getAbsolutePath();
        return dir;
    }

    /**
     * An unset or empty property gives null, so callers test for null only.
     */
    public static String getUserResourcesDir() {
        String dir = getAppPropertyValue("app.user-resourse-dir");
        if (dir == null || dir.length() == 0) {
            dir = null;
        }
        return dir;
    }

    public static String getExternalBooksDir() {
        String dir = new File(Environment.getExternalStorageDirectory(), "Fentaria").getAbsolutePath();
        return dir;
    }

    /**
     * The directory name is derived from the profile; for the "default" profile, getDir creates
     * and returns the private "app_prf_default" directory.
     */
    public static String getProfileDir() {
        String prfdir = "prf_" + GlobalUtils.getProfileName();
        return sApplication.getDir(prfdir, Context.MODE_PRIVATE).getAbsolutePath();
    }

    private static String sMyProcessName;

    /**
     * The result is cached for the life of the process. If the lookup fails, the main process name
     * "com.fentaria.reader" is assumed.
     */
    public static String getMyProcessName() {
        // The cached name is reused, so the first successful lookup or fallback fixes the result
        // for the process.
        if (sMyProcessName != null)
            return sMyProcessName;

        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo rapi : processes) {
                        if (rapi.pid == pid) {
                            // The interned name is cached, so later equals checks against string
                            // literals, as in initGlobals, compare equal text.
                            sMyProcessName = rapi.processName.intern();
                            return rapi.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the process is not listed or the lookup throws; later calls reuse this
        // fallback.
        sMyProcessName = "com.fentaria.reader";
        return sMyProcessName;
    }

    /**
     * Does nothing for a null request. CLEAR_TOP brings an existing instance to the top, and a
     * start failure is ignored.
     */
    public static void launchReadRateBook(Context context, RRBookIdRequest req) {
        if (req != null) {
            Intent i = new Intent();
            i.setClassName(context, "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("rr.extra.bundle1", req.createBundle());
            try {
                context.startActivity(i);
            } catch (Exception e) { }
        }
    }

    /**
     * Resolves the process an activity is declared to run in. When the component is not found, the
     * main process name is returned.
     */
    public static String getActivityProcessName(Class<?> cls) {
        try {
            PackageManager pm = sApplication.getPackageManager();
            ComponentName cn = new ComponentName(sApplication, cls);
            ComponentInfo pi = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            return getProcessName(pi);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "com.fentaria.reader";
    }

    public static String getActivityProcessName(String cls) {
        try {
            PackageManager pm = sApplication.getPackageManager();
            ComponentName cn = new ComponentName(sApplication, cls);
            ComponentInfo pi = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            return getProcessName(pi);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "com.fentaria.reader";
    }

    /**
     * Same lookup as getActivityProcessName, for a service component.
     */
    public static String getServiceProcessName(Class<?> cls) {
        try {
            PackageManager pm = sApplication.getPackageManager();
            ComponentName cn = new ComponentName(sApplication, cls);
            ComponentInfo pi = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
            return getProcessName(pi);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "com.fentaria.reader";
    }

    /**
     * Resolution order: the component's own process, then the application's process, then the
     * package name. A name starting with ':' is private to the app and gets the app's process
     * prefix, so ":scanner" becomes "com.fentaria.reader:scanner" when that is the app process.
     */
    private static String getProcessName(ComponentInfo pi) {
        // An empty value counts the same as an absent one.
        String name = pi.processName;

        if (name == null || name.length() == 0) {
            name = pi.applicationInfo.processName;
            if (name == null || name.length() == 0) {
                name = pi.applicationInfo.packageName;
            }
        } else {
            // a leading ':' means a process private to the application
            if (name.charAt(0) == ':') {
                String prefix = pi.applicationInfo.processName;
                if (prefix == null || prefix.length() == 0) {
                    prefix = pi.applicationInfo.packageName;
                }
                // A name without a leading ':' is used as declared, for example a global process
                // name shared with other apps.
                name = prefix + name;
            }
        }
        return name;
    }

    /**
     * Returns "" when no running process of this app has that pid.
     */
    public static String getProcessNameByPID(int pid) {
        ActivityManager manager = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    /**
     * Returns -1 when no running process has that name; the first match wins.
     */
    public static int getPidByProccessName(String proccessName) {
        ActivityManager manager = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (proccessName.equals(processInfo.processName)) {
                return processInfo.pid;

            }
        }
        return -1;
    }

    /**
     * An empty component string gives false at once. A null one leaves the intent matched by
     * action alone; otherwise the flattened "package/class" form picks one component. The result
     * is true when at least one activity resolves.
     */
    public static boolean isAppAvailable(String flat, String action) {
        if (flat != null && flat.length() == 0)
            return false;
        Intent intent = new Intent();
        intent.setAction(action);
        if(flat != null) intent.setComponent(ComponentName.unflattenFromString(flat));
        PackageManager packageManager = sApplication.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    public static boolean isAppAvailable(Intent intent) {
        PackageManager packageManager = sApplication.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Values stored per book in the pre-installed-books preferences; only PIB_BOOK_IS_PREINSTALLED
     * is written in this class.
     */
    public static final int PIB_BOOK_IS_PREINSTALLED = 1;
    public static final int PIB_BOOK_WAS_ADD_TO_FAVORIITE = 2;

    private static native String[] getISOLanguages0();
    public static String[] getISOLanguages() {
            return getISOLanguages0();
    }

    private static native String getLanguageName0(String lang, String isoLang);
    public static String getLanguageName(String displayLang, String isoLang) {
            return getLanguageName0(displayLang, isoLang);
    }

    private static native FontFileInfo getFontFileInfo0(String fileName);
    public static FontFileInfo getFontFileInfo(String fileName) {
        return getFontFileInfo0(fileName);
    }

    /**
     * Decodes with the given power-of-two sample size in RGB_565, which drops alpha, and
     * re-encodes in the requested format and quality. The bitmap is recycled once its bytes are
     * written.
     */
    private static byte[] recompress(int sampleSize, byte[] data, Bitmap.CompressFormat fmt, int quality) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bmp.compress(fmt, quality, bout);
        bmp.recycle();
        return bout.toByteArray();
    }

    /**
     * Reads the whole image from the Uri and returns its bytes, or null on any failure. The
     * original bytes are kept only when no downscale is needed and the data is a PNG with its
     * signature, or a JPEG with its start and end markers. Anything else is re-encoded in fmt at
     * quality 100.
     */
    public static byte[] takeImage(Activity act, Uri uri, int pixelCountLimit, Bitmap.CompressFormat fmt) {
        if (uri == null)
            return null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int sampleSize = 1;
            byte[] bs;
            copyStream(act.getContentResolver().openInputStream(uri), bout, true);
            bs = bout.toByteArray();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Decodes only the dimensions and MIME type, without allocating pixels, to choose the
            // sample size.
            BitmapFactory.decodeByteArray(bs, 0, bs.length, opts);
            // Doubles the sample size until the sampled pixel count fits. For 4000x3000
            // (12,000,000 pixels) with a limit of 2,000,000: 1 gives 12M, 2 gives 3M, and 4 gives
            // 750,000, which stops at 4.
            while (opts.outHeight * opts.outWidth / (sampleSize * sampleSize) > pixelCountLimit)
                sampleSize *= 2;

            boolean pngOk = "image/png".equals(opts.outMimeType) && (bs[0] & 0xFF) == 0x89 && (bs[1] & 0xFF) == 0x50
                    && (bs[2] & 0xFF) == 0x4E && (bs[3] & 0xFF) == 0x47;
            boolean jpgOk = "image/jpeg".equals(opts.outMimeType) && (bs[0] & 0xFF) == 0xFF
                    && (bs[1] & 0xFF) == 0xD8 && (bs[bs.length - 1] & 0xFF) == 0xD9
                    && (bs[bs.length - 2] & 0xFF) == 0xFF;
            if (sampleSize > 1 || bs.length < 8 || !(pngOk || jpgOk)) {
                bs = recompress(sampleSize, bs, fmt, 100);
            }
            return bs;
        } catch (Exception e) {
            Log.e(TAG, e, "Error taking png from " + uri);
            return null;
        }
    }

    /**
     * Same as takeImage, but only a complete JPEG is passed through unchanged; anything else,
     * including a PNG, is re-encoded as JPEG at quality 90.
     */
    public static byte[] takeJPEG(Activity act, Uri uri, int pixelCountLimit) {
        if (uri == null)
            return null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int sampleSize = 1;
            byte[] bs;

            copyStream(act.getContentResolver().openInputStream(uri), bout, true);
            bs = bout.toByteArray();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bs, 0, bs.length, opts);
            while (opts.outHeight * opts.outWidth / (sampleSize * sampleSize) > pixelCountLimit)
                sampleSize *= 2;

            boolean isJpeg = "image/jpeg".equals(opts.outMimeType) && (bs[0] & 0xFF) == 0xFF
                    && (bs[1] & 0xFF) == 0xD8 && (bs[bs.length - 1] & 0xFF) == 0xD9
                    && (bs[bs.length - 2] & 0xFF) == 0xFF;
            if (sampleSize > 1 || bs.length < 8 || !isJpeg) {
                bs = recompress(sampleSize, bs, Bitmap.CompressFormat.JPEG, 90);
            }
            return bs;
        } catch (Exception e) {
            Log.e(TAG, e, "Error taking jpeg from " + uri);
            return null;
        }
    }

    /**
     * Multi-process mode, so a value committed in one process is re-read by the app's other
     * processes.
     */
    @SuppressLint("InlinedApi")
    public static SharedPreferences getSharedPreference() {
        return sApplication.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
    }

    private static final String DRM_DOWNLOAD_FOLDER_NAME = "download_drm";

    /**
     * Returns null below API 8; on later releases, getExternalFilesDir may also return null when
     * external storage is unavailable.
     */
    @TargetApi(8)
    public static File getBaseDrmDownloadFolder() {
        return Build.VERSION.SDK_INT >= 8 ? sApplication.getExternalFilesDir(DRM_DOWNLOAD_FOLDER_NAME) : null;
    }

    public static boolean isMobileInternetAvailable() {
        return isMobileInternetAvailable(sApplication);
    }


    /**
     * Wi-Fi is checked first, and mobile data only when no Wi-Fi network is connected.
     */
    public static boolean isInternetAvailable(Context context) {
        return isWiFiAvailable(context) || isMobileInternetAvailable(context);
    }

    public static boolean isWiFiAvailable(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connectionManager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            // Networks are matched by type name in any letter case, and only a connected one
            // counts.
            if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected())
                return true;
        }
        return false;
    }

    public static boolean isMobileInternetAvailable(Context context) {
        ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connectionManager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected())
                return true;
        }
        return false;
    }

}
