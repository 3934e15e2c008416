/*
 * Picks how many columns a multi-column list lays out, based on the physical screen size and an
 * orientation flag. When the list asks for its column count, setupNumColumns measures the default
 * display, turns its size into a diagonal in inches and maps that, together with the landscape
 * flag, to a count. A result of zero falls back to the parent's own column setup.
 */
package com.cyvevo.bookland.mvc.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.huewu.pla.lib.MultiColumnListView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;

public class FlowGridViewWithNumColumnsDemand extends MultiColumnListView {

	public FlowGridViewWithNumColumnsDemand(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		OSTLogger.d("constructor with style called");
	}

	public FlowGridViewWithNumColumnsDemand(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		OSTLogger.d("constructor without style called");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setupNumColumns() {
		// Zero means the screen could not be measured or an exception was caught, so the super
		// call keeps the library's own behavior.
		int colNum = getOrderedColumnsNum(getContext());
		if (colNum > 0) {
			setupNumColumns(colNum, true);
		} else {
			super.setupNumColumns();
		}
	}

	/**
	 * Measures through the application-wide context's window manager but reads the orientation
	 * flag from the passed context's resources; returns 0 on any failure.
	 */
	public int getOrderedColumnsNum(Context context) {
		int tableColNum = 0;
		try {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) ApplicationContainer.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			display.getMetrics(dm);
			int screenWidthPx, screenHeightPx;
			// getSize is used from API 13 on; older releases fall back to the deprecated getWidth
			// and getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				screenWidthPx = size.x;
				screenHeightPx = size.y;
			} else {
				screenWidthPx = display.getWidth();
				screenHeightPx = display.getHeight();
			}

			// Guards the division below and rejects a zero-size screen; returning 0 makes the
			// caller use the default column setup.
			if (dm.densityDpi == 0 || screenWidthPx == 0 || screenHeightPx == 0) {
				return tableColNum;
			}

			double diagonalPx = Math.sqrt((double) screenWidthPx * screenWidthPx + (double) screenHeightPx * screenHeightPx);
			// Divides by the smaller of densityDpi and xdpi. Example: 1080x1920 px gives a
			// diagonal of about 2203 px, which at 480 dpi is about 4.59 inches.
			double diagonalInch = diagonalPx / (dm.densityDpi < dm.xdpi ? dm.densityDpi : dm.xdpi);
			boolean isScreenOrientationLand = context.getResources().getBoolean(R.bool.is_screen_orientation_land);
			OSTLogger.d("screen diagonal: " + diagonalInch + ", landscape: " + isScreenOrientationLand);
			tableColNum = getTableColNum(diagonalInch, isScreenOrientationLand);
		} catch (Exception e) {
			OSTLogger.e("Could not get colums count", e);
		}
		return tableColNum;
	}

	/**
	 * Bands are tested in order, each bound inclusive or exclusive as written. Example: 4.59
	 * inches lands in the 3.5 to 4.7 band, giving 3 columns in landscape and 2 in portrait. Any
	 * diagonal of 9.0 or more reaches the last branch.
	 */
	private int getTableColNum(double diagonalInch, boolean isScreenOrientationLand) {
		// total logic list for choose correct columns amount
		int colNum = 0;
		if (diagonalInch <= 3.5) {
			colNum = isScreenOrientationLand ? 4 : 3;
		} else if (diagonalInch <= 4.7) {
			colNum = isScreenOrientationLand ? 3 : 2;
		} else if (diagonalInch < 5.0) {
			colNum = isScreenOrientationLand ? 4 : 3;
		} else if (diagonalInch <= 6.0) {
			colNum = isScreenOrientationLand ? 2 : 3;
		} else if (diagonalInch < 7.65) {
			colNum = isScreenOrientationLand ? 5 : 3;
		} else if (diagonalInch < 9.0) {
			colNum = isScreenOrientationLand ? 5 : 4;
		} else if (diagonalInch >= 9.0) {
			colNum = isScreenOrientationLand ? 6 : 4;
		}
		return colNum;
	}

}
