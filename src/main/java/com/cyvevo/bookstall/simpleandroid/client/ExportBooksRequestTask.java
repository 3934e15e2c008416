package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;

/**
 * Exports the library data (tags of every modified book) to a backup file. Result: 0 done, 255
 * nothing to back up, other codes failures.
 */
public class ExportBooksRequestTask extends BooksRequestTask<Integer> {

    private final String mFile;

    public ExportBooksRequestTask(Context context, OnBooksRequestTaskListener<Integer> listener, String file) {
        super(context, listener);
        mFile = file;
    }

    @Override
    protected Integer execute(BooksRequest booksRequest) throws RemoteException {
        RpcErrorState err = new RpcErrorState();
        int res = booksRequest.exportBooksAllModified(mFile, true, err);
        return err.err == 0 ? res : null;
    }
}
