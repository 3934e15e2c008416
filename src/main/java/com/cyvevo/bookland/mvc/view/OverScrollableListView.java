/*
 * A ListView whose content can be pulled past its top or bottom edge by a fixed distance scaled to
 * screen density, in place of the vertical limit the framework passes in.
 */
package com.cyvevo.bookland.mvc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ListView;

public class OverScrollableListView extends ListView {

	/**
	 * Vertical overscroll limit in pixels, computed once in the constructors from
	 * MAX_Y_OVERSCROLL_DISTANCE, which is in dp.
	 */
	private int mMaxYOverscrollDistance;
	private Context mContext;
	private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;

	public OverScrollableListView(Context context) {
		super(context);
		mContext = context;
		initOverScrollableListView();
	}

	public OverScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initOverScrollableListView();
	}

	public OverScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initOverScrollableListView();
	}

	private void initOverScrollableListView() {
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		final float density = metrics.density;
		// Converts dp to px and truncates the fraction; for example, 200 dp at density 2.0 gives
		// 400 px.
		mMaxYOverscrollDistance = (int) (MAX_Y_OVERSCROLL_DISTANCE * density);

	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
			int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		// Only the vertical limit is replaced; the horizontal limit and all other arguments pass
		// through unchanged.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mMaxYOverscrollDistance,
				isTouchEvent);
	}
}
