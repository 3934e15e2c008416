package com.cyvevo.bookviewer.lib;

/**
 * Kinds of native objects whose changes the native side reports.
 */
public enum NativeObjectType {
	UI_OBJ_SELECTION,
	UI_OBJ_SEARCH;

	public static final NativeObjectType[] VALUES = values();
	NativeObjectType() {
		checkDeclaration(name(), ordinal());
	}
	private static native void checkDeclaration(String name, int ordinal);
}
