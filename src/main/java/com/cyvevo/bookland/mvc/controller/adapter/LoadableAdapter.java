/*
 * Base for paged adapters: getView first asks the listener for the next page when a row near the
 * end is bound. It then calls createItemView only for rows that are not recycled, and always calls
 * populateItemView. Subclasses keep view creation apart from binding and share the context and
 * inflater set up here.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.app.Service;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class LoadableAdapter<T> extends GenericAdapter<T> {
	
	public interface AdapterListener {
		void loadNextPackIfNotLoaded();
	}
	
	/**
	 * Number of remaining rows below which the next page is requested.
	 */
	private static final int NEXT_PACK_LOAD_TRESH_HOLD = 10;
	private AdapterListener adapterListener;
	
	protected final Context context;
	protected final LayoutInflater inflater;
	
	public LoadableAdapter(Context context, List<T> items) {
		this(context, items, null);
	}
	
	public LoadableAdapter(Context context, List<T> items, AdapterListener adapterListener) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.adapterListener = adapterListener;
	}
	
	public void setAdapterListener(AdapterListener adapterListener) {
		this.adapterListener = adapterListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		loadNextPackIfNeeded(position);
		
		if (convertView == null)
			convertView = createItemView(inflater, parent);
		
		populateItemView(convertView, position);
		
		return convertView;
	}
	
	protected abstract View createItemView(LayoutInflater inflater, ViewGroup parent);
	
	protected abstract void populateItemView(View convertView, int position);
	
	private void loadNextPackIfNeeded(int position) {
		// Fires when fewer than 10 items follow the bound position; for example, with 40 items
		// positions 31 to 39 qualify, but 30 does not. It fires on every such bind, so the
		// listener has to tolerate repeated calls. An empty list never triggers it.
		if (adapterListener != null && (items.size() != 0 && items.size() - position < NEXT_PACK_LOAD_TRESH_HOLD))
			adapterListener.loadNextPackIfNotLoaded();
	}
	
	/**
	 * Colour drawable that reports a fixed intrinsic size, so an image view can size itself before
	 * the real bitmap loads.
	 */
	protected static class CustomColorDrawable extends ColorDrawable {
		int width = -1;
		int height = -1;
		public CustomColorDrawable(int w, int h, int color) {
			super(color);
			width = w;
			height = h;
		}

		@Override
		public int getIntrinsicWidth () {
			return width;
	    }

		@Override
	    public int getIntrinsicHeight () {
	    	return height;
	    }
	}
}
