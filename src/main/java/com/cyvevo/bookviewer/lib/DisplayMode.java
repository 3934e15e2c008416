package com.cyvevo.bookviewer.lib;

import java.util.Locale;

/**
 * How screens are shown: DEFAULT lets the engine choose; PAGE shows whole pages, SCREEN one screen,
 * BOOK two facing screens, SCROLL a continuous strip.
 */
public enum DisplayMode {
	DEFAULT,
	PAGE,
	SCREEN,
	BOOK,
	SCROLL;

	public static final DisplayMode[] VALUES = values();
	private final String jni_name;

	DisplayMode() {
		jni_name = name().toLowerCase(Locale.ENGLISH).intern();
		checkDeclaration(name(), ordinal());
	}

	public String native_name() { return jni_name; }

	public static DisplayMode valueOfString(String name) {
		if (name == null || name.length() == 0)
			return DEFAULT;
		for (DisplayMode a : VALUES) {
			if (a.name().equalsIgnoreCase(name) || a.jni_name.equalsIgnoreCase(name))
				return a;
		}
		try {
			return VALUES[Integer.parseInt(name)];
		} catch (Exception ex) {
			return DEFAULT;
		}
	}

	private static native void checkDeclaration(String name, int ordinal);
}
