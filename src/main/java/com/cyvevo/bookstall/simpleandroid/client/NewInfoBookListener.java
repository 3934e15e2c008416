package com.cyvevo.bookstall.simpleandroid.client;

import com.cyvevo.bookshelf.lib.BookT;

/**
 * Told when newer data of a shown book arrives.
 */
public interface NewInfoBookListener {
    void onBookInfoChanged(BookT oldBook, BookT book);
}
