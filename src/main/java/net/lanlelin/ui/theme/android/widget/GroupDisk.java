/*
 * Lays out a group's children on a DiskLayout whose size, divider, border, colours and angles come
 * from the disk config. Each config item becomes a child widget built by the dialog manager with
 * this group as parent. Rect-free icon modes are the default presentation modes.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.DiskLayout;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutDisk;

public class GroupDisk extends GroupWidget {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.presentation_modes == null)
			this.presentation_modes = Utils.ALLOWED_ICON_MODES;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		IDialogManager dmgr = this.getDlgMgr();
		LayoutDisk cfg = (LayoutDisk) this.getConfig();
		
		DiskLayout dl = new DiskLayout(inflater.getContext());
		// The disk is at least eight cells wide and eight cells high.
		dl.setMinimumWidth(dmgr.getCellSize() * 8);
		dl.setMinimumHeight(dmgr.getCellSize() * 8);
		dl.setSeparatorDrawable(Utils.makeDrawable(inflater.getContext(), cfg.getString("divider","drawableDiskSeparator"), null));
		// Border size and colour lists are applied only when their config strings are non-empty;
		// otherwise the DiskLayout keeps its own defaults.
		if (!TextUtils.isEmpty(cfg.border_size))
			dl.setBorderSize(Math.round(Utils.getDimension(inflater.getContext(), cfg.border_size)));
		if (!TextUtils.isEmpty(cfg.border_colors))
			dl.setBorderColors(Utils.getColorStateList(inflater.getContext(), cfg.border_colors));
		if (!TextUtils.isEmpty(cfg.sector_colors))
			dl.setSectorColors(Utils.getColorStateList(inflater.getContext(), cfg.sector_colors));
		dl.setStartAngle(cfg.start_angle);
		dl.setStepAngle(cfg.step_angle);
		Utils.setBackground(dl, this, this.getConfig());
		return dl;
	}

	@Override
	public void onViewCreated(View grp, Bundle savedInstanceState) {
		IDialogManager dmgr = this.getDlgMgr();
		LayoutDisk cfg = (LayoutDisk) this.getConfig();
		// Items without a widget, widgets the manager fails to build and widgets without a view
		// are skipped; a tmp_hide widget is added but starts as GONE.
		for (ILayoutWidget.Item item : cfg.items) {
			IWidget widget = item.takeWidget();
			if (widget != null) {
				IAndroidUiItem wdgt = dmgr.makeWidget(this, widget);
				if (wdgt == null)
					continue;
				View view = wdgt.getContentView();
				if (view != null) {
					if (widget.tmp_hide)
						view.setVisibility(View.GONE);
					else
						view.setVisibility(View.VISIBLE);
					
					DiskLayout.LayoutParams lp = new DiskLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
					);
					// Only button_back items are centred; others keep the default gravity.
					if (item.button_back)
						lp.gravity = Gravity.CENTER;
					((DiskLayout)grp).addView(view, lp);
				}
			}
		}
	}
}
