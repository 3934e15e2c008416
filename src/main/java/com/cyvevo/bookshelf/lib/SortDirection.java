package com.cyvevo.bookshelf.lib;

/**
 * Sort direction of a library selection. Sent to the native database as the ordinal.
 */
public enum SortDirection {
	ASC, DES
}
