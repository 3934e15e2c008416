package com.cyvevo.bookstall.info;

import android.graphics.Bitmap;
import android.os.Handler;

import com.cyvevo.bookshelf.lib.BookT;

/**
 * A launcher shortcut to build for a book: its icon (null while it is still to be made), the
 * icon size, where the request came from, and whom to tell when it is done.
 */
public class CreateShortcut {
	public enum From {
		/** from the library or book card: the shortcut is installed by broadcast */
		DIALOG,
		/** from the launcher's "create shortcut": the shortcut is returned as the result */
		LAUNCHER
	}

	public final Bitmap cover;
	public final BookT book;
	public final int size;
	public final From from;
	public final Handler handler;
	public final int msgHandlerResultShortcut;

	public CreateShortcut(Bitmap cover, BookT book, int size, From from, Handler handler, int msgHandlerResultShortcut) {
		this.cover = cover;
		this.book = book;
		this.size = size;
		this.from = from;
		this.handler = handler;
		this.msgHandlerResultShortcut = msgHandlerResultShortcut;
	}

	/** The same request with the cover made for it. */
	public CreateShortcut(CreateShortcut createShortcut, Bitmap cover) {
		this(cover, createShortcut.book, createShortcut.size, createShortcut.from, createShortcut.handler,
				createShortcut.msgHandlerResultShortcut);
	}
}
