package com.cyvevo.bookviewer;

/**
 * What the reader screen is doing: reading, editing page crops, or editing a screenshot.
 */
public enum ReaderMode {
	READER,
	CROP_EDITOR,
	SHOT_EDITOR
}
