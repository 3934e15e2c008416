/*
 * Base activity that pairs a sliding side menu with a custom action bar and turns menu clicks into
 * activity switches. onCreate installs the menu frame, fills it with a SlidingMenuFragment built
 * from slidingMenuItem, tunes the SlidingMenu and creates the action bar helper. The fragment
 * reports clicks back through onMenuFragmentItemClicked, which closes the menu and, for a
 * different item, starts that item's activity and finishes this one. Every action bar method
 * forwards to mCustomActionBarHelper, so they work only after onCreate has built it.
 */
package com.cyvevo.slidingmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.cyvevo.slidingmenu.internal.SlidingMenuFragment;

public class BaseSlidingActivity extends SlidingFragmentActivity implements
		SlidingMenuFragment.MenuFragmentCallback, ICustomActionBarHelper {

	/**
	 * Item this activity stands for, which sets the marked menu row and the back behaviour;
	 * onCreate passes it to SlidingMenuFragment.newInstance, which reads its name, so it must be
	 * non-null before onCreate runs.
	 */
	protected SlidingMenuItem slidingMenuItem;

	public void setSlidingMenuItem(SlidingMenuItem slidingMenuItem) {
		this.slidingMenuItem = slidingMenuItem;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installs the layout holding R.id.menu_frame, which has to exist before
		// updateSlidingMenuFragment replaces into it.
		setBehindContentView(R.layout.menu_frame);

		updateSlidingMenuFragment();

		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(1);
		sm.setTouchmodeMarginThreshold(5);
		setSlidingActionBarEnabled(true);

		// The helper is created last, so the delegating methods below can be used only once
		// onCreate has reached this point.
		mCustomActionBarHelper = new CustomActionBarHelper(
				getSupportActionBar());
		mCustomActionBarHelper.setCustomView(R.layout.custom_actionbar_home);

	}

	@Override
	public void onBackPressed() {
		// Back from a hidden menu with an empty fragment back stack returns to LIBRARY when the
		// current item's flag asks for it; e.g. on FOLDERS (true) this starts LIBRARY and
		// finishes, while on LIBRARY (false) it falls through to default back handling.
		if (!getSlidingMenu().isMenuShowing()
				&& getSupportFragmentManager().getBackStackEntryCount() == 0
				&& slidingMenuItem.isStartLibrary()) {
			SlidingMenuItem.start(this, SlidingMenuItem.LIBRARY);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button opens or closes the menu.
		case android.R.id.home:
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMenuFragmentItemClicked(SlidingMenuItem fromMenuItem,
			SlidingMenuItem toMenuItem) {
		// The menu closes in every case; items are compared as enum constants, so tapping the
		// bookstore row while on BOOK_STORE_SECONDARY still restarts, since the fragment maps that
		// row to BOOK_STORE_PRIMARY.
		getSlidingMenu().showContent();
		if(!fromMenuItem.equals(toMenuItem)) {
			SlidingMenuItem.start(this, toMenuItem);
		}
	}

	private CustomActionBarHelper mCustomActionBarHelper;

	public void setCustomView(int resId) {
		mCustomActionBarHelper.setCustomView(resId);
	}

	public void setActionbarToogleIcon(int resId) {
		mCustomActionBarHelper.setActionbarToogleIcon(resId);
	}

	public void setActionbarToogleIcon(Drawable icon) {
		mCustomActionBarHelper.setActionbarToogleIcon(icon);
	}

	public ImageView getActionbarToogleIcon() {
		return mCustomActionBarHelper.getActionbarToogleIcon();
	}

	public void setActionbarIcon(int resId) {
		mCustomActionBarHelper.setActionbarIcon(resId);
	}

	public void setActionbarIcon(Drawable icon) {
		mCustomActionBarHelper.setActionbarIcon(icon);
	}

	public ImageView getActionbarIcon() {
		return mCustomActionBarHelper.getActionbarIcon();
	}

	public void setActionbarTitle(int resId) {
		mCustomActionBarHelper.setActionbarTitle(resId);
	}

	public void setActionbarTitle(CharSequence title) {
		mCustomActionBarHelper.setActionbarTitle(title);
	}

	public TextView getActionbarTitle() {
		return mCustomActionBarHelper.getActionbarTitle();
	}

	public void setActionbarSubtitle(int resId) {
		mCustomActionBarHelper.setActionbarSubtitle(resId);
	}

	public void setActionbarSubtitle(CharSequence subtitle) {
		mCustomActionBarHelper.setActionbarSubtitle(subtitle);
	}

	public TextView getActionbarSubtitle() {
		return mCustomActionBarHelper.getActionbarSubtitle();
	}

	public void setActionbarBackground(Context context, int resId) {
		mCustomActionBarHelper.setActionbarBackground(context, resId);
	}

	public void setActionbarBackground(Drawable background) {
		mCustomActionBarHelper.setActionbarBackground(background);
	}

	public void setActionbarHomeBackground(int resId) {
		mCustomActionBarHelper.setActionbarHomeBackground(resId);
	}

	public void setActionbarHomeBackground(Drawable background) {
		mCustomActionBarHelper.setActionbarHomeBackground(background);
	}

	public void setActionbarHomeEnabled(boolean enabled) {
		mCustomActionBarHelper.setActionbarHomeEnabled(enabled);
	}

	@Override
	public void onActionbarHomeClicked(View v) {
		getSlidingMenu().toggle();
	}
	
	/**
	 * Builds a fresh menu fragment marked with the current slidingMenuItem and swaps it into the
	 * menu frame; commit is asynchronous, so the new fragment appears once the transaction runs.
	 */
	public void updateSlidingMenuFragment() {
		SlidingMenuFragment mFrag = SlidingMenuFragment.newInstance(slidingMenuItem);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, mFrag).commit();
	}
}
