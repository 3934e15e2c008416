package com.cyvevo.opds.model;

/**
 * Form of a link href as found in the feed. The ordinal is stored in the Link table.
 */
public enum HrefType {
	EMPTY,
	ABSOLUTE,
	RELATIVE,
	DATA;

	public static HrefType getByHref(String href) {
		if (href == null || href.trim().length() == 0)
			return EMPTY;
		if (href.regionMatches(true, 0, "data:", 0, 5))
			return DATA;
		return href.indexOf("://") > 0 ? ABSOLUTE : RELATIVE;
	}
}
