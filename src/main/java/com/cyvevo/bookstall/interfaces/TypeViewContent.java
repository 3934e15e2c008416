package com.cyvevo.bookstall.interfaces;

/**
 * How a page shows its books: a list of rows or a grid of covers (sketch).
 */
public enum TypeViewContent {
	LIST,
	SKETCH;

	public static interface OnTypeViewContentChangeListener {
		public void onTypeViewContentChange(TypeViewContent typeViewContent);
	}
}
