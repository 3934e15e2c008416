package com.cyvevo.bookstall.info;

import android.os.Handler;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;

/**
 * A request to read one tag of a book; the value comes back in msgCallbackObj, sent to
 * handlerCallback as message msgWhat.
 */
public class GetTagCallbackHandlerObject {
	public BookT book;
	public BookTags tag;
	public Object msgCallbackObj;
	public Handler handlerCallback;
	public int msgWhat;
}
