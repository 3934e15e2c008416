/*
 * Stands for SlidingFragmentActivity of the SlidingMenu library (ActionBarSherlock flavour),
 * which no registry serves: a SherlockFragmentActivity whose window content sits on a
 * SlidingMenu, with a behind view set by setBehindContentView. Only the members the app calls.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = true;
	private boolean mAttached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		attachSlidingMenu();
	}

	/**
	 * Puts the window's content (with the action bar when sliding action bar is enabled) above the
	 * menu.
	 */
	private void attachSlidingMenu() {
		if (mAttached) {
			return;
		}
		mAttached = true;
		TypedArray a = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		int background = a.getResourceId(0, 0);
		a.recycle();
		ViewGroup parent = mSlidingActionBarEnabled ? (ViewGroup) getWindow().getDecorView()
				: (ViewGroup) super.findViewById(android.R.id.content);
		View[] children = new View[parent.getChildCount()];
		for (int i = 0; i < children.length; i++) {
			children[i] = parent.getChildAt(i);
		}
		parent.removeAllViews();
		ViewGroup above = (ViewGroup) mSlidingMenu.getContent();
		for (View child : children) {
			above.addView(child);
		}
		if (background != 0) {
			above.setBackgroundResource(background);
			mSlidingMenu.getMenu().setBackgroundResource(background);
		}
		parent.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		// the behind view is reachable before it joins the window
		return v != null || mSlidingMenu == null ? v : mSlidingMenu.findViewById(id);
	}

	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		mSlidingActionBarEnabled = slidingActionBarEnabled;
	}

	@Override
	public void onBackPressed() {
		if (mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}
