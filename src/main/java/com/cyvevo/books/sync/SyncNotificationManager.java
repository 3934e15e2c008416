/*
 * Shows one sync status notification under a fixed tag and id, so each post replaces the previous
 * one. After cancel, notify stays silent until forceNotify posts again and clears the flag.
 */
package com.cyvevo.books.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class SyncNotificationManager {
	private static final String TAG = SyncNotificationManager.class.getSimpleName();
	private static final int NOTIFICATION_ID = 985679105;

	/**
	 * Set by cancel and cleared by forceNotify; shared by every caller in the process.
	 */
	private static boolean sWasCanceled;

	private SyncNotificationManager() {		
	}
	
	public static void notify(Context context, int iconId, CharSequence contentTitle,
			CharSequence contentText, boolean showProgress) {
		if (!sWasCanceled)
			forceNotify(context, iconId, contentTitle, contentText, showProgress);
	}
	
	public static void forceNotify(Context context, int iconId, CharSequence contentTitle,
			CharSequence contentText, boolean showProgress) {
		sWasCanceled = false;
		// setProgress(0, 0, true) shows an indeterminate bar. The content intent wraps an empty
		// broadcast, and auto-cancel dismisses the notification on tap.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(iconId)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentIntent(PendingIntent.getBroadcast(context, 0,
						new Intent(), 0))
				.setProgress(0, 0, showProgress)
				.setAutoCancel(true);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(TAG, NOTIFICATION_ID, builder.build());
	}

	public static void cancel(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(TAG, NOTIFICATION_ID);
		sWasCanceled = true;
	}

}
