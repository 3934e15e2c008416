/*
 * Builds a GET lookup to /api/book_id from five optional fields. It also keeps them in a Bundle,
 * so createBundle and the Bundle constructor can recreate the same request later.
 */
package com.cyvevo.readrate;

import android.os.Bundle;

/**
 * Finds a book on ReadRate by its metadata; the answer holds its "id" and the "url" of its page.
 */
public class RRBookIdRequest extends RRRequest {

	private static final String TITLE = "title";
	private static final String AUTHORS = "authors";
	private static final String FILE = "file";
	private static final String ISBN = "isbn";
	private static final String META_ID = "meta_id";

	private final Bundle mData = new Bundle();

	public RRBookIdRequest(String title, String authors, String file, String isbn, String metaId) {
		super("/api/book_id", false);
		put(TITLE, title);
		put(AUTHORS, authors);
		put(FILE, file);
		put(ISBN, isbn);
		put(META_ID, metaId);
	}

	public RRBookIdRequest(Bundle data) {
		this(data.getString(TITLE), data.getString(AUTHORS), data.getString(FILE), data.getString(ISBN),
				data.getString(META_ID));
	}

	/**
	 * A null value is still stored in the Bundle but left out of the query.
	 */
	private void put(String name, String value) {
		mData.putString(name, value);
		putParam(name, value);
	}

	public Bundle createBundle() {
		// Returns a copy, so changes by the caller never reach mData.
		return new Bundle(mData);
	}
}
