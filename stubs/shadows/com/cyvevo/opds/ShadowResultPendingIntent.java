/*
 * Sending a PendingIntent recorded by ShadowResultActivity posts an onActivityResult call on the
 * main looper. Its data holds the creation extras plus the extras passed to send.
 */
package com.cyvevo.opds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Android's part that Robolectric lacks: sending an activity-result PendingIntent (see
 * ShadowResultActivity) calls the activity's onActivityResult on the main thread. Every other
 * PendingIntent is sent as Robolectric does.
 */
@Implements(PendingIntent.class)
public class ShadowResultPendingIntent extends ShadowPendingIntent {
	@RealObject
	private PendingIntent mReal;

	@Implementation
	protected void send() throws PendingIntent.CanceledException {
		send(null, 0, null);
	}

	@Implementation
	protected void send(int code) throws PendingIntent.CanceledException {
		send(null, code, null);
	}

	@Implementation
	protected void send(Context context, int code, Intent intent) throws PendingIntent.CanceledException {
		final Object[] target;
		synchronized (ShadowResultActivity.RESULTS) {
			target = ShadowResultActivity.RESULTS.get(mReal);
		}
		if (target == null) {
			super.send(context, code, intent);
			return;
		}
		final Intent data = new Intent(getSavedIntent());
		data.setAction(null);
		data.setPackage(null);
		if (intent != null)
			data.putExtras(intent);
		final int resultCode = code;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				shadowOf((Activity) target[0]).callOnActivityResult((Integer) target[1], resultCode, data);
			}
		});
	}
}
