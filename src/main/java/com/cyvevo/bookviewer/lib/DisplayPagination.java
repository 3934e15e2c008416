package com.cyvevo.bookviewer.lib;

/**
 * How a document is laid out: reflowed, in fixed pages, or in fixed pages cut into screens.
 */
public enum DisplayPagination {
	FLOW,
	PAGINATED,
	SCREENED;

	public static final DisplayPagination[] VALUES = values();
	DisplayPagination() {
		checkDeclaration(name(), ordinal());
	}
	private static native void checkDeclaration(String name, int ordinal);
}
