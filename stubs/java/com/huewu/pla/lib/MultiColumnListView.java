/*
 * Stands for MultiColumnListView of the PLA library (com.huewu.pla.lib, the app's fork), which
 * no registry serves: a vertically scrolling list that puts each item under the shortest of N
 * columns, with footers below. Items are bound only as they scroll into view, so a paging adapter
 * asks for its next page near the end. Only the members the app calls, written from its callers.
 */
package com.huewu.pla.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.huewu.pla.lib.internal.PLA_AdapterView;

import java.util.ArrayList;
import java.util.List;

public class MultiColumnListView extends PLA_AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Bound views stay children for every placed position and are never recycled, unlike the real
	 * list, which like ListView reuses views scrolled off screen.
	 */
	private final List<View> mItemViews = new ArrayList<View>(); // by position, reused on rebind
	private final List<View> mFooters = new ArrayList<View>();
	private int mColumns = 2;
	private int mOrientation = -1;
	private int mPlaced;
	private int[] mColumnBottoms = new int[0];
	private int[] mItemLeft = new int[0], mItemTop = new int[0];
	private int mContentHeight;
	private boolean mDirty = true;

	private final OverScroller mScroller;
	private final int mTouchSlop, mMinFling, mMaxFling;
	private VelocityTracker mVelocity;
	private float mDownX, mDownY, mLastY;
	private boolean mScrolling;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged();
		}

		@Override
		public void onInvalidated() {
			dataChanged();
		}
	};

	public MultiColumnListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFling = vc.getScaledMinimumFlingVelocity();
		mMaxFling = vc.getScaledMaximumFlingVelocity();
		setVerticalScrollBarEnabled(true);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		for (View v : mItemViews) {
			removeViewInLayout(v);
		}
		mItemViews.clear();
		dataChanged();
	}

	public void addFooterView(View v) {
		mFooters.add(v);
		addViewInLayout(v, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
		requestLayout();
	}

	public int getFooterViewsCount() {
		return mFooters.size();
	}

	/** Columns by orientation: two upright, three on the side. */
	protected void setupNumColumns() {
		setupNumColumns(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2, true);
	}

	/** Sets the number of columns; with relayout the items are placed again. */
	protected void setupNumColumns(int numColumns, boolean relayout) {
		if (numColumns < 1 || numColumns == mColumns) {
			return;
		}
		mColumns = numColumns;
		if (relayout) {
			mDirty = true;
			if (!isInLayout()) {
				requestLayout();
			}
		}
	}

	/** Back to the top with nothing placed; the items are bound again as they show. */
	public void reset() {
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		mDirty = true;
		setupNumColumns();
		requestLayout();
	}

	private void dataChanged() {
		updateEmptyStatus(mAdapter == null || mAdapter.isEmpty());
		mDirty = true;
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation != mOrientation) {
			mOrientation = orientation;
			setupNumColumns();
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			mDirty = true;
		}
		fill(getScrollY() + getHeight());
	}

	private int columnWidth() {
		return Math.max(0, (getWidth() - getPaddingLeft() - getPaddingRight()) / mColumns);
	}

	/** Places and binds items until every column reaches the given bottom. */
	private void fill(int bottom) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (mDirty) {
			mDirty = false;
			mPlaced = 0;
			mColumnBottoms = new int[mColumns];
			mItemLeft = new int[count];
			mItemTop = new int[count];
			while (mItemViews.size() > count) {
				removeViewInLayout(mItemViews.remove(mItemViews.size() - 1));
			}
			for (View v : mItemViews) {
				v.setVisibility(GONE);
			}
		}
		// the count seen at the last data change, until the next one
		count = Math.min(count, mItemLeft.length);
		int colWidth = columnWidth();
		while (mPlaced < count && shortestColumn(false) < bottom) {
			int pos = mPlaced++;
			View old = pos < mItemViews.size() ? mItemViews.get(pos) : null;
			View v = mAdapter.getView(pos, old, this);
			if (v != old) {
				if (old != null) {
					removeViewInLayout(old);
				}
				if (v.getLayoutParams() == null) {
					v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				addViewInLayout(v, -1, v.getLayoutParams(), true);
				if (pos < mItemViews.size()) {
					mItemViews.set(pos, v);
				} else {
					mItemViews.add(v);
				}
			}
			v.setVisibility(VISIBLE);
			LayoutParams lp = v.getLayoutParams();
			v.measure(MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY), lp.height >= 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int col = columnOf(shortestColumn(false));
			mItemLeft[pos] = getPaddingLeft() + col * colWidth;
			mItemTop[pos] = getPaddingTop() + mColumnBottoms[col];
			mColumnBottoms[col] += v.getMeasuredHeight();
		}
		for (int pos = 0; pos < mPlaced; pos++) {
			View v = mItemViews.get(pos);
			v.layout(mItemLeft[pos], mItemTop[pos], mItemLeft[pos] + v.getMeasuredWidth(),
					mItemTop[pos] + v.getMeasuredHeight());
		}
		int y = getPaddingTop() + shortestColumn(true);
		for (View f : mFooters) {
			// footers follow the last item; content ends above them until every item is placed
			f.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			f.layout(getPaddingLeft(), y, getWidth() - getPaddingRight(), y + f.getMeasuredHeight());
			if (mPlaced == count) {
				y += f.getMeasuredHeight();
			}
		}
		mContentHeight = y + getPaddingBottom();
	}

	/** The lowest (or, with tallest, the highest) column bottom. */
	private int shortestColumn(boolean tallest) {
		int v = tallest ? 0 : Integer.MAX_VALUE;
		for (int c : mColumnBottoms) {
			v = tallest ? Math.max(v, c) : Math.min(v, c);
		}
		return mColumnBottoms.length == 0 ? 0 : v;
	}

	private int columnOf(int columnBottom) {
		for (int i = 0; i < mColumnBottoms.length; i++) {
			if (mColumnBottoms[i] == columnBottom) {
				return i;
			}
		}
		return 0;
	}

	private int maxScroll() {
		return Math.max(0, mContentHeight - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		if (!mDirty && mPlaced < mItemLeft.length) {
			fill(y + getHeight());
		}
		super.scrollTo(0, Math.max(0, Math.min(y, maxScroll())));
	}

	@Override
	protected int computeVerticalScrollRange() {
		return Math.max(mContentHeight, getHeight());
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(0, mScroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = mLastY = ev.getY();
			mScrolling = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mScrolling = true;
			}
			break;
		}
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocity == null) {
			mVelocity = VelocityTracker.obtain();
		}
		mVelocity.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = mLastY = ev.getY();
			mScrolling = false;
			mScroller.forceFinished(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mScrolling = true;
			}
			if (mScrolling) {
				scrollTo(0, getScrollY() + (int) (mLastY - ev.getY()));
			}
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (mScrolling) {
				mVelocity.computeCurrentVelocity(1000, mMaxFling);
				int vy = (int) mVelocity.getYVelocity();
				if (Math.abs(vy) > mMinFling) {
					mScroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, maxScroll());
					postInvalidateOnAnimation();
				}
			} else {
				// Only the item click fires here, with no pressed highlight or long-click handling
				// as the real list gives.
				clickAt(mDownX, mDownY + getScrollY());
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			mScrolling = false;
			mVelocity.recycle();
			mVelocity = null;
			return true;
		}
		return false;
	}

	/**
	 * Only item views are hit; a tap on a footer does nothing here, while the real list, like
	 * ListView, reports a footer tap as an item click at a position past the adapter's last item.
	 */
	private void clickAt(float x, float y) {
		for (int pos = 0; pos < mPlaced; pos++) {
			View v = mItemViews.get(pos);
			if (x >= v.getLeft() && x < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
				performItemClick(v, pos, mAdapter.getItemId(pos));
				return;
			}
		}
	}
}
