/*
 * A base for reader fragments that are not dialogs, giving them the theme UI fragment contract
 * with mostly empty or none-mode answers. It tracks whether it is added to the activity: onAttach
 * sets the flag, and onDestroy and onDetach clear it, while setUiAdded can override it. close and
 * getDlgMgr go through the hosting ReaderActivity and do nothing or return null once detached.
 * Subclasses supply the config and checkState.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyvevo.bookviewer.ReaderActivity;

import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiActivity;
import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public abstract class StateFragment extends Fragment implements IAndroidUiFragment {
	/**
	 * True from onAttach until onDestroy or onDetach, unless setUiAdded changes it.
	 */
	private boolean is_added;

	public final ReaderActivity getReaderActivity() {
		return (ReaderActivity) getActivity();
	}

	@Override
	public IAndroidUiActivity getUiActivity() {
		return (IAndroidUiActivity)getActivity();
	}

	@Override
	public final Fragment asFragment() {
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		is_added = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		is_added = false;
	}

	/**
	 * Final so subclasses cannot skip clearing is_added on detach.
	 */
	@Override
	public final void onDetach() {
		super.onDetach();
		is_added = false;
	}

	@Override
	public boolean isUiAdded() {
		return is_added;
	}

	@Override
	public void setUiAdded(boolean on) {
		is_added = on;
	}

	@Override
	public void close() {
		ReaderActivity ract = getReaderActivity();
		// Removal is left to the activity. Once detached there is no activity, and close does
		// nothing.
		if (ract != null)
			ract.stopStateFragment(this);
	}

	@Override
	public DialogManager getDlgMgr() {
		ReaderActivity ract = getReaderActivity();
		// Null when the fragment is detached, so callers must handle that.
		return ract == null ? null : ract.dmgr;
	}

	@Override
	public List<LayoutMode> getPresentationModes() {
		// Like getLayoutModes, this offers no presentation modes.
		return Utils.ALLOWED_NONE_MODES;
	}
	
	@Override
	public IAndroidUiFragment getGuiFragment() {
		return this;
	}
	
	@Override
	public IAndroidUiParent getGuiParent() {
		return null;
	}

	@Override
	public View getContentView() {
		return getView();
	}

	@Override
	public IWidget getWidgetAt(final int x, final int y) {
		return null;
	}

	@Override
	public void update() {
	}

	@Override
	public void setEditMode(boolean on) {
	}

	@Override
	public List<LayoutMode> getLayoutModes() {
		return Utils.ALLOWED_NONE_MODES;
	}

	@Override
	public abstract IFragmentCfg getConfig();
	
	@Override
	public boolean interceptBackPressed() {
		return false;
	}

	public abstract void checkState();

	/** A horizontal progress bar centred in the reader frame, as the drag and scaling states show. */
	static ProgressBar newProgressBar(Context ctx) {
		ProgressBar pbar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// The margins are in pixels, not density-independent units.
		lp.setMargins(20, 20, 20, 20);
		pbar.setLayoutParams(lp);
		return pbar;
	}
}
