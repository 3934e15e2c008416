package com.cyvevo.books.fonts;

import java.util.Locale;

/**
 * Style of a typeface file, written in lower case ("italic") in fonts.json.
 */
public enum FontStyle {
	REGULAR, ITALIC;

	/**
	 * Unknown or null text gives REGULAR.
	 */
	public static FontStyle fromString(final String s) {
		for (FontStyle st : values()) {
			if (st.name().toLowerCase(Locale.ENGLISH).equals(s))
				return st;
		}
		return REGULAR;
	}
}
