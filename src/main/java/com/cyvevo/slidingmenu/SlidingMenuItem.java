/*
 * Lists the side menu's entries, each tying a menu row's view id to a target activity class name
 * and the flag read by BaseSlidingActivity.onBackPressed. get maps a clicked row id back to an
 * entry, and start launches that entry's activity by name with a fade, then finishes the calling
 * activity.
 */
package com.cyvevo.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;

import com.jeremyfeinstein.slidingmenu.lib.R;

public enum SlidingMenuItem {

	/**
	 * Pairs such as BOOK_STORE_PRIMARY and BOOK_STORE_SECONDARY share a view id and class and
	 * differ only in the flag; get always resolves the shared id to the one declared first.
	 */
	LIBRARY(R.id.menu_item_library, false, "com.cyvevo.bookstall.LibraryActivity"),
	FOLDERS(R.id.menu_item_folders, true, "com.cyvevo.bookstall.simpleandroid.FoldersActivity"),
	BOOK_STORE_PRIMARY(R.id.menu_item_bookstore, true, "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity"), 
	BOOK_STORE_SECONDARY(R.id.menu_item_bookstore, false, "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity"),
	NETWORK_LIBRARIES(R.id.menu_item_networklibraries, true, "com.cyvevo.opds.OpdsActivity"),
	READRATE(R.id.menu_item_readrate, true, "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity"),
	READRATE_URL(R.id.menu_item_readrate, false, "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity"),
	SETTINGS(R.id.menu_item_settings, true, "com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity"), 
	ADOBE_DRM(R.id.menu_item_adobedrm, true, "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity"),
	ABOUT(R.id.menu_item_about, true, "com.cyvevo.bookutils.activities.AboutActivity");

	private final int viewId;
	private final String className;
	private final boolean isStartLibrary;
	
	private SlidingMenuItem(int viewId, boolean isStartLibrary, String className) {
		this.viewId = viewId;
		this.isStartLibrary = isStartLibrary;
		this.className = className;
	}

	public int getViewId() {
		return viewId;
	}
	
	public boolean isStartLibrary() {
		return isStartLibrary;
	}
	
	/**
	 * Linear scan in declaration order; an id matching no entry throws a RuntimeException.
	 */
	public static SlidingMenuItem get(int viewId) {
		for (SlidingMenuItem item : SlidingMenuItem.values()) {
			if (viewId == item.getViewId()) {
				return item;
			}
		}
		throw new RuntimeException("Unknown resId: " + viewId);
	}
	
	/**
	 * The caller is finished right after the launch, so switching items replaces the current
	 * screen rather than stacking on it.
	 */
	public static void start(Activity from, SlidingMenuItem slidingMenuItem) {
		ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(from, R.anim.fade_in, R.anim.fade_out);
		Intent intent = SlidingMenuItem.getIntent(from, slidingMenuItem);
		ActivityCompat.startActivity(from, intent, options.toBundle());
		from.finish();
	}
	
	public static Intent getIntent(Activity from, SlidingMenuItem slidingMenuItem) {
		Intent intent = new Intent();
		// The class is named by string within the caller's own package, so a target absent from
		// the app fails only at launch; CLEAR_TOP with SINGLE_TOP brings an existing instance
		// forward and clears the activities above it.
		intent.setClassName(from, slidingMenuItem.className);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
}
