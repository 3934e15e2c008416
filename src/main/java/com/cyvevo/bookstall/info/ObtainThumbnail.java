package com.cyvevo.bookstall.info;

import android.os.Handler;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * A request for a book cover. Without toHandler the answer goes to UiHandler's cover cache,
 * otherwise to toHandler as message toHandlerWhat with a ResponseThumbnail.
 */
public class ObtainThumbnail {
	public final ContentContext contentContext;
	/** true: take the stored cover or generate and store one; false: always generate */
	public final boolean addToDbCache;
	public BookT book;
	public int position;
	public CoverSizes coverSizes;
	public Handler toHandler;
	public int toHandlerWhat;
	public CreateShortcut createShortcut;

	public ObtainThumbnail(ContentContext contentContext, boolean addToDbCache) {
		this.contentContext = contentContext;
		this.addToDbCache = addToDbCache;
	}
}
