/*
 * For each tag entry, sets the new value on the in-memory book and then sends it through the books
 * request by book id and the tag's native ordinal; the task returns nothing.
 */
package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookstall.info.SetTagStruct;

import java.util.List;

/**
 * Writes the given tag values to the books database; each book object takes its new value too.
 */
public class SetTagBookRequestTask extends BooksRequestTask<Void> {

    private final List<SetTagStruct> mTags;

    public SetTagBookRequestTask(Context context, List<SetTagStruct> tags) {
        super(context, null);
        mTags = tags;
    }

    @Override
    protected Void execute(BooksRequest booksRequest) throws RemoteException {
        RpcErrorState err = new RpcErrorState();
        for (SetTagStruct s : mTags) {
            // Done before setTag, so if setTag throws RemoteException this book is already changed
            // in memory.
            s.book.update(s.bookTag, s.value);
            booksRequest.setTag(s.book.getId(), s.bookTag.getNativeOrdinal(), s.value, true, err);
        }
        return null;
    }
}
