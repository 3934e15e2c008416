/*
 * Forwards any broadcast it receives to each widget provider with at least one instance on screen.
 * Delivery goes through an alarm set about three seconds ahead.
 */
package com.cyvevo.reader.appwidgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ReaderAppwidgetReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Utils.checkInstalledOnScreen(context, OneCoverLastReadProvider.class)) {
			sendActionInAppw(context, intent.getAction(), new ComponentName(context, OneCoverLastReadProvider.class));
		}
		if (Utils.checkInstalledOnScreen(context, LastReadStackScrollableProvider.class)) {
			sendActionInAppw(context, intent.getAction(), new ComponentName(context, LastReadStackScrollableProvider.class));
		}		
	}
	
	private void sendActionInAppw(Context context, String action, ComponentName componentName) {
		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// A new explicit intent that carries only the action. The incoming intent's data and
		// extras are not forwarded.
		Intent i = new Intent(action);
		i.setComponent(componentName);
		
		// Request code 0 with the same action and component yields an equal PendingIntent, so
		// setting the alarm again within the delay replaces the pending one and pushes delivery
		// back.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
		// RTC_WAKEUP fires even if the device is asleep.
		m.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pi);
	}
}
