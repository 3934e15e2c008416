/*
 * Builds the spinner rows for a list of languages. The closed spinner and its drop-down use the
 * same view builder.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.app.Service;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Language;

import java.util.List;

/**
 * Content languages for a spinner, each shown by its native name (or its name when it has none).
 */
public class LangSpinnerAdapter extends GenericAdapter<Language> implements SpinnerAdapter {

	private LayoutInflater inflater;

	public LangSpinnerAdapter(Context context, List<Language> items) {
		this.inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		// The list is kept as given, not copied, so changes to it appear after
		// notifyDataSetChanged.
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused views are cast to TextView, so the root of the inflated layout must be a
		// TextView.
		TextView tv = (TextView) (convertView != null ? convertView
				: inflater.inflate(R.layout.spinner_item_simple_padded_left, parent, false));
		Language language = items.get(position);
		String name = language.getNativeName();
		// A null or empty native name falls back to name. For example, a native name of "" and a
		// name of "Turkish" shows "Turkish".
		tv.setText(name == null || name.length() == 0 ? language.getName() : name);
		return tv;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
