/*
 * Chains two filters: the result of fst is fed into nxt, and nxt's result is returned. A bitmap
 * filter that recycles its input frees the intermediate bitmap on the way.
 */
package net.lanlelin.ui.theme.filter;

import android.graphics.Bitmap;

public class SeqFilter extends BaseFilter
{
	protected final BaseFilter fst;
	protected final BaseFilter nxt;

	protected SeqFilter(int width, int height, BaseFilter fst, BaseFilter nxt)
	{
		super(width, height);
		this.fst = fst;
		this.nxt = nxt;
	}

	@Override public int[] filter(int[] image)
	{
		image = fst.filter(image);
		image = nxt.filter(image);
		return image;
	}

	@Override public Bitmap filter(Bitmap image)
	{
		image = fst.filter(image);
		image = nxt.filter(image);
		return image;
	}
}
