package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * A request for a page of book ids of one content context, and its answer. Made by BookCacheIds,
 * served by RequestBooksHandler, stored back by BookCacheIds.setBooks when its version is still
 * current.
 */
public class ObtainBook {
	public ContentContext contentContext;
	public int version;
	/** true: also count the books (result_total_books) and restart the ids cache */
	public boolean initialize;
	public SortFilterState sortFilterState;
	public int offset;
	public int size;
	public int result_total_books;
	public long[] result_books_ids;
}
