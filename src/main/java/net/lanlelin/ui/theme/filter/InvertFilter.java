/*
 * Inverts the red, green and blue channels of an image and keeps alpha. filterRGB does this one
 * pixel at a time, and filter does it for a whole bitmap by drawing through a color-matrix paint.
 */
package net.lanlelin.ui.theme.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class InvertFilter extends PointFilter
{
	/**
	 * Shared by all instances and created on the first bitmap filter call.
	 */
	private static Paint  paint;
	private static Canvas canvas;

	public InvertFilter(int w, int h)
	{
		super(w, h);
		canFilterIndexColorModel = true;
	}

	@Override public int filterRGB(int x, int y, int rgb)
	{
		int a = rgb & 0xFF000000;

		// For example, 0x80123456 becomes 0x80EDCBA9.
		return a | (~rgb & 0x00FFFFFF);
	}

	@Override public String toString()
	{
		return "Colors/Invert";
	}

	@Override public Bitmap filter(Bitmap image)
	{
		if (canvas == null) {
			canvas = new Canvas();
			paint = new Paint();
			// Each color row maps c to 255 - c and the alpha row passes alpha through, which
			// matches filterRGB.
			paint.setColorFilter(new ColorMatrixColorFilter(
				new float[] {
					-1f,  0f,  0f, 0f, 255f,
					 0f, -1f,  0f, 0f, 255f,
					 0f,  0f, -1f, 0f, 255f,
					 0f,  0f,  0f, 1f,   0f
				}
			));
		}

		Bitmap.Config cfg = image.getConfig();

		// getConfig can return null for some bitmaps, so ARGB_8888 is used in that case.
		if (cfg == null)
			cfg = Bitmap.Config.ARGB_8888;

		Bitmap out = Bitmap.createBitmap(width, height, cfg);

		canvas.setBitmap(out);
		canvas.drawBitmap(image, 0f, 0f, paint);
		try { canvas.setBitmap(null); } catch (NullPointerException ex) { /* ignored */ }

		// The input is recycled, so callers must use only the returned bitmap.
		image.recycle();

		return out;
	}
}
