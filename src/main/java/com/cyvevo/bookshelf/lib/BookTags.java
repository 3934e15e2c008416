package com.cyvevo.bookshelf.lib;

/**
 * The book attributes the library database keeps. The native database knows them by number
 * (getNativeOrdinal); parcels, bundles and JSON carry the name.
 */
public enum BookTags {
	TAG_TITLE, TAG_AUTHORS, TAG_SERIES, TAG_GENRES, TAG_IS_FAVORITE, TAG_ISBN, TAG_PUBLISHER,
	TAG_PUBLISH_YEAR, TAG_MIME_TYPE, TAG_ANNOTATION, TAG_RATING, TAG_COMPLEAT, TAG_TIME_OPENED,
	TAG_ERRORS, TAG_HIDE, TAG_PREVIEW;

	/**
	 * The tag number of the native database: the tags are numbered in the order above.
	 */
	public int getNativeOrdinal() {
		return ordinal();
	}
}
