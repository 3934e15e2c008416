/*
 * Base AsyncTask that runs one subclass-defined call against the books service. The client is
 * created on the UI thread, prepared and used on the worker thread, and released back on the UI
 * thread. An optional listener is told before the call starts and when the result arrives.
 */
package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;

public abstract class BooksRequestTask<Result> extends AsyncTask<Void, Void, Result> {

    protected Context mContext;
    private OnBooksRequestTaskListener<Result> mListener;
    private BooksRequestClient mClient;

    public BooksRequestTask(Context context, OnBooksRequestTaskListener<Result> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mClient = new BooksRequestClient(mContext);
        if (mListener != null) {
            mListener.onPreExecute(this);
        }
    }

    @Override
    protected Result doInBackground(Void... params) {
        // The service request object is taken after prepare. If it is null, or execute throws
        // RemoteException, the result is null. onPostExecute still releases the client and passes
        // that null to the listener.
        mClient.prepare();
        BooksRequest booksRequest = mClient.getBooksRequest();
        if (booksRequest != null) {
            try {
                return execute(booksRequest);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        mClient.release(mContext);
        if (mListener != null) {
            mListener.onPostExecute(this, result);
        }
    }

    /**
     * Runs on the worker thread and returns the value that is handed to the listener.
     */
    protected abstract Result execute(BooksRequest booksRequest) throws RemoteException;
}
