/*
 * Callbacks that LibraryUtils uses to push work back to its host: force a scan, remember a waited
 * book id, fetch covers, request info, make thumbnails, report a result and launch the reader.
 */
package com.cyvevo.bookstall;

import android.content.Intent;
import android.graphics.Bitmap;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.info.CreateShortcut;

public interface IBookDataRequester {

    void scanForce();

    void saveWaitedInfoBookId(long bookId);

    Bitmap getCover(BookT book);

    void requestBookInfo(long bookId, boolean openWith, boolean askStorage);

    void createShortcutThumb(CreateShortcut createShortcut);
    
    void setResultForActivityBeforeFinish();

    void openBook(Intent openBookIntent);
}
