package com.cyvevo.bookstall;

/**
 * How the library screen was started: the full shelf, or picking a book for a launcher shortcut.
 */
public enum LibraryState {
	FULL_STATE,
	CREATE_SHORTCUT
}
