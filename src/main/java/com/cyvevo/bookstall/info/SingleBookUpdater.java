package com.cyvevo.bookstall.info;

import android.os.Message;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.RequestBooksHandler;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * Changes of a single book made from the library screen: they are sent to the books database
 * through RequestBooksHandler, and the pages reload, since a book's place in them may change.
 */
public class SingleBookUpdater {
	private final UiHandler mUiHandler;
	private final RequestBooksHandler mRequestBooksHandler;

	public SingleBookUpdater(UiHandler uiHandler, RequestBooksHandler requestBooksHandler) {
		mUiHandler = uiHandler;
		mRequestBooksHandler = requestBooksHandler;
	}

	public void fileWasDeleted(String path) {
		Message.obtain(mRequestBooksHandler, RequestBooksHandler.MSG_SINGLEBOOK_FILE_WAS_DELETED, path).sendToTarget();
		reinitAll();
	}

	public void setTag(BookT book, BookTags tag, String value) {
		Message.obtain(mRequestBooksHandler, RequestBooksHandler.MSG_SINGLEBOOK_SET_TAG,
				new SetTagStruct(tag, book, value)).sendToTarget();
		reinitAll();
		mUiHandler.notifyDataChanged();
	}

	private void reinitAll() {
		for (ContentContext cc : mUiHandler.getAllContentContexts())
			mUiHandler.addWaitingReinitContentContext(cc);
	}
}
