/*
 * A Spinner that, when its parent gives it an AT_MOST width, narrows itself to the natural width
 * of the selected item plus a fixed offset from resources. It never grows past the available size.
 * When no adapter, selection or item view is available, it keeps the width the base Spinner
 * measured.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import com.cyvevo.bookstall.R;

public class SaSpinner extends Spinner {

	private int mOffset;

	public SaSpinner(Context context) {
		super(context);
		init(context);
	}

	public SaSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SaSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@TargetApi(11)
	public SaSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
		init(context);
	}

	private void init(Context context) {
		// Every constructor calls this, so the offset is set however the view is inflated.
		mOffset = context.getResources().getDimensionPixelSize(R.dimen.sa_spinner_offset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		// Only AT_MOST is changed; EXACTLY and UNSPECIFIED widths keep the base Spinner's
		// measurement.
		if (modeWidth == MeasureSpec.AT_MOST) {
			setMeasuredDimension(Math.min(getMeasureWidth(), MeasureSpec.getSize(widthMeasureSpec)),
					getMeasuredHeight());
		}
	}

	int getMeasureWidth() {
		if (null == getAdapter()) {
			return getMeasuredWidth();
		}

		int position = getSelectedItemPosition();
		if (position < 0) {
			return getMeasuredWidth();
		}

		// UNSPECIFIED in both directions lets the item view report its unconstrained size.
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = widthMeasureSpec;
		// Passing a null convertView inflates a fresh item view on each measure pass.
		View view = getAdapter().getView(position, null, this);

		if (null == view) {
			return getMeasuredWidth();
		}
		view.measure(widthMeasureSpec, heightMeasureSpec);
		int width = view.getMeasuredWidth() + mOffset; // selected item width plus the configured offset
		return width;
	}
}
