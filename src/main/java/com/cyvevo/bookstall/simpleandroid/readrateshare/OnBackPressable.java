package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.support.v4.app.FragmentManager;

/**
 * Implemented by fragments that handle the Back button themselves; the manager is passed in so
 * they can pop the stack.
 */
public interface OnBackPressable {
	/**Called when Back button pressed
	 * @return true if onBackPressed() was processed
	 * */
	public boolean onBackPressed(FragmentManager fragmentManager);
}
