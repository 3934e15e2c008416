/*
 * Lets the user reorder, remove and add the items of a toolbar that the app theme defines as a
 * dialog with a layout widget. init finds that dialog from the property key, and updateValue
 * copies its items into current_items. The dialog has two modes, switched by adding_items: a
 * drag-sort list that edits current_items in place, and a pick list of every theme widget whose
 * taps append to it. onClick records the button and onDialogClosed decides whether to reopen the
 * dialog in the other mode or, on Save, write the items back to the theme config and persist them
 * as JSON.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.widget.DragSortListView;

import java.util.ArrayList;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.IconButton;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.ILayoutWidget;
import net.lanlelin.ui.theme.model.ITopObjectCfg;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.IWidgetRef;
import net.lanlelin.ui.theme.model.ThemeInfo;

public class SortToolbarPreference extends DialogPreference implements ReaderPreference {

	public SortToolbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Built from XML: the property is looked up by the preference key, and init gives up if it
		// is null.
		ReaderProperty rprop = ReaderContext.getJniWrapper().getProperty(getKey());
		init(rprop);
	}

	public SortToolbarPreference(Context context, ReaderProperty rprop) {
		super(context, null);
		init(rprop);
	}

	ReaderProperty rprop;

	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	/**
	 * The theme dialog being edited; set only when a dialog of the derived name exists.
	 */
	private IDialogCfg dcfg;

	/**
	 * True while the dialog shows the template pick list instead of the sortable list; read by
	 * onPrepareDialogBuilder, onClick, onDialogClosed and MyAdapter.
	 */
	private boolean adding_items;

	/**
	 * Wraps a layout item with its description and icon, which getView fills once and then reuses.
	 */
	private class WidgetInfo {
		final ILayoutWidget.Item item;
		String descr;
		Drawable icon;

		private WidgetInfo(ILayoutWidget.Item item) {
			this.item = item;
		}
	}

	/**
	 * Working toolbar order that drag, remove and add edit; it reaches the theme config only on
	 * Save.
	 */
	private List<WidgetInfo> current_items;

	private String summary_format;
	private boolean summary_is_html;

	private void init(ReaderProperty rprop) {
		this.rprop = rprop;
		// Advanced properties are skipped while advanced options are off; the cast requires the
		// context to be OptionsActivity.
		if (rprop == null
				|| (rprop.isAdvanced() && !((OptionsActivity) getContext()).isAdvancedEnabled()))
			return;

		String key = rprop.getKey();
		if (!key.startsWith("prf.gui.toolbars."))
			return;

		// For example key "prf.gui.toolbars.main" gives the dialog name "main_toolbar".
		String name = key.substring("prf.gui.toolbars.".length()) + "_toolbar";

		ThemeInfo theme = ReaderContext.getAppThemeObj();

		dcfg = null;
		for (ITopObjectCfg obj : theme.objects) {
			if (!(obj instanceof IDialogCfg))
				continue;
			if (name.equals(obj.name)) {
				dcfg = (IDialogCfg) obj;
				break;
			}
		}

		// updateValue and Save cast the widget to ILayoutWidget, so any other widget type leaves
		// the preference unset up.
		if (dcfg == null || !(dcfg.widget instanceof ILayoutWidget))
			return;

		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		// The key becomes the property name, which also forms the translation keys below.
		setKey(rprop.name());
		setTitle(GlobalUtils.getTranslation(rprop.name()));
		setDialogTitle(GlobalUtils.getTranslation(rprop.name()));

		updateValue();

		// An HTML summary translation takes precedence over a plain one.
		String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
		if (summary != null) {
			summary_is_html = true;
			summary_format = summary;
		} else {
			summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
		}

		if (summary_format != null) {
			setSummary(formatSummary());
		}
	}

	private CharSequence formatSummary() {
		return (summary_format == null) ? "" : (summary_is_html ? Html.fromHtml(summary_format) : summary_format);
	}

	/* convert Config to readable value */
	public void updateValue() {
		// Rebuilds the list from the theme config, so any unsaved edits and cached descriptions
		// are discarded.
		current_items = new ArrayList<WidgetInfo>();
		ILayoutWidget lcfg = (ILayoutWidget) dcfg.widget;
		for (ILayoutWidget.Item li : lcfg.items) {
			current_items.add(new WidgetInfo(li));
		}
	}

	private List<WidgetInfo> makeTemplateItems() {
		List<WidgetInfo> items;
		// In sort mode the live list is returned, so adapter edits change current_items directly.
		if (!adding_items)
			items = current_items;
		else {
			items = new ArrayList<WidgetInfo>();

			ThemeInfo theme = ReaderContext.getAppThemeObj();

			// One template per theme widget, holding a reference to it rather than the widget
			// itself.
			for (IWidget widg : theme.widgets) {
				IWidgetRef ref = new IWidgetRef();
				ref.ref = widg;
				ILayoutWidget.Item item = new ILayoutWidget.Item();
				item.setWidget(ref);

				// The expanding-space template gets weight 1 so it takes the free room.
				if ("template_widget_SpaceExpand".equals(widg.name))
					item.weight = 1f;

				items.add(new WidgetInfo(item));
			}
		}

		return items;
	}

	private void updateInfoView() {
		if (summary_format != null) {
			CharSequence summary_text = formatSummary();
			setSummary(summary_text);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Starts as Cancel so a dialog dismissed without a button press saves nothing.
		button_pressed = DialogInterface.BUTTON_NEGATIVE;
		LayoutInflater inflater = LayoutInflater.from(getContext());

		if (adding_items) {
			// Items become the dialog's own list with this as listener, so a tap reaches onClick
			// with the row position; Save and More are removed.
			builder.setAdapter(new MyAdapter(getContext()), this);
			builder.setPositiveButton(null, null);
			builder.setNeutralButton(null, null);
			builder.setNegativeButton(R.string.txt_cancel, this);
		} else {
			DragSortListView dslv = (DragSortListView) inflater.inflate(R.layout.toolbar_sort_list,
					null);
			MyAdapter adapter = new MyAdapter(getContext());
			dslv.setAdapter(adapter);
			builder.setPositiveButton(R.string.txt_save, this);
			builder.setNeutralButton(R.string.txt_more, this);
			builder.setNegativeButton(R.string.txt_cancel, this);
			builder.setView(dslv);
		}
	}

	private int button_pressed;

	public void onClick(DialogInterface dialog, int which) {
		// Stored for onDialogClosed, which runs after the dialog closes.
		button_pressed = which;
		if (which == DialogInterface.BUTTON_POSITIVE) {
			super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			super.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
			adding_items = true;
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			super.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
			// Cancel in sort mode reloads from the config to drop reorderings; Cancel in add mode
			// keeps them and returns to sorting.
			if (!adding_items) {
				updateValue();
			}
		} else if (adding_items && which >= 0) {
			WidgetInfo item = (WidgetInfo) ((AlertDialog) getDialog()).getListView().getAdapter()
					.getItem(which);
			current_items.add(new WidgetInfo(item.item));
		}
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// More: reopen in add mode.
		if (button_pressed == DialogInterface.BUTTON_NEUTRAL) {
			adding_items = true;
			showDialog(null);
		} else if (adding_items) {
			adding_items = false;
			showDialog(null);
		} else if (button_pressed == DialogInterface.BUTTON_POSITIVE) {
			// Save replaces the config's items with current_items in their current order.
			ILayoutWidget lcfg = (ILayoutWidget) dcfg.widget;
			lcfg.items.clear();
			for (WidgetInfo winfo : current_items)
				lcfg.items.add(winfo.item);
			String svalue = null;
			// An empty toolbar, or a serialization failure, persists an empty string.
			if (lcfg.items.size() > 0) {
				ObjectMapper pp = new ObjectMapper();
				if (pp.canSerialize(ILayoutWidget.Item.class)) {
					try {
						svalue = pp.writeValueAsString(lcfg.items);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
				}
			}
			if (svalue != null)
				persistString(svalue);
			else
				persistString("");

			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return "";
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
		// Lets the activity refresh the enabled state of settings that depend on this one.
		if (rprop != null)
			((OptionsActivity) getContext()).updateEnabled(rprop.name());
	}

	private class MyAdapter extends ArrayAdapter<WidgetInfo> implements DragSortListView.DropListener,
			DragSortListView.RemoveListener {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			// In sort mode the backing array is current_items itself, so remove and insert edit
			// it.
			super(context, R.layout.context_sort_item, R.id.ctx_item_label,
					SortToolbarPreference.this.adding_items ? SortToolbarPreference.this.makeTemplateItems()
							: SortToolbarPreference.this.current_items);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			setNotifyOnChange(true);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.context_sort_item, parent, false);
				// In add mode the drag handle is hidden and children cannot take focus, so the
				// whole row receives taps.
				if (SortToolbarPreference.this.adding_items) {
					View ditem = v.findViewById(R.id.ctx_item_drag);
					if (ditem != null)
						ditem.setVisibility(View.INVISIBLE);

					if (v instanceof ViewGroup)
						((ViewGroup) v)
								.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				}
			} else {
				v = convertView;
			}

			WidgetInfo winfo = this.getItem(position);
			// Description and icon are resolved once per wrapper; a reference is resolved through
			// its target widget.
			if (winfo.descr == null) {
				IWidget wcfg = winfo.item.getWidget();
				if (wcfg instanceof IWidgetRef) {
					winfo.descr = Utils.getDescriptionString(getContext(),
							((IWidgetRef) wcfg).ref);
				} else {
					winfo.descr = Utils.getDescriptionString(getContext(), wcfg);
				}
				if (winfo.descr == null)
					winfo.descr = "(no description)";

				if (wcfg instanceof IWidgetRef) {
					winfo.icon = Utils.getIcon(getContext(), ((IWidgetRef) wcfg).ref);
				} else {
					winfo.icon = Utils.getIcon(getContext(), wcfg);
				}
			}

			TextView text1 = (TextView) v.findViewById(R.id.ctx_item_label);
			text1.setText(winfo.descr);

			IconButton btn1 = (IconButton) v.findViewById(R.id.ctx_item_icon);
			btn1.setImageDrawable(winfo.icon);

			return v;
		}

		/**
		 * Moves an item, e.g. from 0 to 2 in [A,B,C]: removing A gives [B,C], inserting at 2 gives
		 * [B,C,A].
		 */
		public void drop(int from, int to) {
			if (from != to) {
				WidgetInfo item = this.getItem(from);
				this.remove(item);
				this.insert(item, to);
			}
		}

		public void remove(int which) {
			WidgetInfo item = this.getItem(which);
			this.remove(item);
		}
	}
}
