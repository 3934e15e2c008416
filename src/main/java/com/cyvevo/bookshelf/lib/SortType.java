package com.cyvevo.bookshelf.lib;

/**
 * Sort key of a library selection. Sent to the native database as the ordinal.
 */
public enum SortType {
	TITLE, AUTHOR, TIME_ADDED, TIME_OPENED
}
