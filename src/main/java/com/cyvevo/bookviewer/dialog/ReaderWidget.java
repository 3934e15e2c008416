/*
 * Base class for reader widgets that sit inside a theme UI parent instead of being Android
 * fragments. `initialize` stores the dialog manager, parent and config, then replays a
 * fragment-like start: `onCreate`, then `onCreateView` (with the parent's content view as
 * container when it is a ViewGroup), then `onViewCreated` only if a view was returned. Subclasses
 * override these template methods. The returned view is what `getContentView` gives, and the
 * activity always comes from the dialog manager.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.ReaderActivity;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.model.IWidget;

public abstract class ReaderWidget implements ReaderUiItem {
	private DialogManager dmgr;
	private IAndroidUiParent parent;
	private View view;
	private IWidget cfg;
	/**
	 * `dmgr` must not be null, since its activity supplies the layout inflater. A null parent just
	 * leaves the container null.
	 */
	static void initialize(ReaderWidget inst, IAndroidUiParent parent, DialogManager dmgr, IWidget cfg) {
		inst.dmgr = dmgr;
		ViewGroup root_vport = null;
		inst.parent = parent;
		if (parent != null && parent.getContentView() instanceof ViewGroup)
			root_vport = (ViewGroup) parent.getContentView();
		inst.cfg = cfg;
		inst.onCreate(null);
		inst.view = inst.onCreateView(dmgr.ract.getLayoutInflater(), root_vport, null);
		if (inst.view != null)
			inst.onViewCreated(inst.view, null);
	}
	@Override
	final public DialogManager getDlgMgr() {
		return dmgr;
	}
	@Override
	public IWidget getConfig() {
		return cfg;
	}
	@Override
	final public View getContentView() {
		return view;
	}
	@Override
	final public Activity getActivity() {
		return dmgr.ract;
	}
	@Override
	final public ReaderActivity getReaderActivity() {
		return dmgr.ract;
	}
	@Override
	final public IAndroidUiParent getGuiParent() {
		return parent;
	}
	@Override
	final public IAndroidUiFragment getGuiFragment() {
		// Walks up from the direct parent and returns the nearest ancestor that is a fragment, or
		// null if there is none.
		for (IAndroidUiParent parent = this.parent; parent != null; parent = parent.getGuiParent()) {
			if (parent instanceof IAndroidUiFragment)
				return (IAndroidUiFragment) parent;
		}
		return null;
	}

	/*** Fragment methods templates ***/
	public void onCreate(Bundle savedInstanceState) {
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}
	@Override
	public void onStart() {
	}
	@Override
	public void onStop() {
	}
}
