/*
 * Adapter whose row count is pushed in through setCount rather than read from data; getItem asks
 * the UiHandler for the cached book at a position, and subclasses draw rows in onGetView and state
 * the cover sizes they need.
 */
package com.cyvevo.bookstall.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * Adapter of a library page: its size is the book total of its content context, and its rows
 * take the books and covers from the UiHandler of the LibraryActivity it lives in.
 */
public abstract class BaseLibraryAdapter extends BaseAdapter {

	protected TypeViewContent mTypeViewContent;
	protected final LayoutInflater mInflater;
	protected final ContentContext mContentContext;
	protected final UiHandler mUiHandler;
	private int mCount;

	public BaseLibraryAdapter(Context context, TypeViewContent typeViewContent, ContentContext contentContext) {
		mTypeViewContent = typeViewContent;
		mContentContext = contentContext;
		mInflater = LayoutInflater.from(context);
		// The context must be the LibraryActivity itself; any other context makes this cast throw
		// ClassCastException.
		mUiHandler = ((LibraryActivity) context).getUiHandler();
	}

	/**
	 * Stores the view type without notifying, so rows change only on the next redraw, for instance
	 * after setCount.
	 */
	public void setTypeViewContent(TypeViewContent typeViewContent) {
		mTypeViewContent = typeViewContent;
	}

	public void setCount(int count) {
		mCount = count;
		// Notifying makes the attached list or grid ask for the new count and redraw its rows.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return mUiHandler.getBookFromCache(mContentContext, position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return onGetView(position, convertView, parent);
	}

	public abstract View onGetView(int position, View convertView, ViewGroup parent);

	public abstract CoverSizes getCoverSizesForGeneration();
}
