package com.cyvevo.bookshelf.lib;

/**
 * How the library groups its books.
 */
public enum Grouping {
	NONE, FOLDER, AUTHOR, GENRE
}
