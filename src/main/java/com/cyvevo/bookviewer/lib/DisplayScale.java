/*
 * Scale modes for fixed pages, shared with native code: each constant keeps a lowercase native
 * name and reports its name and ordinal to the native side when the class loads, and valueOfString
 * maps text back to a constant.
 */
package com.cyvevo.bookviewer.lib;

import java.util.Locale;

/**
 * How a fixed page is scaled to the screen.
 */
public enum DisplayScale {
	DEFAULT,
	ORIGINAL,
	FIT_WIDTH,
	FIT_HEIGHT,
	FIT_PAGE;

	public static final DisplayScale[] VALUES = values();
	private final String jni_name;

	DisplayScale() {
		jni_name = name().toLowerCase(Locale.ENGLISH).intern();
		checkDeclaration(name(), ordinal());
	}

	public String native_name() { return jni_name; }

	public static DisplayScale valueOfString(String name) {
		if (name == null || name.length() == 0)
			return DEFAULT;
		for (DisplayScale a : VALUES) {
			if (a.name().equalsIgnoreCase(name) || a.jni_name.equalsIgnoreCase(name))
				return a;
		}
		try {
			// A number is taken as an ordinal, so "2" gives FIT_WIDTH; "9", "-1" or other text
			// fall through to DEFAULT.
			return VALUES[Integer.parseInt(name)];
		} catch (Exception ex) {
			return DEFAULT;
		}
	}

	private static native void checkDeclaration(String name, int ordinal);
}
