/*
 * Placement positions. valueOfString matches names ignoring case and returns AUTO for null or
 * unknown text.
 */
package net.lanlelin.ui.theme.model;

public enum Location
{
	AUTO,
	CENTER,
	TOP,
	BOTTOM,
	LEFT,
	RIGHT;

	public static Location valueOfString(String val) {
		if( val != null )
			for( Location loc : Location.VALUES )
				if( loc.name().equalsIgnoreCase(val) )
					return loc;
		return Location.AUTO;
	}

	public static final Location[] VALUES = values();
}
