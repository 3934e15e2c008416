package com.cyvevo.opds;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Android's part that Robolectric lacks: Activity.createPendingResult (null there). Returns a
 * PendingIntent that ShadowResultPendingIntent delivers to the activity's onActivityResult with the
 * request code, the result code and the data given to send(), as Android does.
 */
@Implements(Activity.class)
public class ShadowResultActivity extends ShadowActivity {
	static final Map<PendingIntent, Object[]> RESULTS = new WeakHashMap<PendingIntent, Object[]>();

	@RealObject
	private Activity mReal;

	@Implementation
	protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
		Intent marker = new Intent("android.activity.RESULT." + System.identityHashCode(mReal) + "." + requestCode)
				.setPackage(mReal.getPackageName());
		if (data != null)
			marker.putExtras(data);
		PendingIntent pi = PendingIntent.getBroadcast(mReal, requestCode, marker, flags | PendingIntent.FLAG_MUTABLE);
		synchronized (RESULTS) {
			RESULTS.put(pi, new Object[] { mReal, requestCode });
		}
		return pi;
	}
}
