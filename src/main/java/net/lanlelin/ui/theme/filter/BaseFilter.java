package net.lanlelin.ui.theme.filter;

import android.graphics.Bitmap;

/**
 * A filter for images of a fixed size, given as ARGB pixel arrays or as bitmaps.
 */
public abstract class BaseFilter
{
	protected final int width;
	protected final int height;

	protected BaseFilter(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public abstract int[] filter(int[] image);

	public abstract Bitmap filter(Bitmap image);
}
