/*
 * Stands for EasyTracker of the Google Analytics SDK v3 for Android, which no registry serves:
 * a plain stand-in that takes the hits the app sends, logs them and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		GoogleAnalytics.getInstance(context);
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void send(Map<String, String> hit) {
		Log.d("EasyTracker", "not sent: " + hit);
	}
}
