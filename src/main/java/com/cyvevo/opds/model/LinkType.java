package com.cyvevo.opds.model;

/**
 * Kind of an OPDS link. The ordinal is stored in the Link table, and rows are sorted by it, so
 * FEED comes before HTML.
 */
public enum LinkType {
	UNKNOWN,
	FEED,
	HTML,
	ACQUISITION,
	BUY;

	public static LinkType valueOf(int ordinal) {
		LinkType[] values = values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : UNKNOWN;
	}
}
