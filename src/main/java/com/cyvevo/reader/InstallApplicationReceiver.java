/*
 * Handles package broadcasts to learn whether one specific package got installed after a saved
 * click time. The receiver disables itself, and marks the click time as done, once that package is
 * present, the time is unset, or more than two hours have passed.
 */
package com.cyvevo.reader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

public class InstallApplicationReceiver extends BroadcastReceiver {
	
	// Watches package installs; disables itself once Lingvo Market is installed
	// or the saved click time is missing or too old.
	@Override
	public void onReceive(Context context, Intent intent) {
		// With an initialization error the process is ended instead of handling the intent.
		if(GlobalUtils.getInitializationError() != null)
		{
			Log.e("InstallApplicationReceiver", "<onReceive> ignoring intent since we have initialization error");
			System.exit(-1);
			return;
		}

		Uri uri = intent.getData();
		if (uri != null) {
			// For a package URI the scheme-specific part is the package name.
			String packageName = uri.getSchemeSpecificPart();
			long savedClickTime = GlobalUtils.loadTimeAbbyyLingvoClick();
			long currentTime = System.currentTimeMillis();
			// A value of 0 or less, or the Long.MAX_VALUE that disableComponent writes, means no
			// click is pending.
			if (savedClickTime <= 0 || savedClickTime == Long.MAX_VALUE) {
				disableComponent(context);
			}
			
			if (packageName.equals("com.abbyy.mobile.lingvo.market")) {
				GA_TrackerCommands.applicationEvent(GA_TrackerName.Reader_LingvoInstallation, "installed", null);
				disableComponent(context);
			} else {
				// E.g. a click three hours ago gives 10800 s, above the 7200 s limit; abs also
				// covers a clock set backwards.
				long diffSec = Math.abs(currentTime - savedClickTime) / 1000;
				if (diffSec > 2*3600) {
					disableComponent(context);
				}
			}
		}
		
		
		// Whatever the intent was, the receiver is disabled if the package is already installed.
		try {
			context.getPackageManager().getApplicationInfo("com.abbyy.mobile.lingvo.market", 0 );
			disableComponent(context);
		} catch( PackageManager.NameNotFoundException e ){
			e.printStackTrace();
		}
		
	}
	
	private void disableComponent(Context context) {
		GlobalUtils.saveTimeAbbyyLingvoClick(Long.MAX_VALUE);
		PackageManager packageManager = context.getPackageManager();
		final ComponentName componentName = new ComponentName(context, InstallApplicationReceiver.class);
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
	
}
