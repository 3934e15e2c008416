/*
 * Base for reader UI widgets that refreshes each widget through update() on start, with helpers
 * that apply a configured background and description to a view and switch its enabled and
 * activated state. IconButton and Seeker keep their own activated flag; other views get the
 * platform flag only on Honeycomb or later.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * Basic abstract class for reader UI widgets
 */
public abstract class BaseWidget extends AndroidWidget {

	@Override
	public void onStart() {
		update();
	}

	protected final void setBackground(View view, GUIObject cfg) {
		GUIObject dcfg = getGuiParent().getConfig();
		// A parent config with background-override removes the background unless this config
		// overrides too; "keep" leaves the current background in place.
		if (!cfg.getBoolean("background-override", false) && dcfg.getBoolean("background-override", false))
			view.setBackgroundDrawable(null);
		else if (!"keep".equals(cfg.getString("background", "")))
			view.setBackgroundDrawable(Utils.getBackground(view.getContext(), cfg));
	}

	protected final void setBackground(View view) {
		setBackground(view, getConfig());
	}

	protected final void setDescription(View view, GUIObject cfg) {
		CharSequence descr = Utils.getDescriptionString(view.getContext(), cfg);
		// A configured description replaces the current one; with neither, no long-click display
		// is installed.
		if (descr != null && descr.length() != 0)
			view.setContentDescription(descr);
		else {
			descr = view.getContentDescription();
			if (descr == null || descr.length() == 0)
				return;
		}
		Utils.showDescriptionOnLongClick(view);
	}

	@Override
	public List<LayoutMode> getLayoutModes() {
		return Utils.ALLOWED_NONE_MODES;
	}

	@SuppressLint("NewApi")
	protected void enable(View view, boolean active) {
		if (view != null) {
			// The view is always enabled, focusable and clickable here, and active only sets its
			// activated state; disable clears all four.
			view.setEnabled(true);
			view.setFocusable(true);
			view.setClickable(true);
			if (view instanceof IconButton) {
				((IconButton) view).setViewActivated(active);
			} else if (view instanceof Seeker) {
				((Seeker) view).setViewActivated(active);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setActivated(active);
			}
		}
	}

	@SuppressLint("NewApi")
	protected void disable(View view) {
		if (view != null) {
			view.setEnabled(false);
			view.setFocusable(false);
			view.setClickable(false);
			if (view instanceof IconButton) {
				((IconButton) view).setViewActivated(false);
			} else if (view instanceof Seeker) {
				((Seeker) view).setViewActivated(false);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setActivated(false);
			}
		}
	}

	@SuppressLint("NewApi")
	protected void activate(int btn_id, boolean active) {
		// Unlike enable and disable, this leaves the enabled state alone, and an id missing from
		// the content view is ignored.
		View view = getContentView().findViewById(btn_id);
		if (view != null) {
			if (view instanceof IconButton) {
				((IconButton) view).setViewActivated(active);
			} else if (view instanceof Seeker) {
				((Seeker) view).setViewActivated(active);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setActivated(active);
			}
		}
	}

}
