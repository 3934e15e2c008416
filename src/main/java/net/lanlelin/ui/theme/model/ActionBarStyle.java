/*
 * Action bar styles, read from JSON by case-insensitive name. A null or unknown name, or an
 * out-of-range ordinal, falls back to NONE.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ActionBarStyle
{
	NONE,
	LIST,
	TABS,
	STANDARD;

	private static final ActionBarStyle[] VALUES = ActionBarStyle.values();

	@JsonCreator
	public static ActionBarStyle valueOfString(String name)
	{
		if (name != null)
			for (ActionBarStyle style: VALUES)
				if (style.name().equalsIgnoreCase(name))
					return style;

		return NONE;
	}

	public static ActionBarStyle valueOfInt(int ord)
	{
		// With four values, valueOfInt(4) or valueOfInt(-1) yields NONE.
		return ord >= 0 && ord < VALUES.length ? VALUES[ord] : NONE;
	}

}
