package com.cyvevo.bookviewer.lib;

/**
 * Enumerates various display link types
 *
 */
public enum DisplayLink {
    INTERNAL, FOOTNOTE, WEBVIEW, EXTERNAL, COMMAND, IMAGE_URL;

    public static final DisplayLink[] VALUES = values();

    /**
     * Native code checks each constant's name and ordinal, so names and order must match the
     * native declaration.
     */
    DisplayLink() {
        // to check identity of enum values
        checkDeclaration(name(), ordinal());
    }

    private static native void checkDeclaration(String name, int val);
}
