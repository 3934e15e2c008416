/*
 * Stacks a group's children on top of one another in a FrameLayout. Each config item is built by
 * the dialog manager with this group as parent, then sized from its alignment, its explicit size
 * or its own layout params.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.Align;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutStack;

public class GroupStack extends GroupWidget {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.presentation_modes == null)
			this.presentation_modes = Utils.ALLOWED_RECT_MODES;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		FrameLayout fl = new FrameLayout(inflater.getContext());
		Utils.setBackground(fl, this, this.getConfig());
		return fl;
	}

	@Override
	public void onViewCreated(View grp, Bundle savedInstanceState) {
		FrameLayout fl = (FrameLayout) grp;
		IDialogManager dmgr = this.getDlgMgr();
		LayoutStack cfg = (LayoutStack) this.getConfig();
		for (ILayoutWidget.Item item : cfg.items) {
			IWidget widget = item.takeWidget();
			if (widget != null) {
				IAndroidUiItem wdgt = dmgr.makeWidget(this, widget);
				if (wdgt == null)
					continue;
				View view = wdgt.getContentView();
				if (view == null)
					continue;
					
  			    ViewGroup.LayoutParams vlp = view.getLayoutParams();
				
				if (widget.tmp_hide)
					view.setVisibility(View.GONE);
				else
					view.setVisibility(View.VISIBLE);
				
				// A FILL or missing alignment fills the frame, and any other alignment wraps; so
				// halign LEFT gives WRAP_CONTENT. An explicit w, or else the child's own layout
				// params, replaces that default, and the height follows the same steps.
				int width = ViewGroup.LayoutParams.MATCH_PARENT;
				if (item.halign != null && item.halign != Align.FILL)
					width = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (item.w != 0)
					width = dmgr.calcWidgetSize(item.w, false);
				else if (vlp != null)
				    width = vlp.width;
				
				int height = ViewGroup.LayoutParams.MATCH_PARENT;
				if (item.valign != null && item.valign != Align.FILL)
					height = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (item.h != 0)
					height = dmgr.calcWidgetSize(item.h, false);
				else if (vlp != null)
					height = vlp.height;
				
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				updateLayoutParams(lp, item);
				fl.addView(view, lp);
			}
		}
	}
}
