/*
 * Lays out a group's children in one horizontal LinearLayout row. Each config item is built by the
 * dialog manager with this group as parent, then sized from the item, the child's own layout
 * params or the defaults, and weighted before it is added.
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
import net.lanlelin.ui.theme.model.LayoutHorizontal;

public class GroupHorizontal extends GroupWidget {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.presentation_modes == null)
			this.presentation_modes = Utils.ALLOWED_HORZ_MODES;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = new LinearLayout(inflater.getContext());
		ll.setOrientation(LinearLayout.HORIZONTAL);
		Utils.setBackground(ll, this, this.getConfig());
		return ll;
	}

	@Override
	public void onViewCreated(View grp, Bundle savedInstanceState) {
		LinearLayout ll = (LinearLayout) grp;
		IDialogManager dmgr = this.getDlgMgr();
		LayoutHorizontal cfg = (LayoutHorizontal) this.getConfig();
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

				// Width is item.w converted by the manager when non-zero, else the child's own
				// width, else WRAP_CONTENT; height works the same way but defaults to
				// MATCH_PARENT, filling the row.
				int width = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (item.w != 0)
					width = dmgr.calcWidgetSize(item.w, false);
				else if (vlp != null)
				    width = vlp.width;
			    
				int height = ViewGroup.LayoutParams.MATCH_PARENT;
				if (item.h != 0)
					height = dmgr.calcWidgetSize(item.h, false);
				else if (vlp != null)
					height = vlp.height;
				
				// an explicit weight wins; otherwise FILL items take the free space
				float weight = 0;
				// With two FILL items and no weights, each gets weight 1 and they split the row's
				// spare width evenly.
				if (item.weight != null)
					weight = item.weight;
				else if (item.halign == Align.FILL)
					weight = 1;
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, weight);
				updateLayoutParams(lp, item);
				ll.addView(view, lp);
			}
		}
	}
}
