package com.cyvevo.bookstall.simpleandroid.client;

/**
 * Told on the UI thread before a BooksRequestTask runs and with its result.
 */
public interface OnBooksRequestTaskListener<R> {
    void onPreExecute(BooksRequestTask<R> task);

    void onPostExecute(BooksRequestTask<R> task, R result);
}
