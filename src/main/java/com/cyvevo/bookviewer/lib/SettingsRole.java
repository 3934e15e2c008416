package com.cyvevo.bookviewer.lib;

/**
 * Groups of settings saved together: application, preferences, library and document.
 */
public enum SettingsRole {
	SET_APP,
	SET_PRF,
	SET_LIB,
	SET_DOC;

	public static final SettingsRole[] VALUES = values();
	SettingsRole() {
		checkDeclaration(name(), ordinal());
	}
	private static native void checkDeclaration(String name, int ordinal);
}
