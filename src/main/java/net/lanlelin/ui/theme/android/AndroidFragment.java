/*
 * Base support-library fragment that binds itself to the dialog manager and its configuration.
 * Binding happens either through preAttach before the fragment is added or, for an instance made
 * by the system, in onAttach and onCreate from the saved configuration name. The is_added flag
 * lets the manager choose between adding the fragment and showing it again. Most UI hooks are
 * defaults returning null, false or no layout modes.
 */
package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.List;

import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public abstract class AndroidFragment extends Fragment implements IAndroidUiFragment {
	private IAndroidUiActivity ui_act;
	private IDialogManager dmgr;
	private IFragmentCfg cfg;
	private String cfg_name;
	private boolean is_added;
	public IAndroidUiActivity getUiActivity() {
		return this.ui_act;
	}
	public final Fragment asFragment() {
		return this;
	}
	public final IDialogManager getDlgMgr() {
		return dmgr;
	}
	public IFragmentCfg getConfig() {
		return cfg;
	}
	public void preAttach(IDialogManager dmgr, IFragmentCfg cfg) {
		this.ui_act = dmgr.getUiActivity();
		this.dmgr = dmgr;
		this.cfg = cfg;
		this.cfg_name = cfg.name;
	}
	/**
	 * When preAttach has not run, the activity and manager come from the attaching activity, and
	 * the config is looked up by any name already kept.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (ui_act == null) {
			ui_act = (IAndroidUiActivity)activity;
			dmgr = ui_act.getDlgMgr();
			if (cfg_name != null)
				cfg = dmgr.getFragmentConfig(cfg_name);
			is_added = true;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a name from preAttach, the name is read back from the state written by
		// onSaveInstanceState.
		if (cfg_name == null) {
			cfg_name = savedInstanceState.getString("cfg_name");
			cfg = dmgr.getFragmentConfig(cfg_name);
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cfg_name", cfg_name);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		is_added = false;
	}
	@Override
	public void onDetach() {
		// Clearing ui_act makes the next onAttach bind again from the activity.
		super.onDetach();
		is_added = false;
		ui_act   = null;
	}
	public boolean isUiAdded() {
		return is_added;
	}
	public void setUiAdded(boolean on) {
		is_added = on;
	}
	/**
	 * Removes the fragment only while it is attached to an activity; otherwise is_added is left as
	 * it was.
	 */
	public void close() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			is_added = false;
		}
	}
	public List<LayoutMode> getPresentationModes() {
		return Utils.ALLOWED_NONE_MODES;
	}
	public IAndroidUiFragment getGuiFragment() {
		return this;
	}
	public IAndroidUiParent getGuiParent() {
		return null;
	}
	public View getContentView() {
		return getView();
	}
	public IWidget getWidgetAt(int x, int y) {
		return null;
	}
	public void update() {
		
	}
	public void setEditMode(boolean on) {
		
	}
	public List<LayoutMode> getLayoutModes() {
		
		return Utils.ALLOWED_NONE_MODES;
	}
	public boolean interceptBackPressed() {
		return false;
	}
	/**
	 * A background value of "keep" leaves the view's current background; any other value, or none,
	 * replaces it with the drawable from Utils.getBackground.
	 */
	protected final void setBackground(View view, GUIObject obj) {
		if (!"keep".equals(obj.getString("background", ""))) {
			if (view != null) {
				view.setBackgroundDrawable(Utils.getBackground(getActivity(), obj));
			}
		}
	}
	protected final void setBackground(View view) {
		setBackground(view, getConfig());
	}

}
