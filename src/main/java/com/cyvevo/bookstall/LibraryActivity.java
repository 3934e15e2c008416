/*
 * Hosts the library screen. onCreate picks full or shortcut-creation mode from the launch intent,
 * builds a UiHandler and, through FabricBuilder, the view fabric, then starts two background
 * looper threads whose handlers get that UiHandler. Lifecycle, back and configuration events are
 * passed on to the UiHandler and the fabric. Dialog results handle file deletion (id 600) and a
 * data-service reconnect prompt (id 700). The reconnect prompt is raised from onActivityResult
 * when the request code equals RESULT_CODE_DB_NO_CONNECTION.
 */
package com.cyvevo.bookstall;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.fabric.FabricBuilder;
import com.cyvevo.bookstall.fabric.LibraryAbstractFabric;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.SaConfig;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.io.File;
import java.util.ArrayList;

public class LibraryActivity extends BaseSlidingActivity implements OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener, BaseDialogFragment.OnBaseDialogCallback {

    /**
     * Compared with the request code, not the result code, in onActivityResult.
     */
    public static int RESULT_CODE_DB_NO_CONNECTION = 10000;

    private LibraryAbstractFabric mFabric;

    private Preferences mPreferences;

    private UiHandler mUiHandler;
    
    /**
     * Stops a second reconnect dialog from stacking on the first; it is set when dialog 700 is
     * shown and cleared when that dialog returns any action.
     */
    private boolean mDbProblemConnectionDialogShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setSlidingMenuItem(SlidingMenuItem.LIBRARY);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        Intent startAppIntent = null;
        // Optional intent passed on to UiHandler; it stays null when the extra is absent.
        if (intent.hasExtra("reader_start_intent")) {
            startAppIntent = intent.getParcelableExtra("reader_start_intent");
        }
        
        mPreferences = new Preferences(getBaseContext());

        // Full library unless the activity was launched to pick a shortcut
        // (ACTION_CREATE_SHORTCUT); in that mode onPause cancels if no result was set.
        LibraryState libState = LibraryState.FULL_STATE;
        if (intent != null && Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            libState = LibraryState.CREATE_SHORTCUT;
        }
        mUiHandler = new UiHandler(this, getSupportFragmentManager(), libState, startAppIntent);
        final FabricBuilder fabricBuilder = new FabricBuilder(this, mPreferences, mUiHandler);
        this.mFabric = fabricBuilder.getLibraryViewAbstractFabric();
        if (!mFabric.getConfig().supportActionBar())
            getSupportActionBar().hide();
        
        mUiHandler.setTypeDisplay(fabricBuilder.getTypeDisplay());

        startNeededThreads();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mFabric.onNewIntent(getSupportFragmentManager(), intent);
    }
    
    @Override
    public void onBackPressed() {
        if (!mFabric.onBackPressed())
            super.onBackPressed();
    }
    
    /**
     * Each HandlerThread is started before getLooper(), which returns null for a thread that is
     * not alive. The handler objects are not stored here; the activity later reaches them through
     * UiHandler getters.
     */
    private void startNeededThreads(){
        
        HandlerThread thumbnailThread = new HandlerThread("thumbnail_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        SaConfig conf = new SaConfig(getApplicationContext());
        // The cover thumbnail size comes from the image width and height in SaConfig.
        CoverSizes coverSizes = new CoverSizes(conf.imageWidth, conf.imageHeight);
        thumbnailThread.start();
        new ThumbnailHandler(thumbnailThread.getLooper(), mUiHandler, coverSizes);
        
        HandlerThread requestBooksThread = new HandlerThread("request_books_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        requestBooksThread.start();
        new RequestBooksHandler(requestBooksThread.getLooper(), mUiHandler);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mUiHandler.onPause();
        mFabric.onPause();
        
        // In shortcut mode, leaving the screen without a result sends RESULT_CANCELED to the
        // launcher and closes the activity.
        if (mUiHandler.getLibraryState() == LibraryState.CREATE_SHORTCUT && !mUiHandler.isSetResultForActivityBeforeFinish()){
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiHandler.onResume();
        mFabric.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mUiHandler.onStart();
        SyncManager.checkSyncState(this);
        GlobalUtils.recordStartActivity("bookshelf", null);
        
        try {
            // Deletes only the top-level entries of the profile's sample directory; File.delete
            // fails on non-empty subdirectories, and any exception is only logged.
            final File sample_dir = new File(GlobalUtils.getProfileDir(), "sample");
            if (sample_dir.exists() && sample_dir.isDirectory()) {
                final File[] files = sample_dir.listFiles();
                if (files != null)
                    for (File file : files) {
                        file.delete();
                    }
            }
        } catch (Exception e) {
            Log.w("BookStall", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mUiHandler.onStop();
    }

    @Override
    protected void onDestroy() {
        // The fabric reference is dropped before the UiHandler is destroyed.
        this.mFabric = null;
        mUiHandler.destroy();
        super.onDestroy();
    }

    /**
     * The body is empty and super is not called, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    public UiHandler getUiHandler() {
        return mUiHandler;
    }

    @Override
    public void onOpenBook(String bookPath, boolean openWith, BookT book) {
        mUiHandler.onOpenBook(bookPath, openWith, book);
    }

    @Override
    public void onDialogResult(int dlgId, int action, Bundle resultData) {
        switch (dlgId) {
        // File-deletion confirmation, with the paths in the dialog's input bundle. Each successful
        // delete is reported to the SingleBookUpdater and counted. Every supported content context
        // is then queued for reinit and fabric action 4 runs. The toast shows deleted against
        // requested, e.g. 2 of 3 when one delete fails.
        case 600: {
            if (action == android.R.string.ok) {
                final Bundle inputData = (Bundle) resultData.getParcelable("inputData");
                final ArrayList<String> fileListToDelete = inputData.getStringArrayList("filelist_to_delete");
                int deletedFileCount = 0;
                final SingleBookUpdater bookUpdater = mUiHandler.getSingleBookUpdater();
                
                if (fileListToDelete != null) {
                    for (String path : fileListToDelete) {
                        final File fileToDelete = new File(path);
                        if (fileToDelete.delete()){
                            bookUpdater.fileWasDeleted(path);
                            deletedFileCount++;
                        }
                    }

                    for (ContentContext cc : mFabric.getContentContextSupport()) {
                        mUiHandler.addWaitingReinitContentContext(cc);
                    }
                    mFabric.onHandleAction(4, null);
                    
                    final String msg = getString(R.string.deleted_files, deletedFileCount, fileListToDelete.size());
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }                
            }
        }
            break;
        // Data-service error dialog: retry rebinds whichever background handlers exist, and any
        // other button closes the activity. The flag is reset first so a later failure can show
        // the dialog again.
        case 700:{
            mDbProblemConnectionDialogShow = false;
            if (action == R.string.binder_retry) {                
                final RequestBooksHandler rh = getUiHandler().getRequestBooksHandler();
                if (rh != null)
                    rh.rebindWithDataService();
                final ThumbnailHandler th = getUiHandler().getThumbnailHandler();
                if (th != null)
                    th.rebindWithDataService();
            } else {
                this.finish();
            }
        }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a lost data-service connection, both background handlers drop their links. The
        // reconnect dialog (id 700, not cancelable) is shown unless one is already up.
        if (RESULT_CODE_DB_NO_CONNECTION == requestCode){
            Log.e("BookStall", "!!! no db connection");
            
            final ThumbnailHandler th = getUiHandler().getThumbnailHandler();
            if (th != null)
                th.unlinkAll();
            
            final RequestBooksHandler rh = getUiHandler().getRequestBooksHandler();
            if (rh != null)
                rh.unlinkDataService();
            
            if(!mDbProblemConnectionDialogShow){                
                final ToastDialog dlg = ToastDialog.newInstance(700, getString(R.string.binder_err_title_dlg),
                        getString(R.string.binder_err_title_dlg), R.string.binder_retry,
                        R.string.binder_error_button, 0L);
                dlg.setCancelable(false);
                dlg.show(getSupportFragmentManager(), "showDbNoConnDialog");
                mDbProblemConnectionDialogShow = true;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mFabric.onConfigurationChanged(newConfig);
    }
}
