/*
 * Stands for PLA_AdapterView of the PLA library (com.huewu.pla.lib, "pinterest-like adapter
 * view"), which no registry serves: a view whose children come from an Adapter, with item clicks
 * and an empty view. Only the members the app calls, written from its callers.
 */
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class PLA_AdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;
	private View mEmptyView;

	public PLA_AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/** The adapter's item, or null for a position outside it (a footer). */
	public Object getItemAtPosition(int position) {
		T adapter = getAdapter();
		return adapter == null || position < 0 || position >= adapter.getCount() ? null : adapter.getItem(position);
	}

	/** The view shown instead of this one while the adapter holds no items. */
	public void setEmptyView(View emptyView) {
		mEmptyView = emptyView;
		T adapter = getAdapter();
		updateEmptyStatus(adapter == null || adapter.isEmpty());
	}

	protected void updateEmptyStatus(boolean empty) {
		if (mEmptyView == null) {
			return;
		}
		mEmptyView.setVisibility(empty ? VISIBLE : GONE);
		setVisibility(empty ? GONE : VISIBLE);
	}
}
