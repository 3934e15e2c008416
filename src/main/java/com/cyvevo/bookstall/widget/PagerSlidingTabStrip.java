package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tabs of a ViewPager: one title per page, filling the width, the current one underlined. A tap
 * on a tab shows its page. It listens to the pager itself and hands the pager's events on to the
 * listener given with setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView implements OnPageChangeListener, View.OnClickListener {

	private final LinearLayout mTabs;
	private final Paint mIndicatorPaint = new Paint();
	private final int mIndicatorHeight;
	private ViewPager mPager;
	private OnPageChangeListener mListener;
	private int mCurrent;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		mTabs = new LinearLayout(context);
		addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics());
		mIndicatorPaint.setColor(0xFF33B5E5);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public void notifyDataSetChanged() {
		mTabs.removeAllViews();
		final int count = mPager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			tab.setText(mPager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(0xFF333333);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setTag(Integer.valueOf(i));
			tab.setOnClickListener(this);
			mTabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		mCurrent = mPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void onClick(View v) {
		mPager.setCurrentItem((Integer) v.getTag());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final View tab = mTabs.getChildAt(mCurrent);
		if (tab != null)
			canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrent = position;
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
