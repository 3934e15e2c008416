/*
 * Keeps a sync menu item in step with the sync state. While syncing, the item is disabled and
 * shows an animated icon. Otherwise it is re-enabled, shows the static icon, and any dialog tagged
 * "sync_progress_dialog" is dismissed. A null item changes nothing, and the dialog is not
 * dismissed either.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.SyncProgressDialog;

public class SimpleUtils {

	static void updateSyncItem(boolean syncNow, MenuItem syncItem, Context context, FragmentManager fm) {
		if (syncItem != null) {
			syncItem.setEnabled(!syncNow);
			if (!syncNow) {
				syncItem.setIcon(R.drawable.sa_ic_menu_sync_off);
				handleSyncProgressDialog(fm);
			} else {
				// The cast needs the sa_ic_menu_sync_progress drawable to be an animation list;
				// start() must run for the frames to play.
				AnimationDrawable ic = (AnimationDrawable) context.getResources().getDrawable(R.drawable.sa_ic_menu_sync_progress);
				syncItem.setIcon(ic);
				ic.start();
			}
		}
	}

	static void handleSyncProgressDialog(FragmentManager fm) {
		SyncProgressDialog d = (SyncProgressDialog) fm.findFragmentByTag("sync_progress_dialog");
		if (d != null) {
			d.dismiss();
		}
	}
}
