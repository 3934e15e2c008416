/*
 * Routes broadcasts: network, time and sync actions go to SyncReceiver, every other action to the
 * book scanner, unless storage is missing or autoscan is off. The process is killed 3 seconds
 * after the last broadcast handled.
 */
package com.cyvevo.reader;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.BookScannerReceiver;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.sync.SyncReceiver;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.util.Utils;

import java.util.List;

public class LightReceiver extends BroadcastReceiver
{
	private static final int MSG_KILL_PROCESS = 3000;
	private static final String TAG = "LightReceiver";
	/**
	 * Static and so shared by all broadcasts: each one cancels the pending kill and re-arms it
	 * when it finishes.
	 */
	private static Handler sHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what ) {
			case MSG_KILL_PROCESS:
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			}
		}
	};
	
	public void onReceive(Context context, Intent intent)
	{
		sHandler.removeMessages(MSG_KILL_PROCESS);
		
		// MODE_MULTI_PROCESS makes values written by other processes visible here.
		SharedPreferences prefs = context.getSharedPreferences(
				"settings", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor spe = prefs.edit();
		// The finally block commits the edits and schedules the kill on every early return too.
		try {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
	
			boolean network_event = ConnectivityManager.CONNECTIVITY_ACTION.equals(action);
			boolean time_event = Intent.ACTION_TIME_CHANGED.equals(action)
					|| Intent.ACTION_TIMEZONE_CHANGED.equals(action);
			boolean register_event = "com.fentaria.reader.intent.action.CHECK_SYNC".equals(action)
					|| "com.fentaria.reader.intent.action.START_SYNC".equals(action);
	
			if (network_event || time_event || register_event) {
				boolean has_service = false;
				if (time_event) {
					spe.remove("net_time_dif");
					// A time change is forwarded only when online; network and sync events are
					// forwarded only while a process named after the package runs.
					if (!Utils.isInternetConnected(context)) {
						return;
					}
					has_service = true;
				}
	
				if(!has_service) {
					has_service = isDataHolderProcessWork(context);
				}
				if(has_service) {
					Intent i = new Intent("com.fentaria.reader.intent.action.SYNC_INTENT");
					i.setClass(context, SyncReceiver.class);
					i.putExtra(Intent.EXTRA_INTENT, intent);
					context.sendBroadcast(i);
				}
			} else {
				if (!GlobalUtils.isDbStorageMounted()) { // database should exists
					return;
				}
				if(!prefs.getBoolean(AppSettings.Scanner.AUTOSCAN_ENABLED, true)) {
					return ; //ignore intent when autoscan is disabled in options
				}
	
				if ("android.hardware.usb.action.USB_STATE".equals(action)) {
					boolean connected = extras.getBoolean("connected");
					// Defaults to true, so a first event reporting disconnected counts as a
					// change.
					boolean lastConnected = prefs.getBoolean("usb_connected", true);
					spe.putBoolean("usb_connected", connected);
					// A change in USB connection starts the scan service and is not forwarded.
					if (connected != lastConnected) {
						Intent i = new Intent("com.fentaria.reader.bookscanner.action.SCANNER_SCAN", null, context,
								ReaderDataService.class);
						context.startService(i);
						return;
					}
				}
				Intent i = new Intent("com.fentaria.reader.intent.action.SCAN_INTENT");
				i.putExtra(Intent.EXTRA_INTENT, intent);
				i.setClass(context, BookScannerReceiver.class);
				context.sendBroadcast(i);
			}
		} finally{
			spe.commit();
			sHandler.sendEmptyMessageDelayed(MSG_KILL_PROCESS, 3000);
		}
	}
	
	/**
	 * True when a running process has exactly the package name; false when the manager or its list
	 * is unavailable.
	 */
	private boolean isDataHolderProcessWork(Context context) {
		String dataHolderProcName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(am != null ) {
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			if( procInfos != null ) {
				for( ActivityManager.RunningAppProcessInfo rapi : procInfos ) {
					if( dataHolderProcName.equals( rapi.processName )) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
