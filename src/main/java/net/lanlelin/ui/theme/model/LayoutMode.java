/*
 * Layout modes read leniently from JSON or from an index.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum LayoutMode
{
	AUTO,
	ICON,
	HORZ,
	VERT,
	RECT,
	DISK;

	/**
	 * Matches names ignoring case; null or unknown text gives AUTO, so "horz" yields HORZ and
	 * "grid" yields AUTO.
	 */
	@JsonCreator
	public static LayoutMode valueOfString(String val) {
		if( val != null )
			for( LayoutMode mode : VALUES )
				if( mode.name().equalsIgnoreCase(val) )
					return mode;
		return LayoutMode.AUTO;
	}

	/**
	 * An index outside 0..5 gives AUTO; 3 yields VERT.
	 */
	public static LayoutMode valueOfInt(int val) {
		return (val < 0 || val >= VALUES.length) ? LayoutMode.AUTO : VALUES[val];
	}

	private static final LayoutMode[] VALUES = values();
}
