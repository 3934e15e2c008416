/*
 * Passes images through unchanged, returning the same array or bitmap it was given, so nothing is
 * copied or recycled.
 */
package net.lanlelin.ui.theme.filter;

import android.graphics.Bitmap;

public class NoOpFilter extends BaseFilter
{
	protected NoOpFilter(int width, int height)
	{
		super(width, height);
	}

	@Override public int[] filter(int[] image)
	{
		return image;
	}

	@Override public Bitmap filter(Bitmap image)
	{
		return image;
	}
}
