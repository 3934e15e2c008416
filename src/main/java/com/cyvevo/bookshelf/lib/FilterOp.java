package com.cyvevo.bookshelf.lib;

/**
 * How a filter or tag filter compares. Sent to the native database as the ordinal.
 */
public enum FilterOp {
	MATCHES
}
