/*
 * ImageView that sizes itself from its drawable and padding, capped by AT_MOST specs, and paints
 * only while drawing hasn't been turned off with setWillNotDraw.
 */
package net.lanlelin.ui.theme.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public final class Spacer extends ImageView {
	public Spacer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Spacer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Spacer(Context context) {
		this(context, null);
	}

	@Override
	public void draw(Canvas canvas) {
		// With willNotDraw set, even the background is skipped.
		if (!willNotDraw()) {
			super.draw(canvas);
		}
	}

	private static int getDefaultSize2(int size, int measureSpec) {
	    int result = size;
	    int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize =  MeasureSpec.getSize(measureSpec);
	    // Unlike View.getDefaultSize, AT_MOST is capped at the content size rather than filling
	    // the limit: size 40 under AT_MOST 100 gives 40, under EXACTLY 100 gives 100, and
	    // UNSPECIFIED gives 40.
	    switch (specMode) {
	    case MeasureSpec.UNSPECIFIED:
	        result = size;
	        break;
	    case MeasureSpec.AT_MOST:
	        result = Math.min(size, specSize);
	        break;
	    case MeasureSpec.EXACTLY:
	        result = specSize;
	        break;
	    }
	    return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int min_w = 0, min_h = 0;
		final Drawable dr = getDrawable();
		if (dr != null) {
			min_w = dr.getIntrinsicWidth();
			min_h = dr.getIntrinsicHeight();
		}
		min_w += getPaddingLeft() + getPaddingRight();
		min_h += getPaddingTop()  + getPaddingBottom();
		// Suggested minimums, from minWidth/minHeight or the background, win when they are larger.
		min_w = Math.max(min_w, getSuggestedMinimumWidth());
		min_h = Math.max(min_h, getSuggestedMinimumHeight());

		setMeasuredDimension(
		  getDefaultSize2(min_w, widthMeasureSpec),
		  getDefaultSize2(min_h, heightMeasureSpec));
	}
}
