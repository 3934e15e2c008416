/*
 * Shows every adapter view side by side in a horizontally scrolling row and reports taps on them
 * as item clicks. Setting an adapter registers an observer, and each data change rebuilds the row,
 * passing the child already at each position to the adapter as its convertView. Each child carries
 * its position in a view tag, which the shared click handler reads to report the position and item
 * id.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.cyvevo.bookstall.R;

/**
 * A horizontally scrolling row of all the adapter's views, with item clicks.
 */
public class HorizontalListView extends HorizontalScrollView implements View.OnClickListener {

    private final LinearLayout mRow;
    private BaseAdapter mAdapter;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        addView(mRow);
    }

    /**
     * The adapter must not be null, since it is registered with the observer right away; the
     * previous adapter stops notifying this view.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        adapter.registerDataSetObserver(mObserver);
        fill();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private void fill() {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View old = mRow.getChildAt(i);
            View v = mAdapter.getView(i, old, mRow);
            if (v != old) {
                if (old != null)
                    mRow.removeViewAt(i);
                mRow.addView(v, i);
            }
            v.setTag(R.id.sa_hlv_position, Integer.valueOf(i));
            v.setOnClickListener(this);
        }
        // Drops children past the new count from the end: a shrink from 5 items to 3 removes
        // children 4 and then 3.
        while (mRow.getChildCount() > mAdapter.getCount())
            mRow.removeViewAt(mRow.getChildCount() - 1);
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            final int position = (Integer) v.getTag(R.id.sa_hlv_position);
            mOnItemClickListener.onItemClick(null, v, position, mAdapter.getItemId(position));
        }
    }
}
