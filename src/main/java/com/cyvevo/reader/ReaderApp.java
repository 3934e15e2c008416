/*
 * Runs the per-process startup for an app whose components live in several processes. onCreate
 * finds the current process name by matching its own pid against the running processes and skips
 * all setup in a process whose name ends in ":light". It then initializes the global utilities. If
 * they report an error, it leaves migration to StartActivity or logs the error. Otherwise it
 * applies the chosen UI language, listens for in-app locale broadcasts, and sets up only what this
 * process hosts: the image loader for the library, the bookstore, or a reader context for the
 * viewer. onConfigurationChanged reuses processName, and onTerminate releases the receiver and
 * reader context.
 */
package com.cyvevo.reader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.fentaria.reader.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.ApplicationInitializer;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.BookScannerService;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class ReaderApp extends Application {

    /**
     * Stays null if the lookup fails or finds no match. Language setup and the locale receiver
     * still run in that case, but the whole process-specific block below is skipped.
     */
    private String processName;
    private LocaleChangeReceiver localeChangeReceiver;
    /**
     * Created only in the viewer process and null everywhere else, which is why onTerminate checks
     * it before shutdown.
     */
    private ReaderContext viewerContext;

    @Override
    public void onCreate() {
        super.onCreate();

        int pid = android.os.Process.myPid();

        // Any failure during the lookup is only printed, so startup goes on with processName left
        // null instead of crashing.
        try {
            ActivityManager manager = (ActivityManager)getSystemService( ACTIVITY_SERVICE );
            if ( manager != null ) {
                List< ActivityManager.RunningAppProcessInfo > procInfos = manager.getRunningAppProcesses();
                
                if ( procInfos != null ) {
                    for ( ActivityManager.RunningAppProcessInfo processInfo : procInfos ) {
                        if ( processInfo.pid == pid ) {
                            processName = processInfo.processName; // "com.fentaria.reader" or "com.fentaria.reader:light"
                            break;
                        }
                    }
                }
            }
            
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        
        // Returns before global initialization, so none of the fields below are set in this
        // process; onConfigurationChanged repeats the same check.
        if ( processName != null && processName.endsWith( ":light" ) )
            return; // Light process does not need further init
        
        try {
            // Forces the AsyncTask class to load and run its static initialization on the thread
            // that runs onCreate; a missing class is ignored.
            Class.forName( "android.os.AsyncTask" );
        } catch (ClassNotFoundException e) {
        }

        GlobalUtils.initGlobals( this );
        
        if ( GlobalUtils.getInitializationError() != null ) {
            Throwable init_error = GlobalUtils.getInitializationError();
            if ( init_error instanceof GlobalUtils.InitializationError ) {
                // Reasons 1 and 2 are the ones StartActivity handles as migration. Returning here
                // skips language and receiver setup, so localeChangeReceiver stays null and
                // onTerminate has nothing to unregister.
                switch ( ((GlobalUtils.InitializationError)init_error).reason ) {
                case 1:
                case 2:
                    Log.w( "PB READER APP", "Need migration/initialization" );
                    return; // The first initialization will be done in StartActivity to show modal dialog
                }
            }
            // Any other error is logged and no further setup happens. StartActivity sees the same
            // non-null error and shows its error dialog.
            Log.e( "PB READER APP", GlobalUtils.getInitializationError(), "Error during initialization" );
        } else {
            setupLanguage();
            localeChangeReceiver = new LocaleChangeReceiver();
            IntentFilter localeFilter = new IntentFilter("com.fentaria.reader.intent.action.LOCALE_CHANGED");
            // On Android 13 and later the receiver is registered as not exported, so only
            // broadcasts sent from within this app reach it.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
                registerReceiver(localeChangeReceiver, localeFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(localeChangeReceiver, localeFilter);
            
            if ( processName != null ) {
                // Disable component Abby Lingvo dictionary if it was not clicked
                if ( "com.fentaria.reader".equals( processName ) ) {
                    ComponentName installReceiver = new ComponentName(this, InstallApplicationReceiver.class);
                    // The check below only runs while the receiver component is still enabled.
                    // Once disabled it stays disabled, and the time check is skipped.
                    if ( getPackageManager().getComponentEnabledSetting(installReceiver) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED ) {
                        long cur = System.currentTimeMillis();
                        // For example, with a click saved at 10:00 and now 12:30, the difference
                        // is 9,000,000 ms. That is above the 7,200,000 ms limit, so the receiver
                        // is disabled; at 11:30 it would stay enabled.
                        long saved = GlobalUtils.loadTimeAbbyyLingvoClick();
                        
                        // Disables the receiver once the stored click time is more than two
                        // hours from now, in either direction. Saving Long.MAX_VALUE afterwards
                        // keeps the stored time far from any real clock value.
                        if ( Math.abs( cur - saved ) > 3600 * 2 * 1000 ) {
                            getPackageManager().setComponentEnabledSetting(installReceiver,
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            GlobalUtils.saveTimeAbbyyLingvoClick( Long.MAX_VALUE );
                        }
                    }
                }
                // Each component's process name is resolved so this process can be matched against
                // it. Only the first matching branch runs, so if two components share a process,
                // the library setup wins over the store, and the store over the viewer.
                String viewerProcessName = GlobalUtils.getActivityProcessName( ReaderActivity.class );
                String libraryProcessName = GlobalUtils.getActivityProcessName( LibraryActivity.class );
                String storeProcessName = GlobalUtils.getActivityProcessName( StartPageActivity.class );
                String scannerProcessName = GlobalUtils.getServiceProcessName( BookScannerService.class );
                
                Log.i( "reader_app", "My process name: %s", processName );
                Log.i( "reader_app", "Viewer process name: %s", viewerProcessName );
                Log.i( "reader_app", "Library process name: %s", libraryProcessName );
                Log.i( "reader_app", "Store process name: %s", storeProcessName );
                
                if ( processName.equals( libraryProcessName ) ) {
                    initOpds( getApplicationContext() );
                } else if ( processName.equals( storeProcessName ) ) {
                    // Bookstore initialization happens only when the support_bookstore resource
                    // flag is true.
                    if ( getResources().getBoolean( R.bool.support_bookstore ) )
                        ApplicationInitializer.initApplication( getApplicationContext() );
                } else if ( processName.equals( viewerProcessName ) ) {
                    // Create reader context (and set default settings)
                    viewerContext = new ReaderContext();
                }
                
                // The book scanner is not force-started from its own process. Any other process
                // starts it once, on the first launch where the flag below is unset.
                if ( !processName.equals(scannerProcessName) ) {
                    SharedPreferences prefs = GlobalUtils.getSharedPreference();

                    // The flag defaults to false, so a fresh install launches the scanner. commit
                    // writes it synchronously before onCreate continues.
                    if ( !prefs.getBoolean( "pref.scanner.launch.first", false ) ) {
                        GlobalUtils.launchBookscannerServiceForce( ReaderApp.this );
                        prefs.edit().putBoolean( "pref.scanner.launch.first", true ).commit();
                    }
                }
            }
        }
    }
    
    /**
     * Inner class, so it reads and updates the application's own base context resources. Settings
     * are reloaded before the language property is read. Unlike setupLanguage, this has no "be" to
     * "ru" fallback and no exception handling.
     */
    class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            GlobalUtils.loadAppSettings();
            // Getting configuration
            Configuration conf = getBaseContext().getResources().getConfiguration();
            String curr_lang = conf.locale.getLanguage(); 
            // storing system language in properties
            GlobalUtils.setAppPropertyValue("app.gui.sys_lang", curr_lang);
            // getting language
            String lang = GlobalUtils.getAppPropertyValue( "app.gui.language" );
            // An empty stored language means "follow the system"; the locale is only replaced when
            // the stored language differs from the current one.
            if ( lang.length() != 0 && !curr_lang.equals(lang) ) {
                // changing language
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                conf.locale = locale;
                getBaseContext().getResources().updateConfiguration(conf, null);
            }
        }
    }

    /**
     * Each field is released only if this process created it; both stay null in the light process
     * and after an early return from onCreate.
     */
    @Override
    public void onTerminate() {
        if ( localeChangeReceiver != null )
            unregisterReceiver( localeChangeReceiver );
        if ( viewerContext != null )
            viewerContext.shutdown();
        super.onTerminate();
    }
    
    /**
     * Records the system language, then overrides the locale with the stored language when one is
     * set. For example: a system in "be" with nothing stored switches to "ru"; "en" with "de"
     * stored switches to German; "en" with "en" stored changes nothing. Errors are logged rather
     * than thrown, since this runs from onCreate and onConfigurationChanged.
     */
    private void setupLanguage() {
        // Setting active language
        try {
            // Getting configuration
            Configuration conf = getBaseContext().getResources().getConfiguration();
            String curr_lang = conf.locale.getLanguage(); 
            // storing system language in properties
            GlobalUtils.setAppPropertyValue("app.gui.sys_lang", curr_lang);
            // getting language
            String lang = GlobalUtils.getAppPropertyValue( "app.gui.language" );
            if ( lang.length() == 0 && "be".equals(curr_lang) )
                lang = "ru";
            if ( lang.length() != 0 && !curr_lang.equals(lang) ) {
                // changing language
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                conf.locale = locale;
                getBaseContext().getResources().updateConfiguration(conf, null);
            }
        } catch ( Throwable e ) {
            Log.e( "reader_app", e, "Error setting language" );
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
        // Relies on processName set in onCreate; if it was left null, the rest still runs.
        if ( processName != null && processName.endsWith( ":light" ) )
            return; // Light process does not need further init
        setupLanguage();
        // Here the process name comes from GlobalUtils, not from the field set in onCreate.
        String procname = GlobalUtils.getMyProcessName();
        String library_process = GlobalUtils.getActivityProcessName(LibraryActivity.class);
        // Let the bookstore category tree react to the new configuration
        if ( procname != null && procname.equals( library_process ) ) {
            if ( getResources().getBoolean( R.bool.support_bookstore ) ) {
                ModelsFactory.getCategoryTreeModel().onConfigurationChanged( newConfig );
            }
        }
    }
    
    /**
     * Configures the global ImageLoader singleton for the library process. It must run before any
     * image is loaded through ImageLoader there.
     */
    private void initOpds(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context);
        
        // Display options ask for memory caching only; the disc cache below is configured but not
        // requested by these defaults.
        boolean STORE_IMAGE_TO_DATA_FOLDER = false;
        
        // Reset display options for the OPDS
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.opds_ic_book)
            .showImageForEmptyUri(R.drawable.opds_ic_book)
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisc(STORE_IMAGE_TO_DATA_FOLDER)
            .decodingOptions(new BitmapFactory.Options())
            .build ();

        // Equals 10. It is captured by the downloader below to test for the "data:image" prefix.
        int DATA_IMAGE_LENGTH = "data:image".length();
        
        // Decoded images are capped at 480x800, and disc copies are JPEG at quality 75. Connect
        // and read timeouts are 5 s and 30 s. Loader threads run at priority 3. The memory cache
        // gets an eighth of the maximum heap, e.g. 33,554,432 bytes for a 256 MB heap.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder ( context )
            .memoryCacheExtraOptions (480, 800)
            .discCacheExtraOptions (480, 800, Bitmap.CompressFormat.JPEG, 75, null)
            .threadPoolSize (5)
            .threadPriority (Thread.NORM_PRIORITY - 2)
            .denyCacheImageMultipleSizesInMemory ()
            .memoryCache (new UsingFreqLimitedMemoryCache ((int)Runtime.getRuntime().maxMemory() / 8 ))
            .discCache (new UnlimitedDiscCache(cacheDir))
            .discCacheFileNameGenerator( new HashCodeFileNameGenerator () )
            .imageDownloader ( new BaseImageDownloader(context, 5 * 1000, 30 * 1000) {
                @Override
                protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                    // Inline "data:image...;base64,<data>" URIs are decoded directly
                    if ( imageUri != null && imageUri.length() > DATA_IMAGE_LENGTH && imageUri.substring(0, DATA_IMAGE_LENGTH).equalsIgnoreCase("data:image") ) {
                        int cma = imageUri.indexOf( ',' );
                        if ( cma > 0 ) {
                            String b64data = imageUri.substring( cma + 1 );
                            return new ByteArrayInputStream( Base64.decode( b64data, 0 ) );
                        }
                    }
                    return super.getStreamFromOtherSource( imageUri, extra );
                }
            })
            .defaultDisplayImageOptions( displayImageOptions )
            .build();

        ImageLoader.getInstance().init(config);
    }


}
