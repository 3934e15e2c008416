/*
 * Common base for container widgets whose config lists child items. Each lifecycle callback and
 * the edit-mode switch are forwarded to every child the dialog manager has a UI item for. Children
 * are handled before the group itself, and detach also reports each child to the manager.
 * Subclasses build their own container view and call updateLayoutParams to turn an item's
 * alignment and the group's margin flags into Android layout params. presentation_modes is shared
 * with subclasses, which may set a default after this onCreate runs.
 */
package net.lanlelin.ui.theme.android.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.android.IDialogManager;
import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;
import net.lanlelin.ui.theme.model.Location;

public abstract class GroupWidget extends AndroidWidget implements IAndroidUiParent {
	/**
	 * Narrows the config type; the cast fails if the widget was configured with anything but an
	 * ILayoutWidget.
	 */
	@Override public ILayoutWidget getConfig() { return (ILayoutWidget)super.getConfig(); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The configured list is wrapped read-only so callers cannot change it. A null list is
		// left for subclasses to replace with their own default.
		List<LayoutMode> pmodes = getConfig().presentation_modes;
		if(null != pmodes)
			this.presentation_modes = Collections.unmodifiableList(pmodes);
	}

	@Override
	public void onStart() {
		IDialogManager dmgr = getDlgMgr();
		// Children are started before the group's own onStart; items with no UI item yet give null
		// and are skipped.
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = dmgr.getUiItemOf(item.takeWidget());
			if(null != widget)
				widget.onStart();
		}
		super.onStart();
	}

	@Override
	public void update() {
		IDialogManager dmgr = getDlgMgr();
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = dmgr.getUiItemOf(item.takeWidget());
			if(null != widget)
				widget.update();
		}
		super.update();
	}

	@Override
	public void onStop() {
		IDialogManager dmgr = getDlgMgr();
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = dmgr.getUiItemOf(item.takeWidget());
			if(null != widget)
				widget.onStop();
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		IDialogManager dmgr = getDlgMgr();
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = dmgr.getUiItemOf(item.takeWidget());
			if(null != widget)
				widget.onDestroyView();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		IDialogManager dmgr = getDlgMgr();
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = dmgr.getUiItemOf(item.takeWidget());
			if(null != widget)
				widget.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		IDialogManager dmgr = getDlgMgr();
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = dmgr.getUiItemOf(item.takeWidget());
			if(null != widget) {
				widget.onDetach();
				// The manager is notified after the child has detached, and this happens before
				// the group's own onDetach.
				dmgr.onUiItemDetach(widget);
			}
		}
		super.onDetach();
	}


	protected List<LayoutMode> presentation_modes;
	private   Location tb_location = Location.AUTO;
	private   boolean is_toolbar;

	@Override
	public final List<LayoutMode> getPresentationModes() {
		// Falls back to the rectangle modes when neither the config nor a subclass set any.
		return presentation_modes == null ? Utils.ALLOWED_RECT_MODES : presentation_modes;
	}

	@Override
	public IWidget getWidgetAt(int x, int y) {
		// Always reports no widget, whatever the coordinates.
		return null;
	}


	@Override
	public void setEditMode(boolean on) {
		// Only the children are switched; the group adds nothing of its own here.
		for(ILayoutWidget.Item item : getConfig().items) {
			IAndroidUiItem widget = getDlgMgr().getUiItemOf(item.takeWidget());
			if(null != widget)
				widget.setEditMode(on);
		}
	}

	protected void updateLayoutParams(ViewGroup.LayoutParams lp, ILayoutWidget.Item item) {
		IDialogManager dmgr = getDlgMgr();
		ILayoutWidget cfg = getConfig();

		// Only margin-capable params get margins. Each side uses the manager's icon margin unless
		// the group turns that axis off. For example, an icon margin of 8 with
		// without_vert_margins gives 8 left and right and 0 top and bottom.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			int horz = cfg.without_horz_margins ? 0 : dmgr.getIconMarg();
			int vert = cfg.without_vert_margins ? 0 : dmgr.getIconMarg();

			((ViewGroup.MarginLayoutParams)lp).setMargins(
					horz, vert, horz, vert);
		}

		// Gravity is touched only when at least one alignment is set; otherwise the params keep
		// their default gravity.
		if (null != item.valign || null != item.halign) {
			int gravity = 0;

			// START and LEFT map to TOP and END and RIGHT to BOTTOM, so one Align value serves
			// either axis.
			if (null != item.valign)
				switch (item.valign) {
					case START:
					case   LEFT:
					case    TOP: gravity |= Gravity.TOP;    break;

					case CENTER: gravity |= Gravity.CENTER_VERTICAL; break;

					case   END:
					case RIGHT:
					case BOTTOM: gravity |= Gravity.BOTTOM; break;

					case FILL: gravity |= Gravity.FILL_VERTICAL; break;
				}

			// Values not listed, including START, LEFT and TOP, fall to LEFT. For example, valign
			// CENTER with halign END gives CENTER_VERTICAL|RIGHT.
			if (null != item.halign)
				switch (item.halign) {
					case CENTER: gravity |= Gravity.CENTER_HORIZONTAL; break;

					case   END:
					case RIGHT:
					case BOTTOM: gravity |= Gravity.RIGHT; break;

					case FILL: gravity |= Gravity.FILL_HORIZONTAL; break;

					default: gravity |= Gravity.LEFT; break;
				}

			// Only frame and linear params carry a gravity field; for any other params type the
			// computed gravity is not stored.
			if (lp instanceof FrameLayout.LayoutParams)
				((FrameLayout.LayoutParams) lp).gravity = gravity;
			else if (lp instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) lp).gravity = gravity;
		}
	}
}
