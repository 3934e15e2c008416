/*
 * Multiplies every channel of an image, alpha included, by a fixed ARGB color. filterRGB does this
 * per pixel, and filter does it for a whole bitmap by drawing through a MULTIPLY color filter. The
 * Canvas and Paint are static and shared by every instance. Each instance lazily builds its own
 * color filter and installs it on the shared paint before drawing.
 */
package net.lanlelin.ui.theme.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public class MultiplayFilter extends PointFilter
{
	private static Paint  paint;
	private static Canvas canvas;

	private   ColorFilter filter;
	private final int     color;

	protected MultiplayFilter(int width, int height, int color)
	{
		super(width, height);
		this.color = color;
	}

	@Override public int filterRGB(int x, int y, int rgb)
	{
		int a_1 = (rgb >> 24) & 0xFF;
		int r_1 = (rgb >> 16) & 0xFF;
		int g_1 = (rgb >>  8) & 0xFF;
		int b_1 = (rgb      ) & 0xFF;

		int a_2 = (color >> 24) & 0xFF;
		int r_2 = (color >> 16) & 0xFF;
		int g_2 = (color >>  8) & 0xFF;
		int b_2 = (color      ) & 0xFF;

		// Each product is scaled back to 0..255. For example, 200 * 128 / 255 gives 100.
		int r = PixelUtils.clamp(r_1 * r_2 / 0xFF);
		int g = PixelUtils.clamp(g_1 * g_2 / 0xFF);
		int b = PixelUtils.clamp(b_1 * b_2 / 0xFF);
		int a = PixelUtils.clamp(a_1 * a_2 / 0xFF);

		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	@Override public Bitmap filter(Bitmap image)
	{
		if (canvas == null) {
			canvas = new Canvas();
			paint = new Paint();
		}

		if (this.filter == null)
			this.filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);

		// Another instance may have left its own filter on the shared paint, so this one is
		// swapped in before each draw.
		if (paint.getColorFilter() != this.filter)
			paint.setColorFilter(this.filter);

		Bitmap.Config cfg = image.getConfig();

		if (cfg == null)
			cfg = Bitmap.Config.ARGB_8888;

		Bitmap out = Bitmap.createBitmap(width, height, cfg);

		canvas.setBitmap(out);
		canvas.drawBitmap(image, 0f, 0f, paint);
		try { canvas.setBitmap(null); } catch (NullPointerException ex) { /* ignored */ }

		// The input bitmap is recycled, and only the returned one stays usable.
		image.recycle();

		return out;
	}
}
