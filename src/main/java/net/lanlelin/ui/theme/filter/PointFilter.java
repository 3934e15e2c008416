package net.lanlelin.ui.theme.filter;

import android.graphics.Bitmap;

/**
 * A filter that maps each pixel on its own, by filterRGB.
 */
public abstract class PointFilter extends BaseFilter
{
	/**
	 * True when the result depends on the colour only, not on the position.
	 */
	protected boolean canFilterIndexColorModel = false;

	protected PointFilter(int width, int height)
	{
		super(width, height);
	}

	public abstract int filterRGB(int x, int y, int rgb);

	/**
	 * Filters the pixels in place, row by row, and returns the same array.
	 */
	@Override public int[] filter(int[] image)
	{
		for (int y = 0, i = 0; y < height; y++)
			for (int x = 0; x < width && i < image.length; x++, i++)
				image[i] = filterRGB(x, y, image[i]);
		return image;
	}

	/**
	 * A mutable copy of the image with every pixel filtered; the input is recycled.
	 */
	@Override public Bitmap filter(Bitmap image)
	{
		int[] pixels = new int[width * height];
		Bitmap out = Bitmap.createScaledBitmap(image, width, height, true);
		out.getPixels(pixels, 0, width, 0, 0, width, height);
		filter(pixels);
		out = out.copy(Bitmap.Config.ARGB_8888, true);
		out.setPixels(pixels, 0, width, 0, 0, width, height);
		if (out != image)
			image.recycle();
		return out;
	}
}
