package com.cyvevo.bookviewer.lib;

/**
 * Kinds of selections; the ordinal is the top byte of a selection key.
 */
public enum SelectionType {
	GENERIC,
	SEARCH,
	BOOKMARK,
	TTS;

	public static final SelectionType[] VALUES = values();
	SelectionType() {
		checkDeclaration(name(), ordinal());
	}
	private static native void checkDeclaration(String name, int ordinal);
}
