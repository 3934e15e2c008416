/*
 * Public entry point for syncing: a lazily created singleton that forwards each back-end call to
 * an inner manager. That manager is a DropboxManager when sync is enabled and null otherwise, and
 * fixed fallbacks apply when it is null. Static helpers read sync settings, check connectivity,
 * and talk to the rest of the app through package-scoped broadcasts. ACTION_START_SYNC and
 * ACTION_CHECK_SYNC request work, and ACTION_SYNC_STATE reports running state and results. Delayed
 * broadcasts go through a main-looper Handler.
 */
package com.cyvevo.books.sync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SyncManager extends BaseSyncManager {

	/**
	 * volatile together with the double check in getInstance ensures only one instance is built
	 * and that other threads see it fully constructed.
	 */
	private static volatile SyncManager mInstance;

	public static SyncManager getInstance() {
		if (mInstance == null) {
			synchronized (SyncManager.class) {
				if (mInstance == null)
					mInstance = new SyncManager();
			}
		}
		return mInstance;
	}

	public static final int SYNC_RESULT = 100;
	public static final int SYNC_IS_RUNNING = 101;
	public static final int SYNC_IS_IDLE = 102;
	static final int MSG_BROADCAST_INTENT = 1;
	public static final String EXTRA_BOOK_IDS = "com.fentaria.reader.intent.extra.BOOKS_IDS";
	public static final String EXTRA_SYNC_INFO = "com.fentaria.reader.intent.extra.INFO";
	public static final String EXTRA_SYNC_ERROR = "com.fentaria.reader.intent.extra.ERROR";

	public static final String SYNC_ERR_NETWORK_TIME_ERR = "network time error";
	public static final String SYNC_ERR_NETWORK_TIME_DIFF = "network time differ";
	public static final String SYNC_ERR_LOCKED_BY_SCANNER = "locked by scanner";
	public static final String ACTION_START_SYNC = "com.fentaria.reader.intent.action.START_SYNC";
	public static final String ACTION_CHECK_SYNC = "com.fentaria.reader.intent.action.CHECK_SYNC";
	public static final String ACTION_SYNC_STATE = "com.fentaria.reader.intent.action.SYNC_STATE";
	public static final String INTENT_WRAPPER = "com.fentaria.reader.intent.action.SYNC_INTENT"; 
	public static final int REQUEST_GENERIC = 0;
	public static final int REQUEST_MANUAL = 1;
	public static final int REQUEST_SYNC_ON = 2;
	public static final int REQUEST_DELAYED_POLL = 3;
	public static final int REQUEST_READER_STOP = 4;
	public static final int REQUEST_READER_START = 5;
	public static final int REQUEST_BOOK_OPEN = 8;
	public static final int REQUEST_TAG_CNAGED = 9;

	private static final int ALARM_REQUEST_CODE = 2439;
	
	
	/**
	 * Runs on the main looper and sends through the application context, so a delayed broadcast
	 * does not depend on the caller's context.
	 */
	@SuppressLint("HandlerLeak")
	static Handler handler = new Handler(Looper.getMainLooper()) {
	    @Override 
	    public void handleMessage(Message msg) {
	      switch (msg.what) {
	      case MSG_BROADCAST_INTENT:
				GlobalUtils.getApplication().sendBroadcast((Intent)msg.obj);
	    	  break;
	      default:
	    	  break;
	      }
	    }
	};

	public static boolean isBackupEnabled() {
		return AppSettings.Dropbox.isBackupEnabled();
	}

	public static boolean isSyncEnabled() {
		return AppSettings.Dropbox.isSyncEnabled();
	}
	
	public static boolean isSyncAuto() {
		return AppSettings.Dropbox.isSyncAuto();
	}
	
	public static boolean isWifiOnly() {
		return AppSettings.Dropbox.isSyncWifiOnly();
	}
	
	/**
	 * Example: an active mobile connection gives true when checkWifiOnly is false but false when
	 * it is true. No active network gives false either way.
	 */
	public static boolean hasNetwork(Context ctx, boolean checkWifiOnly) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean has = info != null && info.isConnected();
		if (has && checkWifiOnly) {
			has = info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return has;
	}
	
	/**
	 * Inspects only the most recent task and tests the package-name prefix of its top activity.
	 */
	public static boolean hasAnyActivity(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        boolean yes = false;
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo rti : list) {
			if (rti.topActivity.getPackageName().startsWith("com.fentaria.reader")) {
				yes = true;
				break;
			}
		}        
        return yes;
	}
	
	public static void checkSyncState(Context ctx) {
		Intent intent = new Intent(ACTION_CHECK_SYNC);
		// setPackage limits delivery to receivers inside this app; the other senders below do the
		// same.
		intent.setPackage(ctx.getPackageName());		
		ctx.sendBroadcast(intent);
	}
	
	public static void startAutoSync(Context ctx, int request) {
		Intent intent = new Intent(ACTION_START_SYNC);
		intent.putExtra(EXTRA_SYNC_INFO, request);
		intent.setPackage(ctx.getPackageName());		
		ctx.sendBroadcast(intent);
	}
   
	/**
	 * Builds the same intent as the immediate variant but sends it through the handler after
	 * after_millis.
	 */
	public static void startAutoSync(Context ctx, int request, long after_millis) {
		Intent intent = new Intent(ACTION_START_SYNC);
		intent.putExtra(EXTRA_SYNC_INFO, request);
		intent.setPackage(ctx.getPackageName());		
		broadcastDelayed(ctx, intent, after_millis);
	}

	/**
	 * The intent travels as the message object and is broadcast by handleMessage when it comes
	 * due. Nothing here cancels earlier pending messages.
	 */
	public static void broadcastDelayed(Context ctx, Intent intent, long after_millis) {
		handler.sendMessageDelayed(handler.obtainMessage(MSG_BROADCAST_INTENT, intent), after_millis);
	}
	
	public static void startManualSync(Context ctx) {
		Intent intent = new Intent(ACTION_START_SYNC);
		intent.putExtra(EXTRA_SYNC_INFO, REQUEST_MANUAL);
		intent.setPackage(ctx.getPackageName());		
		ctx.sendBroadcast(intent);
	}
   
	/**
	 * Reports a state code such as SYNC_IS_RUNNING or SYNC_IS_IDLE. The error extra is added only
	 * when err_msg is non-null.
	 */
	static void sendSyncRunningBroadcast(Context ctx, int responce, String err_msg) {
		Intent intent = new Intent(ACTION_SYNC_STATE);
		intent.putExtra(EXTRA_SYNC_INFO, responce);
		if (err_msg != null)
			intent.putExtra(EXTRA_SYNC_ERROR, err_msg);
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}
	   
	/**
	 * Always carries SYNC_RESULT together with the affected book ids, which are passed through as
	 * given.
	 */
	static void sendSyncResultBroadcast(Context ctx, long[] book_ids, String err_msg) {
		Intent intent = new Intent(ACTION_SYNC_STATE);
		intent.putExtra(EXTRA_SYNC_INFO, SYNC_RESULT);
		if (err_msg != null)
			intent.putExtra(EXTRA_SYNC_ERROR, err_msg);
		intent.putExtra(EXTRA_BOOK_IDS, book_ids);
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	/**
	 * Toasts only when sync is enabled and err_msg is one of the three known error codes; any
	 * other text returns silently. The time-difference error is shown long and the others short,
	 * each wrapped in the sync_notify_error format.
	 */
	public static void toastError(Activity act, String err_msg) {
		if (act != null && err_msg != null && err_msg.length() != 0) {
			if (isSyncEnabled()) {
				String err;
				int dur = Toast.LENGTH_SHORT;		
				if (SYNC_ERR_NETWORK_TIME_DIFF.equals(err_msg)) {
					err = act.getString(R.string.sync_notify_msg_network_time_diffs);
					dur = Toast.LENGTH_LONG;
				} else if (SYNC_ERR_NETWORK_TIME_ERR.equals(err_msg)) {
					err = act.getString(R.string.sync_notify_msg_network_time_error);
				} else if (SYNC_ERR_LOCKED_BY_SCANNER.equals(err_msg)) {
					err = act.getString(R.string.sync_notify_msg_clash_scanner);
				} else
					return;
				
		        err = act.getString(R.string.sync_notify_error, err);
		        Toast.makeText(act, err, dur).show();
			}
		}
	}
	
	/**
	 * Picks the initial back end from the saved sync setting.
	 */
	private SyncManager() {
		init(isSyncEnabled());
	}

    private BaseSyncManager mSyncManager;
    
	/**
	 * Rebuilds only when the wanted state differs from the current one. With init_dropbox true and
	 * no manager yet, the instanceof test is false, so a new DropboxManager is made. If one
	 * already exists, it and its session are kept.
	 */
	public void updateCurrentManager(boolean init_dropbox) {
		if (init_dropbox != mSyncManager instanceof DropboxManager)
			init(init_dropbox);
	}

	/**
	 * Replaces any previous manager without logging it out.
	 */
	protected void init(boolean init_dropbox) {
		if (init_dropbox) {			
			mSyncManager = new DropboxManager();
			mSyncManager.init(true);
		} else {
			mSyncManager = null;
		}
	}

	/**
	 * Has no null check, so sync must be enabled before this is called.
	 */
	public void startAuthentication(Context context) {
		mSyncManager.startAuthentication(context);
	}

	public boolean authenticationSuccessful(Context context) {
		return mSyncManager == null ? false : mSyncManager.authenticationSuccessful(context);
	}

	/**
	 * Without a back end this reports true, as createFolders does below.
	 */
	public boolean isLinked() {
		return mSyncManager == null ? true : mSyncManager.isLinked();
	}

	public void logOut(Context context) {
		if (mSyncManager != null)
			mSyncManager.logOut(context);
	}

	public String getServerSyncFolder() {
		return mSyncManager == null ? null : mSyncManager.getServerSyncFolder();
	}

	public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
		// Without a back end there are no server files, and the download, upload, remove and
		// create calls below do nothing.
		return mSyncManager == null ? Collections.<String> emptySet() : mSyncManager.getServerFilenames(serverFolderPath);
	}

	public void downloadFile(String serverPath, File localFile) throws Exception {
		if (mSyncManager != null)
			mSyncManager.downloadFile(serverPath, localFile);
	}

	public void uploadFile(File localFile, String servicePath) throws Exception {
		if (mSyncManager != null)
			mSyncManager.uploadFile(localFile, servicePath);
	}

	public void removeFile(String servicePath) throws Exception {
		if (mSyncManager != null)
			mSyncManager.removeFile(servicePath);
	}


	public boolean createFolders(String serverFolder) throws Exception {
		return mSyncManager == null ? true : mSyncManager.createFolders(serverFolder);
	}
	
	public void createFolder(String serverFolder) throws Exception {
		if (mSyncManager != null)
			mSyncManager.createFolder(serverFolder);
	}
	
	/**
	 * Without a back end there is no transfer to cancel, so only the shared flag is set.
	 */
	void abort(Handler handler) {
		if (mSyncManager == null) {
			setAbort(true);
		} else {
			mSyncManager.abort(handler);
		}
	}


}
