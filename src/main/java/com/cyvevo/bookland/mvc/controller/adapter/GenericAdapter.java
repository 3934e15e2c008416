package com.cyvevo.bookland.mvc.controller.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter over a list of items; subclasses only build the row views.
 */
public abstract class GenericAdapter<T> extends BaseAdapter {

	protected List<T> items;

	public GenericAdapter() {

	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the list; callers notify the observers themselves.
	 */
	public void setItems(List<T> items) {
		this.items = items;
	}

	public List<T> getItems() {
		return items;
	}
}
