/*
 * Stands for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), a library no registry serves:
 * a menu view that lies behind the content; the content slides right to show it, by toggle()
 * or by a sideways drag. Only the members the app calls, written from its callers.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Only a left-hand menu exists here; the real class also offers a right-side or two-sided menu
 * through setMode.
 */
public class SlidingMenu extends ViewGroup {

	/** A drag opens the menu only from the content's left margin. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** No drag opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mPaint = new Paint();
	private final int mTouchSlop;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private int mMarginThreshold;
	private int mBehindOffset;
	private int mShadowWidth;
	private float mFadeDegree;
	private boolean mShowing;
	private float mOpen; // 0 closed .. 1 open, as drawn
	private float mDownX, mDownOpen;
	private boolean mDragging;
	private ValueAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mAbove);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	public void setMenu(View v) {
		mBehind.removeAllViews();
		mBehind.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View v) {
		mAbove.removeAllViews();
		mAbove.addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public View getMenu() {
		return mBehind;
	}

	public View getContent() {
		return mAbove;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	public void setTouchmodeMarginThreshold(int px) {
		mMarginThreshold = px;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
		invalidate();
	}

	public boolean isMenuShowing() {
		return mShowing;
	}

	public void showMenu() {
		slideTo(true);
	}

	public void showContent() {
		slideTo(false);
	}

	public void toggle() {
		slideTo(!mShowing);
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void slideTo(boolean show) {
		mShowing = show;
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mAnimator = ValueAnimator.ofFloat(mOpen, show ? 1f : 0f);
		mAnimator.setDuration(250);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setOpen((Float) a.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setOpen(float open) {
		mOpen = Math.max(0f, Math.min(1f, open));
		mAbove.setTranslationX(mOpen * menuWidth());
		// the menu below takes no touches while it is closed
		mBehind.setVisibility(mOpen > 0f ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec), h = MeasureSpec.getSize(heightSpec);
		setMeasuredDimension(w, h);
		int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, w - mBehindOffset), MeasureSpec.EXACTLY), hs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
		mAbove.layout(0, 0, r - l, b - t);
		setOpen(mOpen);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mFadeDegree > 0) {
			// the menu darkens as the content covers it
			mPaint.setShader(null);
			mPaint.setColor(Color.argb((int) (255 * mFadeDegree * (1 - mOpen)), 0, 0, 0));
			canvas.drawRect(0, 0, mBehind.getWidth(), getHeight(), mPaint);
		} else if (child == mAbove && mShadowWidth > 0 && mOpen > 0) {
			// The shadow here is a built-in gradient drawn from the width alone; the real
			// SlidingMenu draws a shadow only from a drawable set by setShadowDrawable, so a width
			// without one draws nothing there.
			float x = mAbove.getTranslationX();
			mPaint.setShader(new LinearGradient(x - mShadowWidth, 0, x, 0, 0, 0x80000000, Shader.TileMode.CLAMP));
			canvas.drawRect(x - mShadowWidth, 0, x, getHeight(), mPaint);
		}
		return more;
	}

	private boolean canDrag(float x) {
		if (!isEnabled()) {
			return false;
		}
		if (mShowing) {
			return true;
		}
		return mTouchMode == TOUCHMODE_FULLSCREEN || (mTouchMode == TOUCHMODE_MARGIN && x <= mMarginThreshold);
	}

	private boolean onContent(float x) {
		return x >= mAbove.getTranslationX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownOpen = mOpen;
			mDragging = false;
			// while the menu shows, the content only takes the tap that closes it
			return mShowing && onContent(ev.getX());
		case MotionEvent.ACTION_MOVE:
			if (canDrag(mDownX) && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			return mDragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownOpen = mOpen;
			mDragging = false;
			return canDrag(mDownX) || mShowing;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && canDrag(mDownX) && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging && menuWidth() > 0) {
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				setOpen(mDownOpen + (ev.getX() - mDownX) / menuWidth());
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// A released drag settles by position only, past half open or not; the real view,
				// built like a ViewPager, also lets a fling's speed and direction pick the side.
				slideTo(mOpen > 0.5f);
			} else if (mShowing && onContent(ev.getX())) {
				showContent();
			}
			mDragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				slideTo(mShowing);
			}
			mDragging = false;
			return true;
		}
		return false;
	}
}
