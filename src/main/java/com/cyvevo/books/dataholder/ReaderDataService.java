package com.cyvevo.books.dataholder;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.sync.Sync;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/* Сервис держит соединения JniDbServer для процессов приложения и раздаёт им интерфейсы BooksRequest,
 * ThumbnailStorage, DbSocketServer, IDataHolderService и IScanInfoClient. Также управляет сервисом сканирования BookScannerService.
 */
public class ReaderDataService extends Service {
        private static final String TAG = "ReaderDataService";
        /**
         * Bind actions checked in onBind; each one selects one of the five stub binders, and any
         * other action makes onBind throw.
         */
        public static final String ACTION_BIND_UNIX_SOCKET_SERVER = "com.fentaria.reader.books.dataholder.action.BIND_UNIX_SOCKET_SERVER";
        public static final String ACTION_BIND_BOOK_REQUEST = "com.fentaria.reader.books.dataholder.action.BIND_BOOK_REQUEST";
        public static final String ACTION_BIND_THUMBNAIL_STORAGE = "com.fentaria.reader.books.dataholder.action.BIND_THUMBNAIL_STORAGE";
        public static final String ACTION_BIND_DATA_HOLDER = "com.fentaria.reader.books.dataholder.action.BIND_DATA_HOLDER";
        public static final String ACTION_BIND_SCANNER_CLIENT_CALLBACK = "com.fentaria.reader.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK";
        /**
         * Start action handled by handleAppwIntent; createBookInfoAppwIntent builds it with every
         * extra that method reads.
         */
        public static final String ACTION_GET_BOOKINFO_APPW = "com.fentaria.reader.books.dataholder.action.GET_BOOKINFO_APPW";
        /**
         * Broadcast handled by mRemoveClientReceiver; the EXTRAS_PROCESS_NAME extra names the
         * socket client to drop from mDataSocket.
         */
        public static final String ACTION_REMOVE_SOCKET_CLIENT = "com.fentaria.reader.books.dataholder.action.REMOVE_SOCKET_CLIENT";
        
        /**
         * Files waiting for a single-file scan, keyed by path with the tag bundles to write after
         * the scan. Insertion order lets checkSingleFilesScan take the oldest first; putting a
         * path that is already queued replaces its bundle but keeps its place in the queue.
         */
        private final Map<String, Bundle> mSingleFilesWaitScan = Collections.synchronizedMap(new LinkedHashMap<String, Bundle>());
        /**
         * Extra of the ACTION_IMPORT_DB broadcast that importBooks sends after a successful
         * import; it holds the ids returned by getUpdateBooksIds.
         */
        public static final String EXTRA_BOOK_IDS = "com.fentaria.reader.intent.extra.BOOKS_IDS";
        public static final String ACTION_IMPORT_DB = "com.fentaria.reader.intent.action.IMPORT_DB";
        /**
         * Имя процесса клиента сокета, которого надо удалить.
         */
        public static final String EXTRAS_PROCESS_NAME = "proc_name";
        /**
         * Delay for deferred scan starts and for the thumbnail-cache release after the last
         * unbind: 5 × 1000 ms = 5000 ms.
         */
        private static final long DELAY_MS = 5 * DateUtils.SECOND_IN_MILLIS;
        private static final String TAG1 = "CyvevoBookScannerService";
        private static final boolean DBG_PATH_FUNC = false;
        /**
         * Handler message codes; resendMessageDelayed replaces a pending message of the same code,
         * so each kind has at most one pending message posted through it.
         */
        private static final int MSG_SCAN_DELAY = 4001;
        private static final int MSG_RELEASE_THUMB_CACHE = 4002;

        /**
         * Scanner state is static, so every instance in the process shares it and it outlives one
         * service instance; NO_INIT means no scanner binding is in place and the next scan request
         * binds.
         */
        private static ScannerState sScannerState = ScannerState.NO_INIT;
        /**
         * True while a scan start is deferred by DELAY_MS; while it is set a plain SCANNER_SCAN is
         * deferred too, and onServiceConnected uses it to pick the delay of the scan it posts.
         */
        private static boolean sSendedWaitScannerCmd;

        private static void setScannerState(ScannerState ss) {
                sScannerState = ss;
        }

        /**
         * Progress counters written by the scanner callbacks and read back through
         * IScanInfoClient; fsScannerStart resets mTotalFiles, mScannedDirs, mScannedFilesCount and
         * mFoundFiles, while mTotalDirs is only set by onStartedScan and mErrCode only by
         * onScanError.
         */
        private int mErrCode;
        private int mFoundFiles;
        private int mTotalFiles;
        private int mTotalDirs;
        private int mScannedDirs;
        private int mScannedFilesCount;
        /**
         * One database session per client process, keyed by the process name resolved from the
         * calling PID; openDbNative adds entries, closeDbNative removes them, and onDestroy closes
         * and clears all of them.
         */
        private final Map<String, JniDbServer> mBookServers = Collections.synchronizedMap(new HashMap<String, JniDbServer>());;
        /**
         * Cover cache shared by every ThumbnailStorage caller; all reads and writes lock on this
         * object, and checkInit initialises it on first use.
         */
        private final PbrlObjectsCache thumbCash = new PbrlObjectsCache();
        /**
         * Database socket server started through createSocketServer; its clients are registered
         * and removed by process name.
         */
        private final JniDbSocketServer mDataSocket = new JniDbSocketServer();

        /**
         * Runs when the scanner's binder dies: it clears the dead proxy, drops any pending delayed
         * scan and binds again, so scanning can resume once the scanner is back.
         */
        private class ScannerServiceDeathRecipient implements IBinder.DeathRecipient {
                @Override
                public void binderDied() {
                        // The recipient object doubles as the lock for
                        // mScannerServiceCommandRemote; the connection callbacks, the handler and
                        // the scan methods read or call the proxy only inside it.
                        synchronized (mScannerServiceDeathRecipient) {
                                if (mScannerServiceCommandRemote != null) {
                                        mScannerServiceCommandRemote.asBinder().unlinkToDeath(mScannerServiceDeathRecipient, 0);
                                }
                                mScannerServiceCommandRemote = null;
                        }
                        // INITIALIZED_BINDER rather than NO_INIT makes onStartCommand treat the
                        // binding as already in progress, so it does not call bindToScanner a
                        // second time while this rebind is pending.
                        setScannerState(ScannerState.INITIALIZED_BINDER);
                        // The pending scan is dropped because onServiceConnected posts a new one
                        // once the rebind completes.
                        mHandler.removeMessages(MSG_SCAN_DELAY);
                        bindToScanner();
                }
        }

        private final ScannerServiceDeathRecipient mScannerServiceDeathRecipient;
        private final ServiceConnection mScannerServiceConnection;
        /**
         * Proxy to BookScannerService; null while unbound and after the scanner died. Every access
         * is guarded by mScannerServiceDeathRecipient.
         */
        private ScannerServiceCommand mScannerServiceCommandRemote;
        /**
         * Set when a scan is requested while the scanner is working; onScanFinished and
         * onFileWasScanned then post a fresh MSG_SCAN_DELAY instead of finishing, and clear it.
         */
        private static boolean sRescanAfterFinish;

        /**
         * Starts an asynchronous bind with BIND_AUTO_CREATE; the proxy only appears later in
         * onServiceConnected. The connection is null when the constructor returned early, and then
         * nothing happens.
         */
        private void bindToScanner() {
                if (mScannerServiceConnection != null) {
                        setScannerState(ScannerState.INITIALIZED_BINDER);
                        Intent bindIntent = new Intent(this, BookScannerService.class);
                        try {
                                // An IllegalStateException from bindService is swallowed, and the
                                // state stays INITIALIZED_BINDER with no connection callback to
                                // follow.
                                bindService(bindIntent, mScannerServiceConnection, Context.BIND_AUTO_CREATE);
                        } catch (IllegalStateException e) {
                        }
                }
        }

        /**
         * Clears the proxy under its lock before unbinding, so the handler and the callbacks stop
         * calling the scanner first, then sets NO_INIT so the next scan request binds again.
         */
        private void unbindScanner() {
                if (mScannerServiceConnection != null) {
                        synchronized (mScannerServiceDeathRecipient) {
                                if (mScannerServiceCommandRemote != null) {
                                        mScannerServiceCommandRemote.asBinder().unlinkToDeath(mScannerServiceDeathRecipient, 0);
                                }
                                mScannerServiceCommandRemote = null;
                        }
                        try {
                                // unbindService throws IllegalArgumentException for a connection
                                // that is not bound, for example after a failed bindService; the
                                // exception is only logged.
                                unbindService(mScannerServiceConnection);
                        } catch (Exception e) {
                                Log.e(TAG1, "unbindScanner--\n" + e);
                        }
                        setScannerState(ScannerState.NO_INIT);
                }
        }

        private final BroadcastReceiver mRemoveClientReceiver;

        /**
         * When global initialisation failed, or the instance is created outside the data-holder
         * process, the receiver, death recipient and connection stay null; bindToScanner,
         * unbindScanner and onDestroy check these fields for null before using them.
         */
        public ReaderDataService() {
                if (GlobalUtils.getInitializationError() != null) {
                        Log.e(TAG, "initialization error, ignoring service creation");
                        mRemoveClientReceiver = null;
                        mScannerServiceDeathRecipient = null;
                        mScannerServiceConnection = null;
                        return;
                }
                // Only the process whose name equals the data-holder process name builds the
                // scanner and receiver objects below.
                if (!"com.fentaria.reader".equals(GlobalUtils.getMyProcessName())) {
                        Log.e(TAG, "instantiating not in dataholder process!!! process: " + GlobalUtils.getMyProcessName());
                        mRemoveClientReceiver = null;
                        mScannerServiceDeathRecipient = null;
                        mScannerServiceConnection = null;
                        return;
                }
                // Lets another app process drop its socket client with a broadcast, matched on
                // both the action and the presence of the process-name extra.
                mRemoveClientReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                                final String action = intent.getAction();
                                if (ACTION_REMOVE_SOCKET_CLIENT.equals(action) && intent.hasExtra(EXTRAS_PROCESS_NAME)) {
                                        mDataSocket.removeClient(intent.getStringExtra(EXTRAS_PROCESS_NAME));
                                }
                        }
                };
                mScannerServiceDeathRecipient = new ScannerServiceDeathRecipient();

                mScannerServiceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                                setScannerState(ScannerState.NO_INIT);
                                synchronized (mScannerServiceDeathRecipient) {
                                        if (mScannerServiceCommandRemote != null) {
                                                mScannerServiceCommandRemote.asBinder().unlinkToDeath(mScannerServiceDeathRecipient, 0);
                                        }
                                        mScannerServiceCommandRemote = null;
                                }
                        }

                        @Override
                        public void onServiceConnected(ComponentName name, IBinder service) {
                                synchronized (mScannerServiceDeathRecipient) {
                                        try {
                                                // A RemoteException here means the scanner binder is
                                                // already dead; it is ignored and the proxy is still
                                                // stored.
                                                service.linkToDeath(mScannerServiceDeathRecipient, 0);
                                        } catch (RemoteException e) {
                                        }
                                        mScannerServiceCommandRemote = ScannerServiceCommand.Stub.asInterface(service);
                                        try {
                                                // The scanner gets the socket-server binder and the
                                                // callback binder right after connecting, so its
                                                // progress calls land in mIpcScannerCallbackBinder.
                                                mScannerServiceCommandRemote.setDbSocketServer(mDbSocketServerBinder);
                                                mScannerServiceCommandRemote.setIpcScannerCallback(mIpcScannerCallbackBinder);
                                        } catch (RemoteException e) {
                                                e.printStackTrace();
                                        }
                                }
                                // With an empty file queue, or with a path still recorded under
                                // scan.filePath, a full scan is posted, after DELAY_MS if a
                                // deferred command was pending and at once otherwise; only a
                                // non-empty queue with no recorded path sends the next queued file
                                // instead. Example: SCANNER_SCAN_FILE arrives while unbound, the
                                // file is queued and a bind starts, and on connect
                                // checkSingleFilesScan sends that file.
                                setScannerState(ScannerState.NO_WORK);
                                if (mSingleFilesWaitScan.isEmpty() || sData.get("scan.filePath") != null) {
                                        mHandler.resendMessageDelayed(MSG_SCAN_DELAY, null, sSendedWaitScannerCmd ? DELAY_MS : 0);
                                        sSendedWaitScannerCmd = false;
                                } else {
                                        checkSingleFilesScan();
                                }
                        }
                };
        }

        /**
         * Registers the remove-client receiver only in the data-holder process; on Android 13 and
         * later it is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not
         * reach it.
         */
        @Override
        public void onCreate() {
                if (GlobalUtils.getInitializationError() != null) {
                        Log.e(TAG, "initialization error, ignoring service creation");
                        return;
                }
                if (!"com.fentaria.reader".equals(GlobalUtils.getMyProcessName())) {
                        Log.e(TAG, "instantiating not in dataholder process!!! process: " + GlobalUtils.getMyProcessName());
                        return;
                }
                IntentFilter filter = new IntentFilter(ACTION_REMOVE_SOCKET_CLIENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(mRemoveClientReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                        registerReceiver(mRemoveClientReceiver, filter);
                }
        }

        /**
         * Handles three kinds of start intent: a single-file scan request, a full-scan trigger
         * from the scan actions, storage events or boot, and the widget book-info request. Each
         * path returns START_NOT_STICKY, so the system does not recreate the service on its own
         * after killing it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (GlobalUtils.getInitializationError() != null) {
                        Log.e(TAG, "initialization error, ignoring onStartCommand");
                        // System.exit ends the whole process when initialisation failed, so the
                        // return after it is not reached.
                        System.exit(-1);
                        return START_NOT_STICKY;
                }

                if (!"com.fentaria.reader".equals(GlobalUtils.getMyProcessName())) {
                        Log.e(TAG, "onStartCommand not in dataholder process!!!\nprocess: " + GlobalUtils.getMyProcessName()
                                        + "\nintent: " + intent.toString());
                        return START_NOT_STICKY;
                }

                // A null intent gives a null action, which matches none of the branches below, so
                // only the log line runs.
                String action = intent == null ? null : intent.getAction();

                if (action == null) {
                        Log.d(TAG1, "onStartCommand action == null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
                // Single-file scan: the path from the intent data is queued with its optional tag
                // and tag-pair bundles, and a pending delayed full scan is cancelled so the file
                // goes first; an intent without data does nothing.
                if ("com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE".equals(action)) {
                        Uri uri = intent.getData();
                        if (uri != null) {
                                String filePath = uri.getPath();
                        
                                mHandler.removeMessages(MSG_SCAN_DELAY);
                                Bundle bTagsParam = new Bundle();
                                Bundle tags_pair = intent.getBundleExtra("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS");
                                if (tags_pair != null) {
                                        bTagsParam.putBundle("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS", tags_pair);
                                }
                                Bundle tags = intent.getBundleExtra("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAGS");
                                if (tags != null) {
                                        bTagsParam.putBundle("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAGS", tags);
                                }
                                // A path that is already queued keeps its position but takes the
                                // new tag bundle.
                                mSingleFilesWaitScan.put(filePath, bTagsParam);

                                // Without a binding this only binds, and onServiceConnected then
                                // drains the queue; in any other state the queue is tried at once,
                                // which sends nothing while the proxy is null or the scanner is
                                // working.
                                if (sScannerState == ScannerState.NO_INIT) {
                                        bindToScanner();
                                } else {
                                        checkSingleFilesScan();
                                }
                        }
                } else if ("com.fentaria.reader.bookscanner.action.SCANNER_SCAN".equals(action) ||
                                Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
                                Intent.ACTION_MEDIA_EJECT.equals(action) ||
                                Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                            Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                                Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action) || "com.fentaria.reader.bookscanner.action.SCANNER_RESCAN_FORCE".equals(action)) {
                        /*
                         * Сканирование откладывается на DELAY_MS для всех команд, кроме SCANNER_SCAN без уже отложенного запроса.
                         */
                        boolean scanWillHaps = !"com.fentaria.reader.bookscanner.action.SCANNER_SCAN".equals(action) ||
                                        sSendedWaitScannerCmd;

                        // Dropping the recorded path makes the next startScan get null.
                        sData.remove("scan.filePath");
                        mHandler.removeMessages(MSG_SCAN_DELAY);
                        // While unbound only a bind starts; onServiceConnected later posts the
                        // scan using the current sSendedWaitScannerCmd, which this branch leaves
                        // unchanged.
                        if (sScannerState == ScannerState.NO_INIT) {
                                bindToScanner();
                        } else {
                                synchronized (mScannerServiceDeathRecipient) {
                                        if (mScannerServiceCommandRemote != null) {
                                                // A forced rescan only calls killForce and posts
                                                // nothing; if the scanner binder then dies, the
                                                // death recipient rebinds and onServiceConnected
                                                // posts the scan.
                                                if ("com.fentaria.reader.bookscanner.action.SCANNER_RESCAN_FORCE".equals(action)) {
                                                        try {
                                                                mScannerServiceCommandRemote.killForce();
                                                        } catch (RemoteException e) {
                                                        }
                                                } else {
                                                        try {
                                                                // Example: a first SCANNER_SCAN with nothing
                                                                // deferred gives scanWillHaps false and a scan at
                                                                // once; a media-mounted event gives true, so the
                                                                // scan waits 5000 ms, and a SCANNER_SCAN inside that
                                                                // window also waits and restarts the 5000 ms. When
                                                                // the proxy is still null because a bind is pending,
                                                                // nothing is posted here and onServiceConnected
                                                                // posts the scan.
                                                                sSendedWaitScannerCmd = scanWillHaps;
                                                                mHandler.resendMessageDelayed(MSG_SCAN_DELAY, null, scanWillHaps ? DELAY_MS : 0);
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        }
                                }
                        }
                } else if(ACTION_GET_BOOKINFO_APPW.equals(action)){
                    // The widget request runs on the thread that delivers onStartCommand, the main
                    // thread, with its own database session.
                    handleAppwIntent(intent);
                }
                return START_NOT_STICKY;
        }

       /**
        * Drains one queued file per call, oldest first, because the LinkedHashMap keeps insertion
        * order. It returns true whenever the queue was non-empty and the scanner was not working,
        * even if no scanner was connected. A file that no longer exists is skipped and the next
        * queued file is tried. Callers use true to mean
        * "keep the scanner bound". Lock order is this, then mScannerServiceDeathRecipient.
        */
       private synchronized boolean checkSingleFilesScan() {
                // Java monitors are reentrant, so the recursive call below takes this and the
                // recipient lock again without blocking.
                if (!mSingleFilesWaitScan.isEmpty() && !ScannerState.isWork(sScannerState)) {
                        synchronized (mScannerServiceDeathRecipient) {
                                if (mScannerServiceCommandRemote != null) {
                                        Map.Entry<String, Bundle> entry;
                                        synchronized (mSingleFilesWaitScan) {
                                                Iterator<Map.Entry<String, Bundle>> entryIt = mSingleFilesWaitScan.entrySet().iterator();
                                                // The synchronized map's own lock is held while
                                                // iterating, as iteration over a synchronized map
                                                // requires; the queue was checked non-empty just
                                                // above.
                                                entry = entryIt.next();
                                        }
                                        String filePath = entry.getKey();
                                        // The entry leaves the queue before the existence check,
                                        // so a path that no longer exists is dropped without a
                                        // scan and the next queued entry is tried.
                                        mSingleFilesWaitScan.remove(filePath);
                                        if (new File(filePath).exists()) {
                                                // WORK_FILE_SCAN is set before the remote call, so a
                                                // call arriving meanwhile sends nothing;
                                                // onFileWasScanned sets NO_WORK again.
                                                setScannerState(ScannerState.WORK_FILE_SCAN);
                                                try {
                                                        Bundle wTagsParam = entry.getValue();
                                                        mScannerServiceCommandRemote.scanFile(filePath, wTagsParam);
                                                } catch (RemoteException e) {
                                                }
                                        } else {
                                                // Example: queue [a missing, b present] removes a,
                                                // recurses, sends b and returns true; a queue
                                                // holding only a missing file empties and returns
                                                // false. The depth grows with the number of
                                                // consecutive missing files.
                                                return checkSingleFilesScan();
                                        }
                                }
                        }
                        return true;
                }
                return false;
        }

        /**
         * Result codes in err.err: 0 closed, 1 busy, 2 this process had no open server. The entry
         * is removed from the map before closeDb runs and is put back when the server is busy.
         */
        private void closeDbNative(Map<String, JniDbServer> mBookServers, RpcErrorState err, String procName) {
                JniDbServer dbOBJ = mBookServers.remove(procName);
                if (dbOBJ == null) {
                        err.err = 2;
                        return;
                }
                try {
                        dbOBJ.closeDb();
                        err.err = 0;
                } catch (DbBusyExeption e) {
                        mBookServers.put(procName, dbOBJ);
                        err.err = 1;
                }
        }

        /**
         * Opens a fresh JniDbServer for the calling process. Codes in err.err: 0 opened, 1 busy, 2
         * openDb returned false, 3 already open. An existing entry that is neither open nor busy
         * is overwritten by the new server when the open succeeds.
         */
        private void openDbNative(Map<String, JniDbServer> mapServers, RpcErrorState err, String procName) {
                JniDbServer server = mapServers.get(procName);
                if (server != null && server.isDbOPen()) {
                        err.err = 3;
                        return;
                } else if (server != null && server.isDbBusy()) {
                        err.err = 1;
                        return;
                }

                JniDbServer dbOBJ = new JniDbServer();
                try {
                        // The server is stored only when openDb reports true, so a failed open
                        // leaves the map as it was.
                        boolean dataHolderWasInit = dbOBJ.openDb(GlobalUtils.getDatabaseFile());
                        if (dataHolderWasInit) {
                                mapServers.put(procName, dbOBJ);
                                err.err = 0;
                        } else {
                                err.err = 2;
                        }
                } catch (DbWasOpenedException e) {
                        err.err = 3;
                } catch (DbBusyExeption e) {
                        err.err = 1;
                }
        }

        /**
         * Calls flash and then release under the cache lock; the handler runs this DELAY_MS after
         * the last thumbnail client unbinds or after ThumbnailStorage.release, and onDestroy runs
         * it directly.
         */
        private void releaseThumbCache() {
                synchronized (thumbCash) {
                        thumbCash.flash();
                        thumbCash.release();
                }
        }

        @Override
        public void onDestroy() {
                // Outside the data-holder process nothing was set up, so this returns without
                // teardown and without calling super.onDestroy.
                if (!"com.fentaria.reader".equals(GlobalUtils.getMyProcessName())) {
                        return;
                }
                // Teardown order: scanner binding, receiver, every per-process database session,
                // cover cache, then the socket server.
                if (sScannerState != ScannerState.NO_INIT) {
                        unbindScanner();
                }
                if (mRemoveClientReceiver != null) {
                        try {
                                // unregisterReceiver throws when the receiver was never
                                // registered, as happens when onCreate returned early; the
                                // exception is ignored.
                                unregisterReceiver(mRemoveClientReceiver);
                        } catch (Exception e) {
                        }
                }
                for (JniDbServer dbSrv : mBookServers.values()) {
                        dbSrv.closeAll();
                }
                mBookServers.clear();

                releaseThumbCache();
                mDataSocket.release();

                super.onDestroy();
        }

        /**
         * The handler takes the looper of the thread that constructs the service, the main thread,
         * so delayed scans and cache releases run there.
         */
        private final ReaderDataServiceHandler mHandler = new ReaderDataServiceHandler(this);

        /**
         * Обработчик отложенного запуска сканирования и освобождения кэша обложек.
         */
        public static class ReaderDataServiceHandler extends Handler {
                /**
                 * A weak reference keeps a queued message from holding a destroyed service; once
                 * it is collected, messages are ignored.
                 */
                WeakReference<ReaderDataService> dsrv;

                ReaderDataServiceHandler(ReaderDataService srv) {
                        dsrv = new WeakReference<ReaderDataService>(srv);
                }

                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {

                                case MSG_SCAN_DELAY:
                                        // The deferred flag is cleared as soon as the delayed scan
                                        // runs, so the next SCANNER_SCAN starts without waiting.
                                        sSendedWaitScannerCmd = false;
                                        try {
                                                ReaderDataService srv = dsrv.get();
                                                if (srv != null) {
                                                        ScannerServiceCommand scsRemote = srv.mScannerServiceCommandRemote;

                                                        synchronized (srv.mScannerServiceDeathRecipient) {
                                                                // Without a binding or proxy this message only
                                                                // binds; the scan then depends on onServiceConnected
                                                                // posting a new MSG_SCAN_DELAY.
                                                                if (sScannerState == ScannerState.NO_INIT || scsRemote == null) {
                                                                        srv.bindToScanner();
                                                                } else if (scsRemote.asBinder().isBinderAlive()) {
                                                                        // The recorded path is consumed once: removed from
                                                                        // sData and handed to startScan, or null when none
                                                                        // was recorded.
                                                                        String fileScan = sData.remove("scan.filePath");
                                                                        /* Проверяем, доступен или смонтирован диск, сканируем только в этом случае */
                                                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                                                                // When idle a scan starts; when busy the request is
                                                                                // kept in sRescanAfterFinish, and a full scan is
                                                                                // stopped so that onScanFinished posts the new one,
                                                                                // while a single-file scan runs to its end and
                                                                                // onFileWasScanned posts it.
                                                                                if (!ScannerState.isWork(sScannerState)) {
                                                                                        setScannerState(ScannerState.SENDED_START_SCAN);
                                                                                        scsRemote.startScan(fileScan);
                                                                                } else {
                                                                                        sRescanAfterFinish = true;
                                                                                        if (sScannerState != ScannerState.WORK_FILE_SCAN) {
                                                                                                setScannerState(ScannerState.NO_WORK);
                                                                                                scsRemote.stopScan();
                                                                                        }
                                                                                }
                                                                        } else {
                                                                                // With external storage not mounted the scanner is
                                                                                // told to stop and no new scan is started.
                                                                                scsRemote.stopScan();
                                                                        }
                                                                }
                                                        }
                                                }
                                        } catch (Exception e) {
                                        }
                                        break;
                                // Posted by onUnbind and ThumbnailStorage.release; each new
                                // request within DELAY_MS pushes the release back.
                                case MSG_RELEASE_THUMB_CACHE:
                                        try {
                                                ReaderDataService srv = dsrv.get();
                                                if (srv != null) {
                                                        srv.releaseThumbCache();
                                                }
                                        } catch (Exception e) {
                                        }
                                        break;
                                default:
                                        break;
                        }
                }

                /**
                 * Removes pending messages with this code and object before posting, so repeated
                 * requests collapse into one that fires delay ms after the last call. Example:
                 * requests at t=0 and t=3000 ms give one message at t=8000 ms. A null object
                 * matches every message with this code.
                 */
                public void resendMessageDelayed(int wha, Object ob, long delay) {
                        removeMessages(wha, ob);
                        Message msg = obtainMessage(wha, ob);
                        sendMessageDelayed(msg, delay);
                }
        }

        /**
         * Builds the explicit start intent for handleAppwIntent; the extras ready_intent, sfs,
         * count, component and cs set here are the keys that method reads.
         */
        public static Intent createBookInfoAppwIntent(final Context context, final Intent readyIntent, final SortFilterState sfs, final int count,
            final ComponentName component, final CoverSizes cs) {
            final Intent ret = new Intent(ACTION_GET_BOOKINFO_APPW);
            
            ret.setClass(context, ReaderDataService.class);
            ret.putExtra("ready_intent",readyIntent);
            ret.putExtra("sfs",sfs);
            ret.putExtra("count",count);
            ret.putExtra("component",component);
            ret.putExtra("cs", cs);
            return ret;
        }

        /**
         * Brings one widget component's rows in CoverProvider in line with the first count books
         * for the given sort/filter state, then broadcasts the ready intent and starts cover
         * generation for books that lack a cover. It uses its own JniDbServer, not a client
         * session, and is synchronized, so widget requests run one at a time.
         */
        private synchronized void handleAppwIntent(final Intent intent) {
            final JniDbServer server = new JniDbServer();
            Cursor c = null;
            try {
                // If the database cannot be opened the request is dropped and ready is not
                // broadcast.
                boolean opened = server.openDb(GlobalUtils.getDatabaseFile());
                if(!opened){
                    return;
                }
                final SortFilterState sfs = intent.getParcelableExtra("sfs");
                final int count = intent.getIntExtra("count", -1);
                // A missing sort state or count (default -1) closes the database and ends the
                // request; ready is not broadcast.
                if(sfs == null || count == -1){
                    server.closeDb();
                    return;
                }
                final int bRealCount = server.getCountBooks(sfs, true);
                // Asks for at most count ids from offset 0. Example: 12 matching books and count 4
                // ask for 4 ids; 2 matching books and count 4 ask for 2.
                final long[] ids = server.getBooks(0, Math.min(bRealCount, count), sfs, true);
                final BookT[] books = server.getBooks(ids, null, true);
                if(books == null || books.length == 0){
                    server.closeDb();
                    return;
                }
                // generateThumbs collects books that need a cover; addBooks starts with every
                // fetched book and loses each one found in an existing row, leaving only the books
                // that need a new row.
                Set<BookT> generateThumbs = new HashSet<BookT>();
                Set<BookT> addBooks = new HashSet<BookT>();
                for(BookT b : books){
                    addBooks.add(b);
                }
                final ComponentName component = intent.getParcelableExtra("component");
                final ContentResolver cr = getContentResolver();
                // Rows are filtered by the widget's flattened component name, so each provider
                // component keeps its own set of rows.
                c = cr.query(CoverProvider.DATA_URI, null, "component_name = ?", new String[] {component.flattenToString()}, null);
                if(c != null){
                    int _id_i = c.getColumnIndex("_id");
                    int book_id_i = c.getColumnIndex("book_id");
                    int cover_path_i = c.getColumnIndex("cover_path");
                    int time_opened_i =  c.getColumnIndex("time_opened");
                    if(c.moveToFirst()){
                        do{
                            long b_id = c.getLong(book_id_i);
                            boolean find = false;
                            // проверить, есть ли такая книга среди полученных из бд.
                            bb_for:
                            for(BookT b : books){
                                // A row is matched to a fetched book by id; the labelled break
                                // stops at the first match.
                                if(b.getId() == b_id){
                                    find = true;
                                    // A cover is requested only when the row has a null cover path
                                    // and the book's error count is 0.
                                    if(c.isNull(cover_path_i) && b.getErrorCount() == 0){
                                        // нет обложки - сгенерировать
                                        generateThumbs.add(b);
                                    }
                                    addBooks.remove(b);
                                    long time_opened = c.getLong(time_opened_i);
                                    // time_opened is copied from the database into the row only
                                    // when the two differ, so an unchanged row causes no update.
                                    if(time_opened != b.getTimeOpened()){
                                        ContentValues cv = new ContentValues();
                                        cv.put("time_opened", b.getTimeOpened());
                                        cr.update(CoverProvider.DATA_URI, cv, "component_name = ? AND book_id = ?", new String[]{component.flattenToString(), Long.toString(b_id)});
                                    }
                                    break bb_for;
                                }
                            }
                            // A row whose book is not among the fetched books is deleted by its
                            // _id.
                            if(!find){
                                cr.delete(CoverProvider.DATA_URI, "_id = ?", new String[]{Long.toString(c.getLong(_id_i))});
                            }
                        } while(c.moveToNext());
                    }
                    c.close();
                }
                // The database is closed before the inserts, since the rest uses only the fetched
                // BookT objects and the content resolver.
                server.closeDb();
                // Each fetched book without a row gets a new row holding only its first path;
                // books with error count 0 are also queued for a cover.
                for(BookT b : addBooks){
                    if(b.getErrorCount() == 0){
                        generateThumbs.add(b);
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("book_id", b.getId());
                    String author = b.getAuthor();
                    if(author != null){
                        cv.put("author", author);
                    }
                    String title = b.getTitle();
                    if(title != null){
                        cv.put("title", title);
                    }
                    cv.put("book_filepath", b.getPaths()[0]);
                    cv.put("component_name", component.flattenToString());
                    cv.put("time_opened", b.getTimeOpened());
                    cr.insert(CoverProvider.DATA_URI, cv);
                }
                Intent ready = intent.getParcelableExtra("ready_intent");
                // ready is broadcast before cover generation starts, and the same intent is also
                // handed to the generator intent.
                sendBroadcast(ready);
                if(!generateThumbs.isEmpty()){
                    CoverSizes cs = intent.getParcelableExtra("cs");
                    BookT[] genThumbBooks = new BookT[generateThumbs.size()];
                    generateThumbs.toArray(genThumbBooks);
                    Intent thumbAppwIntent = GeneratorThumbnailService.createGenerationAppwIntent(this, genThumbBooks, cs, component, ready);
                    startService(thumbAppwIntent);
                }
            } catch (Exception e1) {
                android.util.Log.d("@appw", "exception", e1);
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                if (server.isDbOPen()) {
                    server.closeAll();
                }
            }

        }

        /**
         * Callbacks the scanner makes during a scan; they move sScannerState and fill the progress
         * counters that IScanInfoClient reads. Calls from another process arrive on this process's
         * binder threads.
         */
        private final IpcScannerCallback.Stub mIpcScannerCallbackBinder = new IpcScannerCallback.Stub() {

                @Override
                public void fsScannerStart() throws RemoteException {
                        // A full filesystem scan resets the counters and records startTime, which
                        // onScanFinished uses for the timing report.
                        setScannerState(ScannerState.WORK_FS_SCAN);
                        mTotalFiles = 0;
                        mScannedDirs = 0;
                        mScannedFilesCount = 0;
                        mFoundFiles = 0;
                        startTime = System.currentTimeMillis();
                        Intent intent = new Intent("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_START");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                }

                @Override
                public void fsFoundFiles(int numFiles) throws RemoteException {
                        mFoundFiles = numFiles;
                }

                @Override
                public void fsScanEnd() throws RemoteException {
                }

                @Override
                public void onStartedScan(int currentDirs, int currentFiles) throws RemoteException {
                        // Totals reported at the start of the book pass are stored for
                        // getTotalDirs and getTotalFiles.
                        setScannerState(ScannerState.WORK_BOOKS_SCAN);
                        mTotalDirs = currentDirs;
                        mTotalFiles = currentFiles;
                }

                @Override
                public void onStartedScanDir(String path) throws RemoteException {
                        mScannedDirs++;
                }

                @Override
                public void onStartedScanFile(String file) throws RemoteException {
                        // A file reached by the full scan leaves the single-file queue, so it is
                        // not scanned again on its own; its queued tag bundle is dropped with it.
                        if (mSingleFilesWaitScan.containsKey(file)) {
                                mSingleFilesWaitScan.remove(file);
                        }
                        // The current path is recorded under scan.filePath; if the scanner dies
                        // mid-scan, onServiceConnected sees it, posts a full scan and the handler
                        // passes it to startScan.
                        sData.put("scan.filePath", file);
                        mScannedFilesCount++;
                }

                @Override
                public void onFoundNewBooks(int numBooks) throws RemoteException {
                        // Each batch of new books is announced by an in-package broadcast carrying
                        // the batch size in num_book_portion.
                        Intent cyvevo_intent = new Intent("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK");
                        cyvevo_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        cyvevo_intent.putExtra("num_book_portion", numBooks);
                        cyvevo_intent.setPackage(getPackageName());
                        sendBroadcast(cyvevo_intent);
                }

                @Override
                public void onScanFinished() throws RemoteException {

                        // State goes to NO_WORK and the recorded path is cleared whether or not a
                        // rescan follows.
                        setScannerState(ScannerState.NO_WORK);
                        sData.remove("scan.filePath");

                        // Without a pending rescan the scan is complete: preinstalled books are
                        // marked, the completion broadcast goes out, the time is reported, and the
                        // scanner is unbound unless queued files remain. With a pending rescan
                        // only a new MSG_SCAN_DELAY is posted at once, with no completion
                        // broadcast.
                        if (!sRescanAfterFinish) {
                                sendAlarmForNextScan();

                                processPreinstalledBooks();

                                Log.d(TAG1, "onScanFinished()");
                                /* send broadcast scan complete. */
                                Intent broadcast = new Intent("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE");
                                broadcast.setPackage(getPackageName());
                                sendBroadcast(broadcast);
                                // Measured from fsScannerStart; example: start at 1000 ms and
                                // finish at 61000 ms reports 60000 ms.
                                long scan_time = System.currentTimeMillis() - startTime;
                                GA_TrackerCommands.applicationTiming(GA_TrackerName.LibraryScanning, "", scan_time);
                                // A true result means a queued file was found, and the binding
                                // stays for that file scan.
                                if (!checkSingleFilesScan()) {
                                        unbindScanner();
                                }
                        } else {
                                mHandler.resendMessageDelayed( MSG_SCAN_DELAY,null, 0);
                        }
                        // Cleared after both branches, so one deferred request leads to at most
                        // one rescan.
                        sRescanAfterFinish = false;
                }

                // Each preference key is a file name and each Integer value carries two flag bits.
                // Entries whose low two bits equal 1 become paths under the external books
                // directory and go to booksWasPreinstalled; when it returns true, bit 1 is set on
                // each. Example: value 1 gives 1 & 3 = 1 and is sent, then stored as 1 | 2 = 3;
                // value 3 gives 3 & 3 = 3 and is skipped on later scans.
                void processPreinstalledBooks() {
                        SharedPreferences prefs = getApplication().getSharedPreferences("pre_installed_books", Context.MODE_PRIVATE);
                        Map<String, ?> map = prefs.getAll();
                        Vector<String> vector = new Vector<String>();
                        String prefix = GlobalUtils.getExternalBooksDir();
                        
                        for (Iterator<?> iter = map.entrySet().iterator(); iter.hasNext();) {
                                Map.Entry<String, ?> entry = (Map.Entry<String, ?>) iter.next();
                                Object obj = entry.getValue();
                                // Values that are not Integer are skipped.
                                if (obj != null && obj instanceof Integer) {
                                        int val = ((Integer)obj).intValue(); 
                                        if ((val & 3) == 1) {
                                                vector.add(prefix + '/' +entry.getKey());
                                        }
                                }
                        }
                        if (!vector.isEmpty()) {
                                JniDbServer server = new JniDbServer();
                                try {
                                        if (server.openDb(GlobalUtils.getDatabaseFile())) {
                                                if (server.booksWasPreinstalled(vector)) {
                                                        server.closeDb();
                                                        SharedPreferences.Editor ed = prefs.edit();
                                                        for (String str : vector) {
                                                                // The preference key is rebuilt from the text after
                                                                // the last '/', which gives back the key for keys
                                                                // that are plain file names.
                                                                str = str.substring(str.lastIndexOf('/') + 1);
                                                                // The default 1 is used only for a key missing by
                                                                // now; OR with 2 sets bit 1 and keeps the other
                                                                // bits.
                                                                int value = prefs.getInt(str, 1);
                                                                ed.putInt(str, value|2);
                                                        }
                                                        // commit writes to disk synchronously on this binder
                                                        // thread.
                                                        ed.commit();
                                                } else {
                                                        // When booksWasPreinstalled returns false the flags
                                                        // stay unchanged and the same files are sent again
                                                        // after the next full scan.
                                                        server.closeDb();
                                                }
                                        }
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                }

                // Finishes one single-file scan: for a non-zero book id and non-empty results, the
                // requested tags and tag pairs are written through this service's own BooksRequest
                // binder; then the completion broadcast goes out, and either a deferred full scan,
                // the next queued file or an unbind follows.
                @Override
                public void onFileWasScanned(String checkedPath, long fileScanned, Bundle results) throws RemoteException {
                        setScannerState(ScannerState.NO_WORK);
                        mSingleFilesWaitScan.remove(checkedPath);
                        if (fileScanned != 0 && !results.isEmpty()) {
                                Bundle tags;
                                /* Записываем теги отсканированной книги в базу */
                                RpcErrorState bResponse = null;
                                try {
                                        // The direct calls into mBooksRequestBinder resolve the
                                        // process name from getCallingPid, which inside this
                                        // incoming callback is the process that delivered it, so
                                        // the session opened here is keyed by that process.
                                        if ((tags = results.getBundle("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAGS")) != null) {
                                                bResponse = new RpcErrorState();
                                                mBooksRequestBinder.openDb(bResponse);

                                                for (String key : tags.keySet()) {
                                                        // Bundle keys are BookTags constant names converted
                                                        // to the native ordinal, and values are read as
                                                        // strings; each successful setTag also starts
                                                        // auto-sync.
                                                        mBooksRequestBinder.setTag(fileScanned, BookTags.valueOf(key).getNativeOrdinal(), tags.getString(key), true,
                                                                        bResponse);
                                                }
                                        }
                                        if ((tags = results.getBundle("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS")) != null) {
                                                // bResponse also marks that openDb was called, so
                                                // tag pairs reuse the session opened for tags and
                                                // the finally block closes it once.
                                                if (bResponse == null) {
                                                        bResponse = new RpcErrorState();
                                                        mBooksRequestBinder.openDb(bResponse);
                                                }
                                                for (String key : tags.keySet()) {
                                                        mBooksRequestBinder.setTagPair(fileScanned, key, tags.getString(key), true, bResponse);
                                                }
                                        }
                                } catch (RemoteException e) {
                                        e.printStackTrace();
                                } finally {
                                        if (bResponse != null) {
                                                try {
                                                        mBooksRequestBinder.closeDb(bResponse);
                                                } catch (RemoteException e) {
                                                }
                                        }
                                }
                        }
                        // The per-file broadcast is sent even when the scan produced no book id,
                        // with fileScanned 0 in the extra.
                        sendBroadcastFileScanCompleted(checkedPath, fileScanned);

                        // Если после сканирования файла нам пришла команда на сканирование
                        if (sRescanAfterFinish) {
                                // The flag is cleared before the posted scan runs, so it only
                                // records requests made after this point.
                                sRescanAfterFinish = false;
                                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_SCAN_DELAY, ReaderDataService.this), 0);
                        } else if (!checkSingleFilesScan()) {
                                Intent broadcast = new Intent("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE");
                                broadcast.setPackage(getPackageName());
                                sendBroadcast(broadcast);
                                unbindScanner();
                        }
                }

                // Sends the checked path as a file URI in the intent data and the book id as an
                // extra, to receivers in this package only.
                private void sendBroadcastFileScanCompleted(String checkedPath, long fileScanned) {
                        /* send broadcast onFile scan Completed. */
                        Intent broadcast = new Intent("com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
                        broadcast.setPackage(getPackageName());
                        File checkedFile = new File(checkedPath);
                        Uri progressUri = Uri.fromFile(checkedFile);
                        broadcast.setData(progressUri);
                        broadcast.putExtra("com.fentaria.reader.bookscanner.extra.SCANNER_SCAN_FILE_SCANNED", fileScanned);
                        sendBroadcast(broadcast);
                }

                @Override
                public void onScanError(int errCode) throws RemoteException {
                        // An error only sets SCAN_ERROR and stores the code for getErrCode; no
                        // broadcast or unbind happens here.
                        setScannerState(ScannerState.SCAN_ERROR);
                        mErrCode = errCode;
                }

        };
        /**
         * Written by fsScannerStart and read by onScanFinished; it keeps its last value between
         * scans.
         */
        private long startTime;

        /**
         * Scan progress for client processes, plus stop and single-file requests; each getter
         * returns the current field value.
         */
        private final IScanInfoClient.Stub mScanInfoClientBinder = new IScanInfoClient.Stub() {
                @Override
                public int getTotalDirs() throws RemoteException {
                        return mTotalDirs;
                }

                @Override
                public int getTotalFiles() throws RemoteException {
                        return mTotalFiles;
                }

                @Override
                public int getScannedDirs() throws RemoteException {
                        return mScannedDirs;
                }

                @Override
                public int getScannedFilesCount() throws RemoteException {
                        return mScannedFilesCount;
                }

                // Asks the scanner to stop; with no proxy, or when the call fails, the service
                // acts as if the scan ended: no rescan stays pending, the scanner is unbound and
                // BOOK_SCANNER_COMPLETE is broadcast. unbindScanner takes the recipient lock
                // again, which is reentrant.
                @Override
                public void stopScan() throws RemoteException {
                        synchronized (mScannerServiceDeathRecipient) {
                                if (mScannerServiceCommandRemote != null) {
                                        try {
                                                mScannerServiceCommandRemote.stopScan();
                                        } catch (RemoteException e) {
                                                stopScanImmediately();
                                        }
                                } else {
                                        stopScanImmediately();
                                }
                        }
                }

                private void stopScanImmediately() {
                        sRescanAfterFinish = false;
                        unbindScanner();
                        Intent broadcast = new Intent("com.fentaria.reader.bookscanner.action.BOOK_SCANNER_COMPLETE");
                        broadcast.setPackage(getPackageName());
                        sendBroadcast(broadcast);
                }

                @Override
                public String getScannerState() throws RemoteException {
                        // Returns the enum constant's name, so clients compare against
                        // ScannerState names.
                        return sScannerState.name();
                }

                @Override
                public int getNumFoundFiles() throws RemoteException {
                        return mFoundFiles;
                }

                @Override
                public boolean isScannerWork() throws RemoteException {
                        return ScannerState.isWork(sScannerState);
                }

                @Override
                public void scanFile(String file, Bundle args) throws RemoteException {
                        // Queues the file like SCANNER_SCAN_FILE, but neither cancels a deferred
                        // full scan nor binds; while unbound the file waits for a later connection
                        // to drain the queue.
                        mSingleFilesWaitScan.put(file, args);
                        checkSingleFilesScan();
                }

                @Override
                public int getErrCode() throws RemoteException {
                        return mErrCode;
                }
        };
        /**
         * Static string map shared with every client through IDataHolderService and used here for
         * scan.filePath; clients can read, overwrite or remove that key too. Values live only as
         * long as this process.
         */
        private static final Map<String, String> sData = Collections.synchronizedMap(new HashMap<String, String>());
        private final IDataHolderService.Stub mDataHolderBinder = new IDataHolderService.Stub() {

                @Override
                public void putString(String key, String value) throws RemoteException {
                        sData.put(key, value);
                }

                @Override
                public String getString(String key) throws RemoteException {
                        return sData.get(key);
                }

                @Override
                public void removeString(String key) throws RemoteException {
                        sData.remove(key);
                }

                @Override
                public void sendGoogleAnaliticsEvent(String category, String action, String label) throws RemoteException {
                        // Plain events pass a null value; sendGoogleAnaliticsEvVal passes the
                        // given one.
                        GA_TrackerCommands.event(category, action, label, null);
                }

                @Override
                public void sendGoogleAnaliticsEvVal(String category, String action, String label, long value) throws RemoteException {
                        GA_TrackerCommands.event(category, action, label, value);
                }

                @Override
                public void sendGoogleAnaliticsTiming(String category, String event, String label, long duration_ms) throws RemoteException {
                        GA_TrackerCommands.timing(category, event, label, duration_ms);

                }

        };

        /**
         * Lets clients start the shared database socket server and register themselves by process
         * name. err.err is 0 when this call started it, 6 when it was already running, and 2 when
         * starting threw.
         */
        private final DbSocketServer.Stub mDbSocketServerBinder = new DbSocketServer.Stub() {

                @Override
                public boolean createSocketServer(RpcErrorState err) throws RemoteException {
                        boolean ret;
                        // An already listening server reports true with code 6, the same as a
                        // DbSocketWasCreatedException from startListen.
                        if(mDataSocket.serverWork()){
                            err.err = 6;
                            ret = true;
                        } else {
                            try {
                                ret = mDataSocket.startListen(GlobalUtils.getDbSocketFilePath(),
                                            GlobalUtils.getDatabaseFile());
                                err.err = 0;
                            } catch (DbSocketWasCreatedException e) {
                                err.err = 6;
                                ret = true;
                            } catch (Throwable e) {
                                err.err = 2;
                                ret = false;
                            }
                        }
                        return ret;
                }

                @Override
                public void addClient() throws RemoteException {
                        // The client is identified by the process name behind the calling PID, the
                        // same name the remove-client broadcast carries.
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        mDataSocket.addClient(procName);
                }

                @Override
                public void removeClient() throws RemoteException {
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        mDataSocket.removeClient(procName);
                }
        };

        /**
         * Cover cache keyed by hash strings; each call takes the thumbCash lock and, on first use,
         * initialises the cache with GlobalUtils.getDbCachePath() and the value 30.
         */
        private final ThumbnailStorage.Stub mThumbnailStorageBinder = new ThumbnailStorage.Stub() {
                private void checkInit(){
                    if (!thumbCash.isInit()) {
                            thumbCash.init(GlobalUtils.getDbCachePath(),30);
                    }
                }
                @Override
                public boolean[] coverExist(String[] hashes) throws RemoteException {
                        // null or empty input returns null rather than an empty array.
                        if (hashes == null || hashes.length == 0){
                                return null;
                        }
                        synchronized (thumbCash) {
                                checkInit();
                                boolean[] b = new boolean[hashes.length];
                                // The result is positional: b[i] tells whether hashes[i] is
                                // cached. Example: ["a","b"] with only b cached gives [false,
                                // true].
                                for(int i = 0;i<hashes.length;i++){
                                        b[i]= thumbCash.exist(hashes[i]);
                                }
                                return b;
                        }
                }
                @Override
                public byte[] getCover(final String hash) throws RemoteException {
                        synchronized (thumbCash) {
                                checkInit();
                                return thumbCash.get(hash);
                        }
                }

                @Override
                public boolean setCover(String hash, byte[] value, int priority) throws RemoteException {
                        synchronized (thumbCash) {
                                checkInit();
                                return thumbCash.put(hash, value, priority);
                        }
                }

                @Override
                public void release() throws RemoteException {
                        // Nothing is freed at once; MSG_RELEASE_THUMB_CACHE is posted after
                        // DELAY_MS, replacing any pending one.
                        mHandler.resendMessageDelayed(MSG_RELEASE_THUMB_CACHE, null, DELAY_MS);
                }

        };

        /**
         * Database calls for client processes. Each call looks up the caller's JniDbServer by
         * process name, so openDb must have succeeded for that process first; otherwise err.err is
         * 2 and the default result (null, -1 or false) is returned. A busy database gives err.err
         * 1.
         */
        private final BooksRequest.Stub mBooksRequestBinder = new BooksRequest.Stub() {

                @Override
                public long[] getBooks(int offset, int count, SortFilterState sortFilterState, boolean needWaitDb, RpcErrorState err) throws RemoteException {
                        long[] bookss = null;
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        JniDbServer dbOBJ = mBookServers.get(procName);
                        if(dbOBJ == null){
                                err.err = 2;
                        } else {
                                try {
                                        // err.err is set to 0 before the query, so a busy
                                        // exception overwrites it with 1.
                                        err.err = 0;
                                        bookss = dbOBJ.getBooks(offset, count, sortFilterState, needWaitDb);
                                } catch (DbBusyExeption e) {
                                        err.err = 1;
                                }
                        }
                        return bookss;
                }

                // Shared by getRealBooks, which passes null tags, and getRealBooksWithRealTags.
                private BookT[] getBooksInner(long[] ids, boolean needWaitDb, String[] tags, RpcErrorState err){
                        BookT[] result = null;
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        JniDbServer dbOBJ = mBookServers.get(procName);
                        if(dbOBJ == null){
                                err.err = 2;
                        } else {
                                try {
                                        err.err = 0;
                                        result = dbOBJ.getBooks(ids,tags, needWaitDb);
                                } catch (DbBusyExeption e) {
                                        err.err = 1;
                                }
                        }
                        return result;
                }
                
                @Override
                public BookT[] getRealBooksWithRealTags(long[] ids, boolean needWaitDb, String[] tags, RpcErrorState err) throws RemoteException {
                    return getBooksInner(ids, needWaitDb, tags, err);
                }
                
                @Override
                public BookT[] getRealBooks(long[] ids, boolean needWaitDb, RpcErrorState err) throws RemoteException {
                    return getBooksInner(ids, needWaitDb, null, err);
                }

                @Override
                public int getCountBooks(final SortFilterState sfState, final boolean needWaitDb, RpcErrorState err) throws RemoteException {
                        int count = -1;
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        JniDbServer dbOBJ = mBookServers.get(procName);
                        if(dbOBJ == null){
                                err.err = 2;
                        } else {
                                try {
                                        count = dbOBJ.getCountBooks(sfState, needWaitDb);
                                        // A negative count from the server is reported as code 4
                                        // and returned unchanged.
                                        if (count < 0) {
                                                err.err = 4;
                                        } else {
                                                err.err = 0;
                                        }
                                } catch (DbBusyExeption e) {
                                        err.err = 1;
                                        count = -1;
                                }
                        }
                        return count;
                }

                @Override
                public boolean fileWasDeleted(String bookPath, boolean needWaitDb, RpcErrorState err) throws RemoteException {
                        boolean result = false;
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        JniDbServer dbOBJ = mBookServers.get(procName);
                        if(dbOBJ == null){
                                err.err = 2;
                        } else {
                                try {
                                        err.err = 0;
                                        result = dbOBJ.fileWasDeleted(bookPath, needWaitDb);
                                } catch (DbBusyExeption e) {
                                        err.err = 1;
                                }
                        }
                        return result;
                }

                @Override
                public void setTag(long bookId, int tagName, String tagValue, boolean needWaitDb, RpcErrorState err) throws RemoteException {
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        JniDbServer dbOBJ = mBookServers.get(procName);
                        if(dbOBJ == null){
                                err.err = 2;
                        } else {
                                try {
                                        err.err = 0;
                                        // Auto-sync starts only after setTag returns, so a busy
                                        // database skips it.
                                        dbOBJ.setTag(bookId, tagName, tagValue, needWaitDb);
                                      //запускаем автосинхронизацию
                                        SyncManager.startAutoSync(getApplicationContext(), 9);
                                } catch (DbBusyExeption e) {
                                        err.err = 1;
                                }
                        }
                }

                @Override
                public void setTagPair(long bookId, String tagPairName, String tagValue, boolean needWaitDb, RpcErrorState err) throws RemoteException {
                        final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                        JniDbServer dbOBJ = mBookServers.get(procName);
                        if(dbOBJ == null){
                                err.err = 2;
                        } else {
                                try {
                                        err.err = 0;
                                        dbOBJ.setTagPair(bookId, tagPairName, tagValue, needWaitDb);
                                        // Same auto-sync trigger as setTag, skipped when the write
                                        // throws DbBusyExeption.
                                        SyncManager.startAutoSync(getApplicationContext(), 9);
                                } catch (DbBusyExeption e) {
                                        err.err = 1;
                                }
                        }
                        return ;
                }

                @Override
                public String[] getAttrsList(int attrsListType, boolean needWaitDb, RpcErrorState err) throws RemoteException {
                        return null;
                }

                // Sessions are keyed by process name, so several connections from one process
                // share one session.
                @Override
                public void openDb(RpcErrorState err) throws RemoteException {
                    final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                    openDbNative(mBookServers, err, procName);
                }

                // Codes as in closeDbNative; a busy session stays registered for a retry.
                @Override
                public void closeDb(RpcErrorState err) throws RemoteException {
                    final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                    closeDbNative(mBookServers, err, procName);
                }

                // Returns the server's count, or -1 when the caller has no session or the database
                // is busy.
                @Override
                public int exportBooksAllModified(String dir, boolean needWatDb, RpcErrorState err)
                                throws RemoteException {
                    final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                    int count = -1;
                    JniDbServer dbOBJ = mBookServers.get(procName);
                    if(dbOBJ == null){
                            err.err = 2;
                    } else {
                            try {
                                    err.err = 0;
                                    count = dbOBJ.exportBooksAllModified(dir,needWatDb);
                            } catch (DbBusyExeption e) {
                                    err.err = 1;
                            }
                    }
                    return count;
                }

                @Override
                public boolean importBooks(String dir, boolean needWaitDb,RpcErrorState err)
                                throws RemoteException {
                    final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                    boolean result = false;
                    JniDbServer dbOBJ = mBookServers.get(procName);
                    if(dbOBJ == null){
                        err.err = 2;
                    } else {
                            try {
                                    err.err = 0;
                                    result = dbOBJ.importBooks(dir,needWaitDb);
                                    // After a successful import the ids of updated books are read
                                    // from the same session and broadcast in-package with
                                    // ACTION_IMPORT_DB under EXTRA_BOOK_IDS.
                                    if(result){
                                        long[] ids = dbOBJ.getUpdateBooksIds(needWaitDb);
                                        Intent intent = new Intent(ReaderDataService.ACTION_IMPORT_DB);
                                        intent.putExtra(EXTRA_BOOK_IDS,ids);
                                        intent.setPackage(getPackageName());
                                        
                                        getApplicationContext().sendBroadcast(intent);
                                    }
                            } catch (DbBusyExeption e) {
                                    err.err = 1;
                            }
                    }
                    return result;
                }

                @Override
                public boolean booksSync(String tmpFile,List<Sync> exportBooks, boolean needWaitDb, RpcErrorState err)
                                throws RemoteException {
                    final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                    boolean result = false;
                    JniDbServer dbOBJ = mBookServers.get(procName);
                    if(dbOBJ == null){
                            err.err = 2;
                    } else {
                            try {
                                    err.err = 0;
                                    result = dbOBJ.booksSync(tmpFile,exportBooks,needWaitDb);
                            } catch (DbBusyExeption e) {
                                    err.err = 1;
                            } catch (NativeServiceException e){
                                    err.err = 5;
                                    err.native_err = e.err_code;
                            }
                    }
                    return result;
                }

                @Override
                public long[] getUpdateBooksIds(RpcErrorState err) throws RemoteException {
                    final String procName = GlobalUtils.getProcessNameByPID(getCallingPid());
                    long[] result = null;
                    JniDbServer dbOBJ = mBookServers.get(procName);
                    if(dbOBJ == null){
                            err.err = 2;
                    } else {
                            try {
                                    err.err = 0;
                                    // This call passes true for waiting on the database instead of
                                    // taking a flag from the caller.
                                    result = dbOBJ.getUpdateBooksIds(true);
                            } catch (DbBusyExeption e) {
                                    err.err = 1;
                            }
                    }
                    return result;
                }
        };

        /**
         * When the thumbnail binder's last client unbinds, the cache release is posted after
         * DELAY_MS; the default onUnbind returns false, so onRebind is not requested.
         */
        @Override
        public boolean onUnbind(Intent intent) {
                String action = intent.getAction();
                if (ACTION_BIND_THUMBNAIL_STORAGE.equals(action)) {
                        mHandler.resendMessageDelayed(MSG_RELEASE_THUMB_CACHE, null, DELAY_MS);
                }
                return super.onUnbind(intent);
        }

        /**
         * If the database storage is not mounted the process kills itself, after sending the
         * caller's pi_db_no_connection PendingIntent when one was given; otherwise that
         * PendingIntent is cancelled and the binder for the action is returned.
         */
        @Override
        public IBinder onBind(Intent intent) {
                IBinder binder = null;
                final String action = intent.getAction();
                PendingIntent pi_db_no_connection = null;
                if(intent.hasExtra("pi_db_no_connection")){
                        pi_db_no_connection = intent.getParcelableExtra("pi_db_no_connection");
                        intent.removeExtra("pi_db_no_connection");
                }
                if (!GlobalUtils.isDbStorageMounted()) {
                        if(pi_db_no_connection != null){
                                try {
                                        // The kill waits for the send to finish, through
                                        // OnFinished delivered on mHandler; a cancelled
                                        // PendingIntent makes the process kill itself at once.
                                        pi_db_no_connection.send(0, new PendingIntent.OnFinished(){
                                                @Override
                                                public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
                                                        android.os.Process.killProcess(android.os.Process.myPid());
                                                }}, mHandler);
                                } catch (PendingIntent.CanceledException e) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                }
                        } else {
                                android.os.Process.killProcess(android.os.Process.myPid());
                        }
                } else {
                        if(pi_db_no_connection != null){
                                // cancel makes the PendingIntent unusable, so the caller's
                                // no-connection fallback cannot be sent later.
                                pi_db_no_connection.cancel();
                        }
                        if (ACTION_BIND_BOOK_REQUEST.equals(action)) {
                                binder = mBooksRequestBinder;
                        } else if (ACTION_BIND_THUMBNAIL_STORAGE.equals(action)) {
                                binder = mThumbnailStorageBinder;
                        } else if (ACTION_BIND_UNIX_SOCKET_SERVER.equals(action)) {
                                binder = mDbSocketServerBinder;
                        } else if (ACTION_BIND_DATA_HOLDER.equals(action)) {
                                binder = mDataHolderBinder;
                        } else if (ACTION_BIND_SCANNER_CLIENT_CALLBACK.equals(action)) {
                                binder = mScanInfoClientBinder;
                        }
                        if (binder == null) {
                                // An action matching none of the five binders throws
                                // IllegalStateException from onBind.
                                throw new IllegalStateException(this.getClass().getName() + " not found need binder");
                        }
                }
                 return binder;
         }

        private void sendAlarmForNextScan() {
        }

}
