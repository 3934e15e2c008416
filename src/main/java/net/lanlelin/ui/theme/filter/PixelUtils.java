package net.lanlelin.ui.theme.filter;

/**
 * Helpers for 8-bit colour channels.
 */
public class PixelUtils
{
	/**
	 * Clamps a channel value to 0..255.
	 */
	public static int clamp(int c)
	{
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}
}
