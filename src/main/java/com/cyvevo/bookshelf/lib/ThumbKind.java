/*
 * Immutable value of six ints, built only through create; equals compares all six, so kinds made
 * from the same numbers act as one hash key.
 */
package com.cyvevo.bookshelf.lib;

/**
 * Size and placement of a book thumbnail. JniBookThumbnail keeps one native thumbnailer per kind.
 */
public final class ThumbKind {
	public final int width;
	public final int height;
	public final int hAlign;
	public final int hMargin;
	public final int vAlign;
	public final int vMargin;

	private ThumbKind(int width, int height, int hAlign, int hMargin, int vAlign, int vMargin) {
		this.width = width;
		this.height = height;
		this.hAlign = hAlign;
		this.hMargin = hMargin;
		this.vAlign = vAlign;
		this.vMargin = vMargin;
	}

	public static ThumbKind create(int width, int height, int hAlign, int hMargin, int vAlign, int vMargin) {
		return new ThumbKind(width, height, hAlign, hMargin, vAlign, vMargin);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ThumbKind)) return false;
		ThumbKind k = (ThumbKind) o;
		return width == k.width && height == k.height && hAlign == k.hAlign && hMargin == k.hMargin
				&& vAlign == k.vAlign && vMargin == k.vMargin;
	}

	@Override
	public int hashCode() {
		// Folds the six fields with base 31 in declaration order; width 1, height 2 and the rest 0
		// give 33 * 31^4 = 30,476,193, and large sizes overflow and wrap as int arithmetic does.
		return ((((width * 31 + height) * 31 + hAlign) * 31 + hMargin) * 31 + vAlign) * 31 + vMargin;
	}
}
