/*
 * Runs one sync per start request on the IntentService worker thread and keeps the static schedule
 * that SyncReceiver reads and rewrites. start passes the reason as an extra. onCreate stops early
 * when no account is linked, otherwise it drops the receiver's queued sync and notes
 * nextAutoSyncTime. onHandleIntent may put off a reason-4 run while any activity is open;
 * otherwise it runs SyncTask between prepareSync and finishSync, keeping isSyncingNow and
 * lastSyncTime up to date and sending running and result broadcasts. onDestroy schedules a
 * two-hour sync when nothing changed the schedule while it ran.
 */
package com.cyvevo.books.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.R;

public class SyncService extends IntentService {

    public static final String TAG = "sync";

    /**
     * These statics are shared with SyncReceiver in the same process and go back to 0 or false
     * when the process restarts.
     */
    static long lastSyncTime;
    static long nextAutoSyncTime;
    static int nextSyncReason;
    static boolean isSyncingNow;
    /**
     * Copy of the schedule taken when a reason-4 sync is armed, restored on cancel or deferral.
     */
    static long saveAutoSyncTime;
    static int saveSyncReason;

    /**
     * 2 h, that is 7,200,000 ms.
     */
    private static final long SYNC_DELAY_DEFAULT = 1000 * 60 * 60 * 2;
    private long mOldAutoSyncTime;
    /**
     * Set in onCreate when no account is linked, so onHandleIntent does nothing.
     */
    private boolean mStop;

    /**
     * Bound to the main looper; any message it gets calls SyncManager abort with this handler,
     * which is passed to prepareSync and finishSync.
     */
    private static Handler mAbortHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                SyncManager.getInstance().abort(this);
            } catch (Exception e) {
                Log.e(TAG, e, "Error: " + e.getMessage());
            }
        }
    };

    static void start(Context context, int reason) {
        Intent service = new Intent(context, SyncService.class);
        service.putExtra("com.fentaria.reader.intent.extra.INFO", reason);
        context.startService(service);
    }

    public SyncService() {
        super(SyncService.class.getCanonicalName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // After an initialization error the service is neither stopped nor prepared here;
        // onHandleIntent then ends the process.
        if (GlobalUtils.getInitializationError() != null) {
            Log.e(TAG, "initialization error, ignoring service creation");
        } else {
            Log.i(TAG, "Syncronization: SyncService.onCreate()...");
            if (!SyncManager.getInstance().isLinked()) {
                mStop = true;
                stopSelf();
            } else {
                // The service is about to sync, so the receiver's delayed START_SYNC would only
                // duplicate it.
                SyncReceiver.sync_handler.clearAll();
                // Compared in onDestroy to see whether anything rescheduled during this run.
                mOldAutoSyncTime = nextAutoSyncTime;
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (GlobalUtils.getInitializationError() != null) {
            Log.e(TAG, "initialization error, ignoring intent=" + intent);
            // System.exit ends the process, so the return is not reached.
            System.exit(-1);
            return;
        } else if (mStop) {
            return;
        }

        // A reason-4 sync is skipped while any activity is still open. The saved schedule is
        // restored but capped to five minutes ahead: a saved time of now + 2 h becomes now + 5
        // min, a delay of 300,000 ms. Only when it is within half a second does the sync go on
        // now.
        if (nextSyncReason == 4) {
            Log.i(TAG, "Syncronization: running for stop");
            if (SyncManager.hasAnyActivity(this)) {
                Log.i(TAG, "Syncronization: ignore sync for stop, since we are still running...");
                nextAutoSyncTime = saveAutoSyncTime;
                nextSyncReason = saveSyncReason;
                long sys_time = System.currentTimeMillis();
                if (nextAutoSyncTime > sys_time + DateUtils.MINUTE_IN_MILLIS * 5) {
                    nextAutoSyncTime = sys_time + DateUtils.MINUTE_IN_MILLIS * 5;
                }
                if (nextAutoSyncTime > sys_time + DateUtils.SECOND_IN_MILLIS / 2) {
                    Log.i(TAG, "Syncronization: will sync at %tT", nextAutoSyncTime);
                    SyncReceiver.sync_handler.syncDelayed(nextAutoSyncTime - sys_time);
                    return;
                } else {
                    Log.i(TAG, "Syncronization: start service now");
                    nextAutoSyncTime = sys_time;
                }
            }
        }
        // Set before the try so the finally block always clears it, even if the first broadcast
        // throws.
        isSyncingNow = true;
        Log.i(TAG, "Syncronization: starting...");
        // Only manual syncs (reason 1) get a specific error message in the result broadcast.
        boolean is_manual = (1 == intent.getIntExtra("com.fentaria.reader.intent.extra.INFO", 0));
        String err_msg = null;
        try {
            SyncManager.sendSyncRunningBroadcast(this, 101, null);
            long[] mUpdatedIds = null;
            notifyUserStart();
            try {
                SyncManager.prepareSync(mAbortHandler);
                mUpdatedIds = new SyncTask().execute(getApplicationContext());
                // Updated only on success; reasons 5, 8 and 9 in SyncReceiver measure their delays
                // from it.
                lastSyncTime = System.currentTimeMillis();
                Log.i(TAG, "Syncronization: success");
                notifyUserSuccess();
            } catch (Exception e) {
                Log.e(TAG, e, "Syncronization: error");
                if (is_manual) {
                    // Error code -77 from the native service is the only failure turned into a
                    // message.
                    if ((e instanceof NativeServiceException) && (((NativeServiceException) e).err_code == -77))
                        err_msg = "locked by scanner";
                }
                notifyUserError();
            }
            // Sent after success and failure alike; on failure the id array is still null.
            SyncManager.sendSyncResultBroadcast(getApplicationContext(), mUpdatedIds, err_msg);
        } finally {
            Log.i(TAG, "Syncronization: completed...");
            SyncManager.finishSync(mAbortHandler);
            isSyncingNow = false;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Syncronization: SyncService.onDestroy()...");
        super.onDestroy();
        // Equal values mean nothing in this run set a new pending time, so a reason-3 auto sync
        // two hours out is requested; if a START_SYNC changed the schedule meanwhile, that
        // schedule is kept.
        if (nextAutoSyncTime == mOldAutoSyncTime) {
            nextAutoSyncTime = System.currentTimeMillis() + SYNC_DELAY_DEFAULT;
            SyncManager.startAutoSync(getApplicationContext(), 3);
        }
    }

    private void notifyUserStart() {
        // The progress notification is shown only when sync is enabled and an activity of the app
        // exists.
        if (SyncManager.isSyncEnabled() && SyncManager.hasAnyActivity(getApplicationContext())) {
            SyncNotificationManager.forceNotify(
                    getApplicationContext(), R.drawable.sa_ic_statusbar_sync_progress,
                    getText(R.string.sync_notify_title),
                    getText(R.string.sync_notify_msg_progress),
                    true
            );
        }
    }

    private void notifyUserSuccess() {
        SyncNotificationManager.cancel(getApplicationContext());
    }

    private void notifyUserError() {
        notifyUser(
                R.drawable.sa_ic_statusbar_sync_error, R.string.sync_notify_title, R.string.sync_notify_msg_failed,
                new Intent()
        );
    }

    private void notifyUser(int smallIconRes, int titleRes, int textRes, Intent intent) {
        // When those conditions fail, any notification is cancelled, which also removes the
        // progress one from notifyUserStart.
        if (SyncManager.isSyncEnabled() && SyncManager.hasAnyActivity(getApplicationContext())) {
            SyncNotificationManager.notify(
                    getApplicationContext(), smallIconRes,
                    getText(titleRes), getText(textRes),
                    false
            );
        } else {
            SyncNotificationManager.cancel(getApplicationContext());
        }
    }
}
