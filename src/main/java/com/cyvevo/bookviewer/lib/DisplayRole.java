package com.cyvevo.bookviewer.lib;

/**
 * What a view is for: the main reader, a footnote or picture popup, or the crop editor.
 */
public enum DisplayRole {
	UNKNOWN,
	PRIMARY,
	FOOTNOTE,
	PICTURE,
	CROP_EDITOR;

	public static final DisplayRole[] VALUES = values();

	/** Whether moving the view moves the reading position kept for it. */
	public boolean mayMove() {
		return this == PRIMARY || this == FOOTNOTE || this == PICTURE;
	}
}
