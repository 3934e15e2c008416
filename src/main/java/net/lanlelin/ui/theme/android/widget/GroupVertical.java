/*
 * Builds a vertical column of child views for a layout group. onCreate falls back to the vertical
 * presentation modes when the config gave none, and onCreateView makes an empty vertical
 * LinearLayout with the configured background. onViewCreated then fills that layout in config
 * order: for each item the dialog manager makes the child widget, and its content view gets a
 * size, a weight, and gravity and margins before being added.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.Align;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutVertical;

public class GroupVertical extends GroupWidget {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The superclass onCreate has already copied any configured modes, so this default applies
		// only when the config listed none.
		if(null == this.presentation_modes)
			this.presentation_modes = Utils.ALLOWED_VERT_MODES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = new LinearLayout(inflater.getContext());
		ll.setOrientation(LinearLayout.VERTICAL);
		Utils.setBackground(ll, this, getConfig());
		return ll;
	}

	@Override
	public void onViewCreated(View grp, Bundle savedInstanceState) {
		LinearLayout ll = (LinearLayout)grp;
		IDialogManager dmgr = getDlgMgr();

		LayoutVertical cfg = (LayoutVertical)getConfig();
		for (ILayoutWidget.Item item : cfg.items) {
			IWidget widget = item.takeWidget();
			if(null != widget) {
				IAndroidUiItem wdgt = dmgr.makeWidget(this, widget);
				// Items whose widget or content view cannot be made are skipped, so the column can
				// hold fewer views than cfg.items.
				if(wdgt == null) continue;
				View view = wdgt.getContentView();
				if(view == null) continue;
				ViewGroup.LayoutParams vlp = view.getLayoutParams();

				if(widget.tmp_hide)
					view.setVisibility(View.GONE);
				else
					view.setVisibility(View.VISIBLE);

				// Each dimension resolves in order: the item's explicit size, then the view's own
				// layout params, then match-parent width or wrap-content height. A zero in item.w
				// or item.h counts as not set.
				int width  = LinearLayout.LayoutParams.MATCH_PARENT;
				if(item.w != 0)
					width  = dmgr.calcWidgetSize(item.w, false);
				else if(vlp != null)
					width = vlp.width;
				int height = LinearLayout.LayoutParams.WRAP_CONTENT;
				if(item.h != 0)
					height = dmgr.calcWidgetSize(item.h, false);
				else if(vlp != null)
					height = vlp.height;

				// An explicit weight wins. Otherwise a vertically filling item gets weight 1, so
				// two FILL items share the leftover height equally.
				float weight = 0.0f;
					 if(null != item.weight)
					weight = item.weight;
				else if(item.valign ==  Align.FILL)
					weight = 1.0f;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, weight);
				// The size and weight above stay as set; margins and gravity are layered on top.
				updateLayoutParams(lp, item);
				ll.addView(view, lp);
			}
		}
	}

}
