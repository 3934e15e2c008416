/*
 * Shows a three-page dialog for editing which directories are scanned: a folder page and two list
 * pages, built lazily by the inner pager adapter. On attach, the host activity serves as the
 * preference manager and is asked to create a working preference that the pages edit. The second
 * button writes that working copy to shared preferences and restarts the scanner service only if
 * it differs from what was stored. Tearing down the view destroys the working copy, and the static
 * instance lets package code dismiss a dialog that is showing.
 */
package com.cyvevo.bookstall.simpleandroid.scan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;
import com.cyvevo.bookstall.R;

public class ScanDirectoryDialog extends SherlockDialogFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Holds the page to open on, and is rewritten on each page change so a recreated dialog
	 * reopens on the last page viewed.
	 */
	private static final String EXTRA_CURENT_PAGE = "extra.curent.page";
	public static final String WHO = "dlg.scan_directory";

	private ViewPager mPager;
	private ScanPrefsPageAdapter mAdapter;
	private IScanDirectoryPreferenceManager mIScanDirectoryPreferenceManager;

	/**
	 * Clamps the page into the pager's range 0..2, so -1 opens page 0 and 5 opens page 2.
	 */
	public static ScanDirectoryDialog newInstance(int page) {
		if (page < 0) {
			page = 0;
		} else if (page > 2) {
			page = 2;
		}
		Bundle args = new Bundle();
		args.putInt(EXTRA_CURENT_PAGE, page);
		return newInstance(args);
	}

	public static ScanDirectoryDialog newInstance(Bundle args) {
		ScanDirectoryDialog dialog = new ScanDirectoryDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the manager interface, or this cast throws
		// ClassCastException.
		mIScanDirectoryPreferenceManager = (IScanDirectoryPreferenceManager) activity;
		// Must happen before any page reads the working preference, which is why it is done at
		// attach time rather than when the view is created.
		mIScanDirectoryPreferenceManager.createScanDirectoryPreference();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_dlg_scan_directory, null);

		mPager = (ViewPager) v.findViewById(R.id.pager);
		// Uses the child fragment manager so the page fragments belong to this dialog rather than
		// to the activity.
		mAdapter = new ScanPrefsPageAdapter(getChildFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(getArguments().getInt(EXTRA_CURENT_PAGE));
		mPager.setOnPageChangeListener(this);

		v.findViewById(android.R.id.button1).setOnClickListener(this);
		v.findViewById(android.R.id.button2).setOnClickListener(this);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Recorded here and cleared in onDestroyView, so dismissIfShown acts only while a view
		// exists.
		sInstance = this;
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		setWindowLayoutParams();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the unsaved working copy and its listeners, so the next attach reads fresh values
		// from storage.
		mIScanDirectoryPreferenceManager.destroyScanDirectoryPreference();
		sInstance = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes the size so the dialog follows rotation.
		setWindowLayoutParams();
	}

	/**
	 * Sizes the dialog as a percentage of the display, using integer division; with a
	 * 1000-pixel-wide display and a width resource of 80, the width is 1000 * 80 / 100 = 800.
	 */
	private void setWindowLayoutParams() {
		DisplayMetrics metrics = new DisplayMetrics();
		getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels * getResources().getInteger(R.integer.sa_scan_dialog_width) / 100;
		int height = metrics.heightPixels * getResources().getInteger(R.integer.sa_scan_dialog_height) / 100;

		Window window = getDialog().getWindow();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(window.getAttributes());
		lp.width = width;
		lp.height = height;
		window.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The first button closes the dialog without saving, so the edits are discarded when the
		// view is destroyed.
		if (android.R.id.button1 == id) {
			dismiss();
		} else if (android.R.id.button2 == id) {
			SharedPreferences prefs = GlobalUtils.getSharedPreference();
			// Read before the write below, so the comparison is against what was stored, not
			// against what was just saved.
			ScanDirectoryPreference oldPref = ScanDirectoryPreference.readFrom(prefs);
			ScanDirectoryPreference newPref = (ScanDirectoryPreference) mIScanDirectoryPreferenceManager
					.getScanDirectoryPreference();

			ScanDirectoryPreference.writeTo(prefs, newPref);
			// Restarts the service only when the saved directories actually changed.
			if (!oldPref.equals(newPref)) {

				GlobalUtils.relaunchBookscannerServiceForce(GlobalUtils.getApplication());
			}
			dismiss();
		}
	}

	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Saved into the arguments bundle, which survives recreation, unlike the pager.
		getArguments().putInt(EXTRA_CURENT_PAGE, position);
		if (mAdapter != null) {
			// getItem returns the cached fragment for this position, creating it if none exists,
			// so the refresh reaches the fragment that is being shown.
			Fragment frag = mAdapter.getItem(position);
			if (frag != null) {
				if (frag instanceof ScanFolderFragment) {
					((ScanFolderFragment) frag).notifyDataSetChanged();
				} else if (frag instanceof ScanListFragment) {
					((ScanListFragment) frag).notifyDataSetChanged();
				}
			}
		}
	}

	private static ScanDirectoryDialog sInstance;

	static void dismissIfShown() {
		if (sInstance != null)
			sInstance.dismiss();
	}

	/**
	 * Keeps one fragment per page in mFrags so the dialog can reach the live pages; position 0 is
	 * the folder page, and positions 1 and 2 are list pages created with true and false.
	 */
	private class ScanPrefsPageAdapter extends FragmentPagerAdapter {

		private static final int FRAG_COUNT = 3;
		private Fragment[] mFrags = new Fragment[FRAG_COUNT];
		private int[] mTitleRes = { R.string.dlg_scandir_folders, R.string.dlg_scandir_whitelist,
				R.string.dlg_scandir_blacklist };

		public ScanPrefsPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Creates each page once; later calls return the same instance.
			if (mFrags[position] == null) {
				switch (position) {
				case 0:
					mFrags[position] = ScanFolderFragment.newInstance();
					break;
				case 1:
					mFrags[position] = ScanListFragment.newInstance(true);
					break;
				case 2:
					mFrags[position] = ScanListFragment.newInstance(false);
					break;
				}
			}
			return mFrags[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base adapter may return a fragment restored by the fragment manager instead of
			// calling getItem, so the cache is overwritten with the one actually attached.
			Fragment frag = (Fragment) super.instantiateItem(container, position);
			mFrags[position] = frag;
			return frag;
		}

		@Override
		public int getCount() {
			return FRAG_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getText(mTitleRes[position]);
		}
	}
}
