/*
 * Alignment values, matched by case-insensitive name through the JSON creator or by ordinal, with
 * NONE for anything unmatched.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Align
{
	NONE,
	CENTER,
	START,
	END,
	LEFT,
	RIGHT,
	TOP,
	BOTTOM,
	FILL;

	private static final Align[] VALUES = Align.values();

	@JsonCreator
	public static Align valueOfString(String name)
	{
		if (name != null)
			for (Align align: VALUES)
				if (align.name().equalsIgnoreCase(name))
					return align;

		// For example, "center" yields CENTER, while "middle" yields NONE.
		return NONE;
	}

	public static Align valueOfInt(int ord)
	{
		return ord >= 0 && ord < VALUES.length ? VALUES[ord] : NONE;
	}

}
