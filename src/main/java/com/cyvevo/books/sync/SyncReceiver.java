/*
 * Decides, for each incoming broadcast, whether to check network time, start the sync service now,
 * or schedule a later attempt. process reads the action, a numeric reason extra and the enabled,
 * wifi-only and network flags. It then walks one chain of branches: time-check requests,
 * connectivity changes, clock changes, an unchecked clock, a bad clock delta, and finally the
 * scheduling of connectivity and start-sync actions. The schedule lives in static fields of
 * SyncService, which this code reads and rewrites. Delays go through the one static SyncHandler:
 * its what=0 messages re-enter process with a fresh start-sync intent, and its what=1 messages
 * rebroadcast an intent.
 */
package com.cyvevo.books.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.R;

public class SyncReceiver extends BroadcastReceiver {
    public static final String TAG = "sync";

    /**
     * Building blocks for scheduling, in milliseconds; for example SYNC_DELAY_30_MIN is 1,800,000
     * and SYNC_DELAY_2_HRS is 7,200,000.
     */
    static final long SYNC_DELAY_5_SEC = 5 * DateUtils.SECOND_IN_MILLIS;
    static final long SYNC_DELAY_30_SEC = 30 * DateUtils.SECOND_IN_MILLIS;
    static final long SYNC_DELAY_5_MIN = 5 * DateUtils.MINUTE_IN_MILLIS;
    static final long SYNC_DELAY_30_MIN = 30 * DateUtils.MINUTE_IN_MILLIS;
    static final long SYNC_DELAY_2_HRS = 2 * DateUtils.HOUR_IN_MILLIS;

    /**
     * Created when the class is first loaded; the no-argument Handler constructor binds it to the
     * looper of that thread, and all delayed syncs and rebroadcasts share this one queue.
     */
    static SyncHandler sync_handler = new SyncHandler();

    static class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {
                    process(GlobalUtils.getApplication(), (Intent) msg.obj);
                    SyncManager.getInstance().abort(this);
                } else {
                    GlobalUtils.getApplication().sendBroadcast((Intent) msg.obj);
                }
            } catch (Exception e) {
                Log.e(TAG, e, "Error: " + e.getMessage());
            }
        }

        /**
         * Removes only queued what=0 sync messages; delayed broadcasts (what=1) stay queued.
         */
        void clearAll() {
            removeMessages(0);
        }

        /**
         * Clears first, so at most one sync message is queued and the last call wins, even when it
         * is later than the one it replaces: syncDelayed(5000) followed by syncDelayed(60000)
         * leaves only the 60 s message. The new intent carries no reason extra, so when it returns
         * to process it reads as reason 0.
         */
        void syncDelayed(long delay) {
            clearAll();
            Message msg = obtainMessage(0, new Intent("com.fentaria.reader.intent.action.START_SYNC"));
            // Delays of 0 or 1 ms are posted without a delay, but still go through the queue
            // rather than running inline.
            if (delay <= 1)
                sendMessage(msg);
            else
                sendMessageDelayed(msg, delay);
        }

        /**
         * Unlike syncDelayed this does not clear anything, so several delayed broadcasts can be
         * queued at once.
         */
        void broadcastDelayed(Intent intent, long delay) {
            Message msg = obtainMessage(1, intent);
            if (delay <= 1)
                sendMessage(msg);
            else
                sendMessageDelayed(msg, delay);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs the whole decision synchronously on the receiver's thread.
        process(context, intent);
    }

    /**
     * Static so that SyncHandler can call it without a receiver instance.
     */
    static void process(Context context, Intent intent) {
        // a wrapping intent carries the real one as an extra
        if ("com.fentaria.reader.intent.action.SYNC_INTENT".equals(intent.getAction()))
            intent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
        final String action = intent.getAction();
        // A missing extra gives 0, which is not one of the switch's cases and so is scheduled two
        // hours out.
        int reason = intent.getIntExtra("com.fentaria.reader.intent.extra.INFO", 0);
        boolean backup_enabled = SyncManager.isBackupEnabled();
        final boolean sync_enabled = SyncManager.isSyncEnabled();
        // Reason 1 ignores the wifi-only preference, so any connection counts as network for it.
        boolean wifi_only = SyncManager.isWifiOnly() && (reason != 1);
        boolean has_network = SyncManager.hasNetwork(context, wifi_only);

        if ("com.fentaria.reader.intent.action.CHECK_SYNC".equals(action)) {
            // Reply code: 101 while the service is syncing, 102 otherwise; SyncService sends the
            // same 101 when it starts.
            final int responce = SyncService.isSyncingNow ? 101 : 102;
            String err_msg = null;
            if (TimeService.timeWasChecked()) {
                if (!TimeService.timeDeltaOk())
                    err_msg = "network time differ";
                // Checked after the delta test, so a time-check error overrides the "differ"
                // message.
                if (TimeService.timeCheckError())
                    err_msg = "network time error";
                SyncManager.sendSyncRunningBroadcast(context, responce, err_msg);
            } else if (has_network) {
                TimeService.start(context);
                if (sync_enabled || backup_enabled)
                    sync_handler.broadcastDelayed(intent, SYNC_DELAY_5_SEC);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                && (!TimeService.timeWasChecked() || TimeService.timeCheckError()) && has_network) {
            // Here a connectivity change only starts the time check; nothing is scheduled on this
            // call. With a good checked time, connectivity falls through to the final else
            // instead.
            TimeService.start(context);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            Log.i(TAG, "Syncronization: device time/timezone were changed");
            // A clock change makes the earlier time check and both sync times meaningless;
            // lastSyncTime 0 also makes reasons 5 and 8 choose the short 5 s delay later.
            TimeService.reset();
            SyncService.lastSyncTime = 0;
            SyncService.nextAutoSyncTime = 0;
            if (has_network) {
                TimeService.start(context);
            }
        } else if (has_network && !TimeService.timeWasChecked()) {
            // Any other action arriving before the time is checked starts the check. A START_SYNC
            // is retried after 5 s through the handler, and that retry arrives as reason 0.
            TimeService.start(context);
            if ((sync_enabled || backup_enabled) && "com.fentaria.reader.intent.action.START_SYNC".equals(action)) {
                sync_handler.syncDelayed(SYNC_DELAY_5_SEC);
            }
        } else if (!TimeService.timeDeltaOk()) {
            if (sync_enabled && has_network) {
                if (TimeService.timeCheckError())
                    notifyError(context, R.string.sync_notify_msg_failed, R.string.sync_notify_msg_network_time_error);
                else
                    notifyError(context, R.string.sync_notify_msg_failed, R.string.sync_notify_msg_network_time_diffs);
            } else if (TimeService.timeCheckError())
                Log.w(TAG, "Syncronization: network time unknown");
            else
                Log.w(TAG, "Syncronization: network time differs too much");
        } else {
            long currTime = System.currentTimeMillis();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Auto sync on reconnect needs sync enabled, auto mode, a linked account and no
                // sync running.
                if (sync_enabled && SyncManager.isSyncAuto() && SyncManager.getInstance().isLinked() && !SyncService.isSyncingNow) {
                    Log.i(TAG, "Syncronization: network connected");
                    // has_network can still be false here when wifi-only is set and the new
                    // connection is not wifi.
                    if (has_network) {
                        if (SyncService.nextAutoSyncTime <= currTime) {
                            Log.i(TAG, "Syncronization: start service now");
                            SyncService.nextAutoSyncTime = currTime;
                            // Starts with the stored pending reason, not a reason from this
                            // intent.
                            SyncService.start(context, SyncService.nextSyncReason);
                        } else {
                            Log.i(TAG, "Syncronization: will sync at %tT", SyncService.nextAutoSyncTime);
                            sync_handler.syncDelayed(SyncService.nextAutoSyncTime - currTime);
                        }
                    }
                }
            } else if ("com.fentaria.reader.intent.action.START_SYNC".equals(action)) {
                Log.i(TAG, "Syncronization: reason=%d", reason);
                // Reason 2 zeroes the schedule, so the pending time is already due and the switch
                // below starts it at once.
                if (reason == 2) {
                    SyncService.lastSyncTime = 0;
                    SyncService.nextAutoSyncTime = 0;
                    SyncService.nextSyncReason = reason;
                }
                // A second reason 4 while one is already armed changes nothing, so the schedule
                // saved at arming time is not overwritten.
                if (reason == 4 && SyncService.nextSyncReason == reason) {
                    Log.i(TAG, "Syncronization: already pending sync on stop");
                } else {
                    // Reason 5 while a reason-4 sync is armed puts back the schedule saved when it
                    // was armed, then goes on to schedule reason 5 normally.
                    if (reason == 5 && SyncService.nextSyncReason == 4) {
                        Log.i(TAG, "Syncronization: cancel pending sync on stop");
                        SyncService.nextSyncReason = SyncService.saveSyncReason;
                        SyncService.nextAutoSyncTime = SyncService.saveAutoSyncTime;
                    }
                    // Manual sync bypasses the timers: the first failing condition is shown to the
                    // user as a notification, otherwise the service starts right away.
                    if (reason == 1) {
                        SyncService.nextAutoSyncTime = currTime;
                        if (!sync_enabled && !backup_enabled) {
                            Log.e(TAG, "Syncronization: sync not enabled");
                            notifyError(context, R.string.sync_notify_msg_failed, R.string.sync_notify_msg_not_enabled);
                        } else if (!has_network && sync_enabled) {
                            Log.e(TAG, "Syncronization: no network connection");
                            notifyError(context, R.string.sync_notify_msg_failed, R.string.sync_notify_msg_no_netwrok);
                        } else if (!SyncManager.getInstance().isLinked()) {
                            Log.e(TAG, "Syncronization: sync not linked");
                            notifyError(context, R.string.sync_notify_msg_failed, R.string.sync_notify_msg_not_linked);
                        } else {
                            Log.e(TAG, "Syncronization: start service now");
                            SyncService.start(context, reason);
                        }
                    } else if (!backup_enabled && !sync_enabled)
                        Log.i(TAG, "Syncronization: sync not enabled");
                    else if (!backup_enabled && !SyncManager.isSyncAuto())
                        Log.i(TAG, "Syncronization: sync not auto");
                    else if (!SyncManager.getInstance().isLinked())
                        Log.i(TAG, "Syncronization: sync not linked");
                    else if (!has_network && sync_enabled)
                        Log.i(TAG, "Syncronization: no network connection (wifi required: %b)", SyncManager.isWifiOnly());
                    else if (SyncService.isSyncingNow)
                        Log.i(TAG, "Syncronization: already syncing now");
                    else {
                        Log.i(TAG, "Syncronization: last time %tT ; next auto %tT reason %d", SyncService.lastSyncTime, SyncService.nextAutoSyncTime, SyncService.nextSyncReason);
                        long nextTime;
                        // Picks a candidate time for this reason; the comparison after the switch
                        // only ever moves the pending time earlier.
                        switch (reason) {
                            case 1:
                            case 2:
                                nextTime = currTime;
                                SyncService.nextSyncReason = reason;
                                break;
                            case 3:
                                nextTime = currTime + SYNC_DELAY_2_HRS;
                                break;
                            case 4:
                                // Saves the schedule only when first arming, so a later reason 5
                                // or a deferral in SyncService can restore it.
                                if (SyncService.nextSyncReason != 4) {
                                    SyncService.saveAutoSyncTime = SyncService.nextAutoSyncTime;
                                    SyncService.saveSyncReason = SyncService.nextSyncReason;
                                    Log.i(TAG, "Syncronization: arm pending sync on stop");
                                }
                                nextTime = currTime + SYNC_DELAY_5_SEC;
                                SyncService.nextSyncReason = reason;
                                break;
                            case 5:
                                // Never synced, or last sync more than 30 minutes ago, gives 5 s;
                                // a sync 10 minutes ago gives now + 2 h, which usually does not
                                // replace an earlier pending time.
                                if ((SyncService.lastSyncTime == 0) || (currTime - SyncService.lastSyncTime > SYNC_DELAY_30_MIN)) {
                                    nextTime = currTime + SYNC_DELAY_5_SEC;
                                } else {
                                    nextTime = currTime + SYNC_DELAY_2_HRS;
                                }
                                break;
                            case 8:
                                if ((SyncService.lastSyncTime == 0) || (currTime - SyncService.lastSyncTime > SYNC_DELAY_30_MIN)) {
                                    nextTime = currTime + SYNC_DELAY_5_SEC;
                                    break;
                                } else if ((SyncService.nextSyncReason == 8) || (SyncService.nextSyncReason == 9)) {
                                    nextTime = SyncService.nextAutoSyncTime + SYNC_DELAY_30_SEC;
                                    if (nextTime > (SyncService.lastSyncTime + SYNC_DELAY_5_MIN))
                                        nextTime = SyncService.lastSyncTime + SYNC_DELAY_5_MIN;
                                    break;
                                } else {
                                    nextTime = currTime + SYNC_DELAY_30_SEC;
                                    break;
                                }
                            case 9:
                                if ((SyncService.nextSyncReason != 8) && (SyncService.nextSyncReason != 9)) {
                                    nextTime = currTime + SYNC_DELAY_30_SEC;
                                    break;
                                } else {
                                    nextTime = currTime + SYNC_DELAY_30_SEC;
                                    if (SyncService.nextAutoSyncTime < nextTime) {
                                        SyncService.nextAutoSyncTime = nextTime;
                                        SyncService.nextSyncReason = reason;
                                    }
                                    if ((SyncService.lastSyncTime > 0) && (nextTime > (SyncService.lastSyncTime + SYNC_DELAY_5_MIN)))
                                        nextTime = SyncService.lastSyncTime + SYNC_DELAY_5_MIN;
                                    break;
                                }
                            default:
                                nextTime = currTime + SYNC_DELAY_2_HRS;
                                break;
                        }
                        // A candidate that is not in the future is clamped to now and takes this
                        // reason.
                        if (nextTime <= currTime) {
                            nextTime = currTime;
                            SyncService.nextSyncReason = reason;
                            Log.i(TAG, "Syncronization: next = curr");
                        }
                        if (SyncService.nextAutoSyncTime > nextTime) {
                            SyncService.nextAutoSyncTime = nextTime;
                            SyncService.nextSyncReason = reason;
                        }
                        // Parsed as backup_enabled || (sync_enabled && has_network), so with
                        // backup on the service is started or scheduled even without network.
                        if (backup_enabled || sync_enabled && has_network) {
                            if (SyncService.nextAutoSyncTime <= currTime) {
                                Log.i(TAG, "Syncronization: start service now");
                                SyncService.nextAutoSyncTime = currTime;
                                SyncService.nextSyncReason = reason;
                                SyncService.start(context, reason);
                            } else {
                                Log.i(TAG, "Syncronization: will sync at %tT", SyncService.nextAutoSyncTime);
                                // Replaces any queued sync with one at the pending time.
                                sync_handler.syncDelayed(SyncService.nextAutoSyncTime - currTime);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the application context, the progress icon, the string resources for title and text,
     * and the forced variant of the notification call.
     */
    private static void notifyError(Context context, int title, int text) {
        SyncNotificationManager.forceNotify(
                context.getApplicationContext(), R.drawable.sa_ic_statusbar_sync_progress,
                context.getText(title),
                context.getText(text),
                true
        );
    }
}
