/*
 * Holds one link on a screen: its display-link kind, its target URI and the rectangles it covers.
 * distTo measures how far a point is from one of those rectangles, so a caller can pick the link
 * nearest to a tap.
 */
package com.cyvevo.bookviewer.lib;

import android.util.FloatMath;

public class ScrLink
	{
	public static final ScrLink[] EMPTY_ARRAY = new ScrLink[0];
	public final DisplayLink dlink;
	public final String uri;
	public final int[] coords;

	/**
	 * dl indexes DisplayLink.VALUES directly, and a null uri is stored as an empty string.
	 */
	ScrLink(int dl, String uri, int[] coords) {
		this.dlink = DisplayLink.VALUES[dl];
		this.uri = uri != null ? uri : "";
		this.coords = coords;
	}

	@Override
	public String toString() {
		return "ScrLink[type=" + dlink + ", uri=" + uri + "]";
	}

	/**
	 * coords holds four ints per rectangle (left, top, width, height), and i selects the
	 * rectangle. A point inside gives 0, a diagonal point gives the distance to the nearest
	 * corner, and a point beside an edge gives the straight gap. For example, the rectangle
	 * 10,10,20,20 and the point 0,0 give (int) sqrt(200) = 14.
	 */
	public int distTo(final int i, final int x, final int y) {
		int l = coords[i * 4 + 0];
		int r = coords[i * 4 + 2] + l;
		int t = coords[i * 4 + 1];
		int b = coords[i * 4 + 3] + t;
		if (x >= l && x <= r && y >= t && y <= b)
			return 0;
		if (x < l && y < t)
			return (int) FloatMath.sqrt((l - x) * (l - x) + (t - y) * (t - y));
		if (x < l && y > b)
			return (int) FloatMath.sqrt((l - x) * (l - x) + (b - y) * (b - y));
		if (x > r && y < t)
			return (int) FloatMath.sqrt((r - x) * (r - x) + (t - y) * (t - y));
		if (x > r && y > b)
			return (int) FloatMath.sqrt((r - x) * (r - x) + (b - y) * (b - y));
		if (x >= l && x <= r && y <= t)
			return t - y; // above
		if (x >= l && x <= r && y >= b)
			return y - b; // below
		if (y >= t && y <= b && x <= l)
			return l - x; // left
		if (y >= t && y <= b && x >= r)
			return x - r; // right
		return Integer.MAX_VALUE;
	}

}
