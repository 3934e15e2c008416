package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;

/**
 * One tag value to write to a book.
 */
public class SetTagStruct {
	public final BookTags bookTag;
	public final BookT book;
	public final String value;

	public SetTagStruct(BookTags bookTag, BookT book, String value) {
		this.bookTag = bookTag;
		this.book = book;
		this.value = value;
	}
}
