/*
 * Side menu fragment that shows one row per menu item, marks the current one and reports clicks to
 * its host activity. The current item travels in the arguments as its enum name, set by
 * newInstance and read back with valueOf both when the view is built and on every click. The host
 * must implement MenuFragmentCallback, since onAttach casts it.
 */
package com.cyvevo.slidingmenu.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.jeremyfeinstein.slidingmenu.lib.R;
import com.cyvevo.settings.AppSettings;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class SlidingMenuFragment extends SherlockFragment implements
		View.OnClickListener {

	private static final String EXTRA_CURRENT_ITEM_RESOURCE = "currentItemResource";

	public static SlidingMenuFragment newInstance(SlidingMenuItem menuItem) {
		SlidingMenuFragment frag = new SlidingMenuFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_CURRENT_ITEM_RESOURCE, menuItem.name());
		frag.setArguments(args);
		return frag;
	}

	public interface MenuFragmentCallback {
		void onMenuFragmentItemClicked(SlidingMenuItem fromMenuItem, SlidingMenuItem toMenuItem);
	}

	private MenuFragmentCallback mMenuFragmentCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement the callback.
		mMenuFragmentCallback = (MenuFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sliding_menu_frame, null);

		// The bookstore row and its divider are hidden on German-language devices whose product
		// name matches Util's constant, or whenever the resource flag turns the item off.
		if ((Util.isSurfpadDevice() && Util.isGermanLocalLanguage()) || !Util.isSupportBookstoreMenuItem(getSherlockActivity())) {
			v.findViewById(R.id.menu_item_bookstore).setVisibility(View.GONE);
			v.findViewById(R.id.menu_item_bookstore_divider).setVisibility(View.GONE);
		}

		if(!AppSettings.ReadRate.isEnabled()) {
			v.findViewById(R.id.menu_item_readrate).setVisibility(View.GONE);
			v.findViewById(R.id.menu_item_readrate_divider).setVisibility(View.GONE);
		}

		SlidingMenuItem curItem = SlidingMenuItem.valueOf(getArguments()
				.getString(EXTRA_CURRENT_ITEM_RESOURCE));
		// Rows shared by two entries get the same listener set twice, which still leaves one
		// listener on that view.
		for (SlidingMenuItem item : SlidingMenuItem.values()) {
			v.findViewById(item.getViewId()).setOnClickListener(this);
		}
		updateMarks(v, curItem);
		return v;
	}

	@Override
	public void onClick(View v) {
		SlidingMenuItem curItem = SlidingMenuItem.valueOf(getArguments()
				.getString(EXTRA_CURRENT_ITEM_RESOURCE));
		// The clicked view's id goes through SlidingMenuItem.get, so a shared row always reports
		// the first entry declared with that id.
		mMenuFragmentCallback.onMenuFragmentItemClicked(curItem, SlidingMenuItem.get(v.getId()));
	}

	/**
	 * Hides the mark in every row, then shows it only in the current item's row, so exactly one
	 * mark is visible.
	 */
	private void updateMarks(View root, SlidingMenuItem curItem) {
		for (SlidingMenuItem item : SlidingMenuItem.values()) {
			root.findViewById(item.getViewId())
					.findViewById(R.id.menu_item_mark)
					.setVisibility(View.INVISIBLE);
		}
		root.findViewById(curItem.getViewId()).findViewById(R.id.menu_item_mark)
				.setVisibility(View.VISIBLE);
	}
}
