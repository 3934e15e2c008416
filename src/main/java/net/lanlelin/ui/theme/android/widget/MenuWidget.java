/*
 * Builds a menu as a vertical LinearLayout with one child widget per configured item, in order.
 * The default presentation modes are the horizontal ones when the config gives none. On API 11 and
 * above, a divider drawable named by the "divider" config key is set on the layout; the key
 * defaults to "drawableMenuDivider". onViewCreated asks the dialog manager to make each child and
 * adds its content view when there is one.
 */
package net.lanlelin.ui.theme.android.widget;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.android.IAndroidUiWidget;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.IMenuWidget;

public class MenuWidget extends GroupWidget implements IAndroidUiParent {

	@Override
	public IMenuWidget getConfig() {
		return (IMenuWidget)super.getConfig();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after GroupWidget has copied any configured modes, so this applies only when the
		// config had none.
		if(null == presentation_modes)
			presentation_modes = Utils.ALLOWED_HORZ_MODES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout lout = new LinearLayout(inflater.getContext());
		lout .setOrientation(LinearLayout.VERTICAL);

		IMenuWidget cfg = getConfig();
		// setDividerDrawable exists only from API 11, hence the version check.
		if(lout instanceof LinearLayout && Build.VERSION.SDK_INT >= 11) {
			Drawable dr = Utils.makeDrawable(lout.getContext(), cfg.getString("divider", "drawableMenuDivider"), null);
			lout.setDividerDrawable(dr);
		}
		Utils.setBackground(lout, this, getConfig());
		return lout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		IMenuWidget cfg = getConfig();
		// An exception while building any child is printed, and no further items are added;
		// children added before it stay in the menu.
		try {
			List<ILayoutWidget.Item> widgets = cfg.items;
			for(int i=0; i<widgets.size(); i++) {
				ILayoutWidget.Item wcfg = widgets.get(i);
				IAndroidUiWidget widget = getDlgMgr().makeWidget(this, wcfg.takeWidget());
		        // Views are added with their own layout params, not through updateLayoutParams, so
		        // items get no margins or gravity from the group here.
		        if (widget.getContentView() != null) ((ViewGroup)view).addView(widget.getContentView());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
