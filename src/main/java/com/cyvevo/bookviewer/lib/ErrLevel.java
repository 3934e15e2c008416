package com.cyvevo.bookviewer.lib;

/**
 * Levels of errors reported by the native side.
 */
public enum ErrLevel {
	INFO,
	WARNING,
	ERROR;

	public static final ErrLevel[] VALUES = values();
	ErrLevel() {
		checkDeclaration(name(), ordinal());
	}

	public static ErrLevel valueOf(int lvl) {
		return lvl >= 0 && lvl < VALUES.length ? VALUES[lvl] : null;
	}

	private static native void checkDeclaration(String name, int ordinal);
}
