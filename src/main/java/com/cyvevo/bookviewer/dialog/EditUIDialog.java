/*
 * Shows widget entries as icon slots, one TextView per slot, and maps a screen point back to the
 * widget in a slot. updateItems refreshes every slot from lastWidgets and invalidates the content
 * view; slots past the end of the list are blanked and hidden. tv_items and lastWidgets must both
 * be set before updateItems runs, and getWidgetAt returns null until they are.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;

import java.util.ArrayList;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

import org.json.JSONArray;

public final class EditUIDialog extends  AndroidDialog implements View.OnClickListener {

	/**
	 * Pairs a widget configuration with its icon, which is built on first display and then cached;
	 * its text is always empty, so the slots show only icons.
	 */
	static class WidgetInfo  {
		final IWidget wcfg;
		Drawable icon_drawable;
		final String text;
		public WidgetInfo(IWidget wcfg) {
			this.wcfg = wcfg;
			this.text = "";
		}
		@Override
		public String toString() {
			return text;
		}
	}
	private static JSONArray savedLastWidgets;

	private ArrayList<WidgetInfo> lastWidgets;

	private TextView[] tv_items;

	public EditUIDialog() {
		super(R.layout.edit_ui_layoit);
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
	}

	private void updateItems() {
		for(int i = 0; i < tv_items.length; i++)
			updateItem(i);
		getContentView().invalidate();
	}

	private void updateItem(int idx) {
		if (lastWidgets.size() <= idx) {
			tv_items[idx].setCompoundDrawables(null, null, null, null);
			tv_items[idx].setText("");
			tv_items[idx].setVisibility(View.INVISIBLE);
		} else {
			WidgetInfo wi = lastWidgets.get(idx);
			// The icon is built once and cached in the WidgetInfo; when the widget also has a
			// background, the icon is layered on top of it.
			if (wi.icon_drawable == null) {
				wi.icon_drawable = Utils.getIcon(getActivity(), wi.wcfg);
				if (wi.icon_drawable != null) {
					Drawable bg = Utils.getBackground(getActivity(), wi.wcfg);
					if (bg != null) {
						wi.icon_drawable = new LayerDrawable(new Drawable[] {bg, wi.icon_drawable});
					}
				}
			}
			tv_items[idx].setText(wi.text);
			tv_items[idx].setCompoundDrawablesWithIntrinsicBounds(wi.icon_drawable, null, null, null);
			tv_items[idx].setVisibility(View.VISIBLE);
		}
	}

	private void addPropertyWidgets(String prfix, String title, WidgetsListAdapter adapter) {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public List<LayoutMode> getPresentationModes() {
		return net.lanlelin.ui.theme.android.Utils.ALLOWED_ICON_MODES;
	}

	@Override
	public void onStop() {
	}

	@Override
	public int getGravity() {
		return Gravity.CENTER;
	}

	private void setClick(int id) {
		View view = getContentView().findViewById(id);
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	@Override
	public IWidget getWidgetAt(int x, int y) {
		// Returns the widget whose visible slot contains the screen point. Hidden slots are
		// skipped, which keeps i below lastWidgets.size() once updateItems has hidden the empty
		// slots.
		if (tv_items == null || lastWidgets == null) {
			return null;
		}
		for(int i = 0; i < tv_items.length; i++) {
			View child = tv_items[i];
			if (child != null && child.getVisibility() == View.VISIBLE && child.getGlobalVisibleRect(temp_rect)
					&& temp_rect.contains(x, y)) {
				return lastWidgets.get(i).wcfg;
			}
		}
		return null;
	}

	@Override
	public boolean isMovable() {
		return true;
	}

	private void showAllWidgets() {
	}
}
