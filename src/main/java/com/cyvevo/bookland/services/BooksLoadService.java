/*
 * Each download request travels as intent extras: loadBookFile packs the book, the file and the DL
 * name, and onStartCommand unpacks them and passes them to the loader model. onCreate registers
 * this service as a listener on the model from ModelsFactory before any command arrives. Model
 * callbacks then decide when to stop, and onDestroy cancels unfinished loads and unregisters, in
 * that order.
 */
package com.cyvevo.bookland.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.OSTLogger;

/**
 * Loads book files through the books loader model and stops itself when all loadings are done
 */
public class BooksLoadService extends Service implements BooksLoaderModel.LoadsListener {

    private static final String LOG_TAG = BooksLoadService.class.getSimpleName();

    private static final String FILE_KEY = "BooksLoadService.fileKey";
    private static final String ITEM_KEY = "BooksLoadService.itemKey";
    private static final String DL_KEY = "BooksLoadService.downloadKey";

    public static enum DL {
        DL_DOWNLOAD, DL_SAMPLE, DL_PURCHACE, DL_RENT
    }

    BooksLoaderModel loaderModel;

    public static void loadBookFile(Context ctx, ItemShort book, FileModel file, DL dl) {
        Intent intent = new Intent(ctx, BooksLoadService.class);
        intent.putExtra(BooksLoadService.ITEM_KEY, book);
        intent.putExtra(BooksLoadService.FILE_KEY, file);
        // The DL travels as its constant name and is rebuilt with valueOf on the service side, so
        // dl must not be null here or name() throws.
        intent.putExtra(BooksLoadService.DL_KEY, dl.name());
        ctx.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loaderModel = ModelsFactory.getBooksLoaderModel();
        loaderModel.addLoadsListener(this);
        OSTLogger.d(LOG_TAG, "service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ItemShort book = intent.getParcelableExtra(ITEM_KEY);
        FileModel fileMetaData = intent.getParcelableExtra(FILE_KEY);
        // valueOf throws if the extra is missing or matches no constant, so starts are expected to
        // come through loadBookFile.
        DL dl = DL.valueOf(intent.getStringExtra(DL_KEY));
        // A command lacking either parcel queues nothing but is still logged and acknowledged.
        if ((book != null) && (fileMetaData != null)) {
            loaderModel.downloadBook(this, book, fileMetaData, dl);
        }
        OSTLogger.d(LOG_TAG, "command received for:\n" + book + "\nfile:\n" + fileMetaData);
        // If the process is killed, the system does not recreate the service, so pending downloads
        // are not restarted from here.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only driven through startService.
        return null;
    }

    @Override
    public void onItemQueued(String guid, FileModel blModel) {

    }

    @Override
    public void onStartLoading(String guid, FileModel blModel) {

    }

    @Override
    public void onLoadFinished(LoadResult result, String guid, FileModel blModel) {
        // Several queued files share this service instance, so one finished file stops it only
        // when the model reports nothing left.
        if (loaderModel.isFinished()) {
            OSTLogger.d(LOG_TAG, "all item files loaded, stopping service");
            this.stopSelf();
        }
    }

    @Override
    public void onLoadsCancelled() {
        OSTLogger.d(LOG_TAG, "loading cancelled, stopping service");
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        // Loads still running are cancelled before the listener is removed.
        if (!loaderModel.isFinished()) loaderModel.cancelLoadings();
        loaderModel.removeLoadsListener(this);
        OSTLogger.d(LOG_TAG, "service destroyed");
        super.onDestroy();
    }
}
