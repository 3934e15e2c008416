/*
 * Imports a backup file into the books database through the BooksRequestTask base, which supplies
 * the BooksRequest; the result is true only when importBooks succeeds and the RPC error state
 * stays at zero.
 */
package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;

/**
 * Imports the library data of a backup file into the books database.
 */
public class ImportBooksRequestTask extends BooksRequestTask<Boolean> {

    private final String mFile;

    public ImportBooksRequestTask(Context context, OnBooksRequestTaskListener<Boolean> listener, String file) {
        super(context, listener);
        mFile = file;
    }

    @Override
    protected Boolean execute(BooksRequest booksRequest) throws RemoteException {
        RpcErrorState err = new RpcErrorState();
        boolean res = booksRequest.importBooks(mFile, true, err);
        return err.err == 0 && res;
    }
}
