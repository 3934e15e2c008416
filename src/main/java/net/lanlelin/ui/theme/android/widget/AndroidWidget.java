/*
 * Provides the base that every widget here builds on. It wires a widget to its dialog manager,
 * parent and config, then runs fragment-style callbacks that subclasses override to build their
 * view. update() applies the visibility and enabled conditions from the config, compiling them on
 * first use and evaluating them against the manager's parser context. setHidden forces the view
 * hidden whatever its condition says.
 */
package net.lanlelin.ui.theme.android.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.android.IAndroidUiWidget;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

import org.apache.commons.jexl2.Expression;

public class AndroidWidget implements IAndroidUiWidget {
	
	/**
	 * Fields are set before onCreate so that subclasses can read the config and manager there. The
	 * view is created against the parent's content view only when that view is a ViewGroup;
	 * onViewCreated is skipped when no view is made.
	 */
	public static void initialize(AndroidWidget inst, IAndroidUiParent parent, IDialogManager dmgr, IWidget cfg) {
		inst.dmgr = dmgr;
		inst.activity = dmgr.getActivity();
		ViewGroup container = null;
		inst.parent = parent;
		if (parent instanceof IAndroidUiParent && parent.getContentView() instanceof ViewGroup) {
			container = (ViewGroup) parent.getContentView();
		}
		inst.cfg = cfg;
		inst.onCreate(null);
		inst.view = inst.onCreateView(inst.activity.getLayoutInflater(), container, null);
		if (inst.view != null)
			inst.onViewCreated(inst.view, null);
	}
	
	private IDialogManager dmgr;
	private IWidget cfg;
	private IAndroidUiParent parent;
	private View view;
	private Activity activity;
	/**
	 * Cached after the first compile; a null stays null, and the config is checked again on each
	 * update, while the condition string is missing or empty.
	 */
	private Expression compiled_cond_visible;
	private Expression compiled_cond_enabled;
	/**
	 * Set by setHidden; when true it hides the view before the visibility condition is even
	 * evaluated.
	 */
	private boolean force_invisible;
	
	
	final public IDialogManager getDlgMgr() {
		return dmgr;
	}
	
	public IWidget getConfig() {
		return cfg;
	}

	final public android.view.View getContentView() {
		return view;
	}

	final public Activity getActivity() {
		return activity;
	}
	
	final public IAndroidUiParent getGuiParent() {
		return parent;
	}
	
	public void onCreate(Bundle savedInstanceState) {
	}

	public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		return null;
	}

	public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
	}

	public void onStart() {
	}
	
	public void onStop() {
	}
	
	/**
	 * With the view cleared, update() does nothing.
	 */
	public void onDestroyView() {
		view = null;
	}
	
	public void onDestroy() {
	}
	
	/**
	 * Walks up the parent chain to the nearest fragment, or null if none is found.
	 */
	final public IAndroidUiFragment getGuiFragment() {
		IAndroidUiParent prnt = parent;
		while(prnt != null && !(prnt instanceof IAndroidUiFragment))
			prnt = prnt.getGuiParent();
		return (IAndroidUiFragment) prnt;		
	}
	
	public void onDetach() {
		parent = null;
		if (dmgr != null)
			dmgr.onUiItemDetach(this);
	}
	
	public List<LayoutMode> getLayoutModes() {
		return Utils.ALLOWED_NONE_MODES;
	}
	
	public void setEditMode(boolean editmode) {
	}


	/**
	 * Visible means not forced hidden and a condition result of Boolean true or the string "true";
	 * any other result, null included, hides the view. A hidden view keeps its space (INVISIBLE)
	 * when layout_always is set and otherwise collapses (GONE). Enabled state is touched only when
	 * an enabled condition exists. Exceptions are printed and swallowed, so a failing condition
	 * can leave visibility applied but enabled unchanged.
	 */
	public void update() {
		try {
			boolean visible = true;
			if (view != null) {
				if (compiled_cond_visible == null) {
					String cond_visible = this.getConfig().cond_visible;
					if (cond_visible != null && cond_visible.length() > 0) {
						this.compiled_cond_visible = this.getDlgMgr().getParserEngine().createExpression(cond_visible);
					}
				}
				if (compiled_cond_enabled == null) {
					String cond_enabled = this.getConfig().cond_enabled;
					if (cond_enabled != null && cond_enabled.length() > 0) {
						this.compiled_cond_enabled = this.getDlgMgr().getParserEngine().createExpression(cond_enabled);
					}
				}
				if (force_invisible)
					visible = false;
				if (compiled_cond_visible != null && visible) {
					Object res = compiled_cond_visible.evaluate(this.getDlgMgr().getParserContext());
					if (res instanceof Boolean && ((Boolean)res).booleanValue())
						visible = true;
					else if (res instanceof String && Boolean.valueOf(res.toString()))
						visible = true;
					else
						visible = false;
				}	
				if (visible)
					view.setVisibility(View.VISIBLE);
				else
					view.setVisibility(cfg.layout_always ? View.INVISIBLE : View.GONE);
				
				if (compiled_cond_enabled != null) {
					Object res = compiled_cond_enabled.evaluate(this.getDlgMgr().getParserContext());
					if (res instanceof Boolean && ((Boolean)res).booleanValue())
						view.setEnabled(true);
					else if (res instanceof String && Boolean.valueOf(res.toString()))
						view.setEnabled(true);
					else
						view.setEnabled(false);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	public boolean isHidden() {
		return force_invisible;
	}


	/**
	 * Applies the new flag at once through update().
	 */
	public void setHidden(boolean value) {
		force_invisible = value;
		this.update();
	}
	
}
