package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookstall.simpleandroid.settings.Util;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.ImportDataDialogFragment;

import java.io.File;

/**
 * Restores the library data from the backup file chosen in the import dialog (folder "arg.path",
 * name "arg.data.selected_filename" without extension). A running scan is stopped first, so it
 * does not write over the restored data; the caller starts a new one afterwards.
 */
public class RestoreBooksRequestTask extends BooksRequestTask<Boolean> {

    private final IScanInfoClient mScanInfoClient;
    private final Bundle mData;

    public RestoreBooksRequestTask(Context context, OnBooksRequestTaskListener<Boolean> listener,
            IScanInfoClient scanInfoClient, Bundle data) {
        super(context, listener);
        mScanInfoClient = scanInfoClient;
        mData = data;
    }

    @Override
    protected Boolean execute(BooksRequest booksRequest) throws RemoteException {
        if (mScanInfoClient != null && mScanInfoClient.isScannerWork())
            mScanInfoClient.stopScan();
        final String filename = Util.withExtension(mData.getString(ImportDataDialogFragment.ARG__DATA_SELECTED_FILENAME));
        if (filename == null)
            return false;
        final File file = new File(mData.getString(ImportDataDialogFragment.ARG_PATH), filename);
        RpcErrorState err = new RpcErrorState();
        boolean res = booksRequest.importBooks(file.getAbsolutePath(), true, err);
        return err.err == 0 && res;
    }
}
