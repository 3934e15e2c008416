package com.cyvevo.bookviewer.lib;

/**
 * Background tasks of the native side whose busy level is shown to the user.
 */
public enum DisplayTask {
	OPEN,
	LAYOUT,
	RENDER,
	SEARCH;

	public static final DisplayTask[] VALUES = values();
	public int busy_level;
	public int progress;
	DisplayTask() {
		checkDeclaration(name(), ordinal());
	}
	private static native void checkDeclaration(String name, int ordinal);
}
