package com.cyvevo.bookshelf.lib;

/**
 * The attribute whose values a grouped library lists.
 */
public enum AttrsListType {
	AUTHOR, GENRE
}
