/*
 * Runs the native book scanner behind a binder interface. A client first hands over a
 * DbSocketServer and an IpcScannerCallback, then calls startScan or scanFile. Each of those calls
 * lazily creates the scanner, registers with the socket server and starts one background handler
 * thread, and the scan itself is posted to that thread so requests run one at a time in order.
 * Native progress events come back through OnScannerCallback and are relayed to the client
 * callback. destroy tears this down so the next request builds it again; the death of either
 * remote binder, or an unbind, kills the process.
 */
package com.cyvevo.books.dataholder;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;
import com.cyvevo.bookscanner.lib.JniBookScanner;
import com.cyvevo.bookscanner.lib.OnScanProgressCallback;
import com.cyvevo.bookscanner.lib.ScannerWasCreatedException;
import com.cyvevo.settings.AppSettingsUtil;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class BookScannerService extends Service {

    private static final int MSG_QUIT = 3001;

    public static final String TAG = "CyvevoBookScannerService";

    private JniBookScanner mBookScanner;

    private DbSocketServer mDbSocketServer;

    private ScannerHandler mScannerHandler;

    /**
     * True once the native scanner exists, whether this service created it or the native side
     * reported one already created; each queued scan task checks it, and destroy resets it.
     */
    private boolean mScannerCreated = false;

    /**
     * One relay instance is passed to every scan, and it reads mIpcScannerCallback when each event
     * fires, so events go to whichever client callback is current at that moment.
     */
    private final OnScannerCallback mScannerCallback = new OnScannerCallback();

    private IpcScannerCallback mIpcScannerCallback;


    /**
     * Shared by both remote binders: if the process holding either one dies, both links are
     * removed and this process kills itself.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e(TAG, "scanner binderDied");
            unlinkDeathDbSocketServer();
            unlinkDeathIpcScannerCallback();
            Process.killProcess(Process.myPid());
        }
    };

    /**
     * Runs on the scanner thread: queued Runnables execute in post order, and MSG_QUIT stops the
     * looper, which ends the thread; quit() discards anything still queued behind it.
     */
    private static class ScannerHandler extends Handler {
        ScannerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_QUIT:
                    getLooper().quit();
                    break;
            }
        }
    }

    private ScannerServiceCommand.Stub mBinder = new ScannerServiceCommand.Stub() {

        // Brings up each piece a scan needs and skips pieces that already exist, so it can run
        // before every request. mDbSocketServer is dereferenced without a null check, so
        // setDbSocketServer must have been called first.
        private void initScanner() {
            if (mBookScanner == null) {
                mBookScanner = new JniBookScanner();
            }

            try {
                // The remote side fills the error holder, which is not inspected here; a
                // RemoteException from either call is ignored and setup continues.
                RpcErrorState err = new RpcErrorState();
                mDbSocketServer.createSocketServer(err);
                mDbSocketServer.addClient();
            } catch (RemoteException e) {

            }

            if (mScannerHandler == null) {
                // Background-priority thread that serializes all native scanning; it is created
                // once and reused until destroy drops it.
                HandlerThread ht = new HandlerThread("scanner_thread", Process.THREAD_PRIORITY_BACKGROUND);
                ht.start();
                mScannerHandler = new ScannerHandler(ht.getLooper());
            }

            if (!mScannerCreated) {
                try {
                    SharedPreferences prefHolder = GlobalUtils.getSharedPreference();
                    ScanDirectoryPreference scanPref = ScanDirectoryPreference.readFrom(prefHolder);
                    // TreeSet sorts the whitelist and drops duplicates, so adding the download
                    // folder when it is already listed has no effect.
                    Set<File> whiteListSet = new TreeSet<File>(scanPref.getWhiteList());
                	File baseDrmDownloadFile = GlobalUtils.getBaseDrmDownloadFolder();
                	if (baseDrmDownloadFile != null) {
                		whiteListSet.add(baseDrmDownloadFile);
                	}
                	// The scanner is built from the whitelist and blacklist as path strings, plus
                	// the resources directory and the socket file path. A false result leaves
                	// mScannerCreated false, so the next request tries again.
                	mScannerCreated = mBookScanner.createScanner(
                			AppSettingsUtil.convert(whiteListSet).toArray(new String[0]),
                            AppSettingsUtil.convert(scanPref.getBlackList()).toArray(new String[0]),
                            new String[] { GlobalUtils.getResourcesDir() },
                            GlobalUtils.getDbSocketFilePath());
                } catch (ScannerWasCreatedException e) {
                    // The native side already holds a scanner, so it is treated as usable.
                    mScannerCreated = true;
                }
            }
        }

        @Override
        public void destroy() throws RemoteException {
            // Captured before the fields are cleared below, so the posted release still has the
            // scanner.
            final JniBookScanner scanner = mBookScanner;
            // The release runs on the scanner thread only when both the thread and the scanner
            // exist; otherwise it is done directly further down, so each scanner is released at
            // most once here.
            final boolean releaseOnScannerThread = mScannerHandler != null && scanner != null;
            if (mScannerHandler != null) {
                if (releaseOnScannerThread) {
                    // Released after any queued scans have run on the scanner thread.
                    mScannerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            scanner.releaseScanner();
                        }
                    });
                }
                // Queued after the release task, so the looper quits only after the release has
                // run.
                Message.obtain(mScannerHandler, MSG_QUIT).sendToTarget();
            }
            mScannerHandler = null;
            
            if (null != mDbSocketServer) {
				try {
					// Undoes the client registration made in initScanner; a dead socket-server
					// process is ignored.
					mDbSocketServer.removeClient();
				} catch (DeadObjectException e) {
				}
			}
            unlinkDeathDbSocketServer();
            mDbSocketServer = null;

            unlinkDeathIpcScannerCallback();
            mIpcScannerCallback = null;

            if (mBookScanner != null && !releaseOnScannerThread) {
                mBookScanner.releaseScanner();
            }
            mBookScanner = null;
            // Resetting this makes the next startScan or scanFile go through full setup again.
            mScannerCreated = false;

        }

        @Override
        public void setDbSocketServer(DbSocketServer dbSocketServer) throws RemoteException {
            // The previous server is unlinked first, so the death of a replaced binder no longer
            // kills this process.
            unlinkDeathDbSocketServer();
            mDbSocketServer = dbSocketServer;
            mDbSocketServer.asBinder().linkToDeath(mDeathRecipient, 0);
        }

        @Override
        public void setIpcScannerCallback(IpcScannerCallback callback) throws RemoteException {
            unlinkDeathIpcScannerCallback();
            mIpcScannerCallback = callback;
            mIpcScannerCallback.asBinder().linkToDeath(mDeathRecipient, 0);
        }

        @Override
        public void startScan(final String failsFilePath) throws RemoteException {
            initScanner();
            // Captured so the queued task keeps its scanner even if destroy clears the field.
            // mScannerCreated is read when the task runs, so if scanner creation failed, the
            // request does nothing.
            final JniBookScanner scanner = mBookScanner;
            mScannerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScannerCreated) {
                        scanner.scan(failsFilePath, mScannerCallback);
                    }
                }
            });
        }

        @Override
        public void scanFile(final String path, final Bundle tags) throws RemoteException {
            initScanner();
            final JniBookScanner scanner = mBookScanner;
            mScannerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScannerCreated) {
                        // The native book id and the caller's tags go back through the callback as
                        // read at run time; with no callback, or a dead client, the result is
                        // dropped.
                        long bookId = scanner.scanFile(path);
                        IpcScannerCallback callback = mIpcScannerCallback;
                        if (callback != null) {
                            try {
                                callback.onFileWasScanned(path, bookId, tags);
                            } catch (RemoteException e) {
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void stopScan() throws RemoteException {
            // if the scanner was not running, report the finish ourselves
            if (mBookScanner != null && !mBookScanner.stop()) {
                mScannerCallback.onScanFinished();
            }
        }

        @Override
        public void killForce() throws RemoteException {
            // Ends the process at once, without any of destroy's cleanup.
            Process.killProcess(Process.myPid());
        }

    };


    @Override
    public boolean onUnbind(Intent intent) {
        if (mBookScanner != null) {
            mBookScanner.releaseScanner();
        }
        Process.killProcess(Process.myPid());
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Used both when replacing the server and during teardown; failures are logged and otherwise
     * ignored.
     */
    private void unlinkDeathDbSocketServer() {
        if (mDbSocketServer != null) {
            try {
                mDbSocketServer.asBinder().unlinkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                Log.e(TAG, e, "mDbSocketServer unlink");
            }
        }
    }

    private void unlinkDeathIpcScannerCallback() {
        if (mIpcScannerCallback != null) {
            try {
                mIpcScannerCallback.asBinder().unlinkToDeath(mDeathRecipient, 0);
            } catch (Exception e) {
                Log.e(TAG, e, "mIpcScannerCallback unlink");
            }
        }
    }

    /**
     * Relays each native progress event to the current client callback, if there is one, under the
     * same method name, except fsScannerEnd, which maps to fsScanEnd. A RemoteException from a
     * dead client is swallowed.
     */
    private class OnScannerCallback implements OnScanProgressCallback {
        @Override
        public void fsScannerStart() {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.fsScannerStart();
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void fsFoundFiles(int totalFiles) {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.fsFoundFiles(totalFiles);
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void fsScannerEnd() {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.fsScanEnd();
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void onStartedScan(int totalDirs, int totalFiles) {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.onStartedScan(totalDirs, totalFiles);
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void onStartedScanDir(String scanDir) {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.onStartedScanDir(scanDir);
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void onStartedScanFile(String scanFile) {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.onStartedScanFile(scanFile);
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void onFoundNewBooks(int totalBooks) {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.onFoundNewBooks(totalBooks);
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void onScanFinished() {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.onScanFinished();
                } catch (RemoteException e) {}
            }
        }

        @Override
        public void onScanError(int mErrorCount) {
            if (mIpcScannerCallback != null) {
                try {
                    mIpcScannerCallback.onScanError(mErrorCount);
                } catch (RemoteException e) {}
            }
        }
    }

}
