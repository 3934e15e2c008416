package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;

import java.io.File;
import java.util.List;

/**
 * Deletes every file of each given book from disk and reports each path that is gone to the books
 * service as deleted. Books with null or empty paths are skipped. There is no listener, and the result is
 * always null.
 */
public class BookFilesWasDeletedTask extends BooksRequestTask<Void> {

    private List<BookT> mBooks;

    public BookFilesWasDeletedTask(Context context, List<BookT> books) {
        super(context, null);
        mBooks = books;
    }

    @Override
    protected Void execute(BooksRequest booksRequest) throws RemoteException {
        File f;
        String[] paths;
        RpcErrorState err = new RpcErrorState();
        for (BookT b : mBooks) {
            paths = b.getPaths();
            if (paths != null && paths.length > 0) {
                for (String p : paths) {
                    f = new File(p);
                    if (f.delete() || !f.exists()) {
                        booksRequest.fileWasDeleted(p, true, err);
                    }
                }
            }
        }
        return null;
    }
}
