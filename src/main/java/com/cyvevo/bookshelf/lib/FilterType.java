package com.cyvevo.bookshelf.lib;

/**
 * What a library filter tests. Sent to the native database as the ordinal.
 * WAS_OPEND: the book has been opened; FAVORITE: the book is a favourite.
 */
public enum FilterType {
	WAS_OPEND, FAVORITE
}
