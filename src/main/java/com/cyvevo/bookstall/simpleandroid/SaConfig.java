/*
 * Works out grid column sizes and a thumbnail size for both orientations once, in the constructor,
 * from resource values and the default display size. The getters then pick the portrait or
 * landscape value for the orientation passed in, or for the current configuration. Each column
 * width is the screen width less two horizontal margins and the gaps between columns, split evenly
 * across the columns. Column and thumbnail heights are always 4/3 of their widths.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.cyvevo.bookstall.R;

public class SaConfig {
	private final int mColumnWidthPort;
	private final int mColumnWidthLand;
	private final int mColumnHeightPort;
	private final int mColumnHeightLand;
	private int mNumColumnsPortrait;
	private int mNumColumnsLandscape;

	public final int imageWidth;
	public final int imageHeight;

	public SaConfig(Context context) {
		mNumColumnsPortrait = context.getResources().getInteger(R.integer.sa_grid_num_columns_portrait);
		mNumColumnsLandscape = context.getResources().getInteger(R.integer.sa_grid_num_columns_landscape);

		int screenWidthPortrait = getDefaultWidth(context, true);
		int screenWidthLandscape = getDefaultWidth(context, false);

		int marginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.sa_grid_marginHorizontal);
		int gridSpacing = context.getResources().getDimensionPixelSize(R.dimen.sa_grid_spacing);

		// With a 1080 px wide screen, 3 columns, a 16 px margin and 8 px spacing, the width is
		// (1080 - 32 - 16) / 3 = 344.
		mColumnWidthPort = getColumnWidth(screenWidthPortrait, mNumColumnsPortrait, marginHorizontal, gridSpacing);
		mColumnWidthLand = getColumnWidth(screenWidthLandscape, mNumColumnsLandscape, marginHorizontal, gridSpacing);

		// Integer math multiplies before dividing, so a 344 px column gets a height of 1376 / 3 =
		// 458.
		mColumnHeightPort = mColumnWidthPort * 4 / 3;
		mColumnHeightLand = mColumnWidthLand * 4 / 3;

		// thumbnail size is derived from the widest column
		int maxWidth = Math.max(mColumnWidthPort, mColumnWidthLand);
		int itemPadding = context.getResources().getDimensionPixelSize(R.dimen.sa_grid_item_padding);

		// Density is fixed at 1.0, so the width stays in raw pixels and is not scaled.
		double density = 1.0;
		// Padding is removed from both sides, so a 344 px column with 8 px padding gives 328 px;
		// the result is raised to 64 if it comes out smaller.
		int width = (int) ((maxWidth - (2 * itemPadding)) * density);
		if (width < 64) {
			width = 64;
		}

		imageWidth = width;
		imageHeight = imageWidth * 4 / 3;
	}

	/**
	 * Any orientation other than portrait, including undefined, returns the landscape width.
	 */
	public int getColumnWidth(int orientation) {
		return (orientation == Configuration.ORIENTATION_PORTRAIT ? mColumnWidthPort : mColumnWidthLand);
	}

	public int getColumnHeight(int orientation) {
		return (orientation == Configuration.ORIENTATION_PORTRAIT ? mColumnHeightPort : mColumnHeightLand);
	}

	/**
	 * Returns the screen width for the requested orientation, even when the device is currently in
	 * the other one. If the two orientations match, the display's x size is used; otherwise its y
	 * size stands in for the width after rotation. API 17 and later read the real size, including
	 * system decorations. API 13 to 16 use getSize. Older versions use display metrics and add the
	 * status bar height in the rotated case.
	 */
	private int getDefaultWidth(Context context, boolean portrait) {
		boolean currentPortrait = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		if (Build.VERSION.SDK_INT >= 17) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getRealSize(size);
			return (currentPortrait == portrait ? size.x : size.y);
		} else if (Build.VERSION.SDK_INT >= 13) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return (currentPortrait == portrait ? size.x : size.y);
		}
		if (currentPortrait == portrait) {
			return context.getResources().getDisplayMetrics().widthPixels;
		} else {
			return context.getResources().getDisplayMetrics().heightPixels + getStatusBarHeight(context);
		}
	}

	/**
	 * Looks up the platform status_bar_height dimension by name; getIdentifier returns 0 when it
	 * is absent, and the method then returns 0.
	 */
	public int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android"); //$NON-NLS-1$ //$NON-NLS-2$
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;

	}

	private int getColumnWidth(int width, int numColumns, int margin, int gridSpace) {
		return (width - (2 * margin) - ((numColumns - 1) * gridSpace)) / numColumns;
	}

	/**
	 * Unlike the width and height getters, any orientation other than landscape here counts as
	 * portrait.
	 */
	public int getNumColumns(Context context) {
		int orientation = context.getResources().getConfiguration().orientation;
		return (orientation == Configuration.ORIENTATION_LANDSCAPE) ? mNumColumnsLandscape : mNumColumnsPortrait;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("["); //$NON-NLS-1$
		sb.append("numColumnsPortrait=").append(mNumColumnsPortrait); //$NON-NLS-1$
		sb.append(",numColumnsLandscape=").append(mNumColumnsLandscape); //$NON-NLS-1$
		sb.append(",imageWidth=").append(imageWidth); //$NON-NLS-1$
		sb.append(",imageHeight=").append(imageHeight); //$NON-NLS-1$
		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}
}
