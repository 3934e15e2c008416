package com.cyvevo.books.fonts;

/**
 * CSS weight of a typeface file, 100 to 900, written as (ordinal + 1) * 100 in fonts.json.
 */
public enum FontWeight {
	FW_100_THIN, FW_200_EXTRA_LIGHT, FW_300_LIGHT, FW_400_NORMAL, FW_500_MEDIUM, FW_600_SEMI_BOLD,
	FW_700_BOLD, FW_800_EXTRA_BOLD, FW_900_BLACK;

	/**
	 * Takes "100" to "900", "normal" or "bold"; anything else gives FW_400_NORMAL.
	 */
	public static FontWeight fromString(final String s) {
		if ("bold".equals(s))
			return FW_700_BOLD;
		try {
			final int w = Integer.parseInt(s);
			if (w >= 100 && w <= 900 && w % 100 == 0)
				return values()[w / 100 - 1];
		} catch (NumberFormatException e) {
		}
		return FW_400_NORMAL;
	}
}
