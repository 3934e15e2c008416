/*
 * Defines a Binder remote interface for a books data service, together with hand-written
 * marshalling for both ends of each call. Callers get a BooksRequest through Stub.asInterface,
 * which returns the local object directly or wraps a remote IBinder in a Proxy. Each Proxy method
 * writes the interface token and its arguments into a Parcel, calls transact with a fixed
 * transaction code, and reads back an exception marker, the result and an error-state block.
 * Stub.onTransact on the serving side reads the same fields in the same order, calls the concrete
 * implementation with a fresh RpcErrorState, and writes the reply in the order the Proxy expects.
 * The two sides share only the descriptor string and the transaction codes, so any change to a
 * method's field order must be made in both places at once.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.cyvevo.books.sync.Sync;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.util.List;

/**
 * Interface for requesting books data from remote process.
 *
 */
public interface BooksRequest extends IInterface {
    /**
     * @param offset - offset in list
     * @param compare - number of elements
     * @param sf - sort and filter object to be applied
     * @param needWaitDb - if true, the method will wait, until the database is accessible
     * @param err - object receiving the error state of the call
     * @return array of books ids
     * @throws android.os.RemoteException
     */
    public long[] getBooks(int offset, int compare, SortFilterState sf,
            boolean needWaitDb, RpcErrorState err) throws RemoteException;

    /**
     * The Proxy sends ids as a long array and rebuilds the returned BookT array with
     * BookT.CREATOR; err is filled from the reply's error block after the call.
     */
    public BookT[] getRealBooks(long ids[], boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * On the wire tags follow needWaitDb, the same order as this signature; the reply is a typed
     * BookT array, as for getRealBooks.
     */
    public BookT[] getRealBooksWithRealTags(long[] ids, boolean needWaitDb, String[] tags,
            RpcErrorState err) throws RemoteException;

    /**
     * sf may be null: it is then sent as a single 0 flag, and the Stub passes null to the
     * implementation.
     */
    public int getCountBooks(SortFilterState sf, boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * The boolean result crosses the Binder as an int, 1 for true and 0 for false, and is decoded
     * with a non-zero test.
     */
    public boolean fileWasDeleted(String path, boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * Returns nothing, so the reply carries only the exception marker and the error-state block,
     * which the Proxy copies into err.
     */
    public void setTag(long id, int tag, String value, boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * Same shape as setTag, but the tag is sent as a String rather than an int and uses its own
     * transaction code.
     */
    public void setTagPair(long id, String tag, String value, boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * The result is written with writeStringArray and rebuilt with createStringArray, so a null
     * array from the implementation reaches the caller as null.
     */
    public String[] getAttrsList(int tag, boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * openDb and closeDb send no arguments beyond the interface token; the only thing read back is
     * the error block into err.
     */
    public void openDb(RpcErrorState err) throws RemoteException;

    public void closeDb(RpcErrorState err) throws RemoteException;

    /**
     * The int result is written into the reply before the error flag, and the Proxy reads it in
     * that order.
     */
    public int exportBooksAllModified(String targetDirForExport, boolean needWaitDb,
            RpcErrorState err) throws RemoteException;

    public boolean importBooks(String sourceDirForImport, boolean needWaitDb, RpcErrorState err)
            throws RemoteException;

    /**
     * ret_rrs works as an in-out list: the Proxy sends its elements, and after the call overwrites
     * its contents with the list the Stub writes back into the reply.
     */
    public boolean booksSync(String serverAddr, List<Sync> ret_rrs, boolean needWaitDb,
            RpcErrorState err) throws RemoteException;

    /**
     * Unlike most methods this takes no needWaitDb flag; the Proxy sends only the interface token.
     */
    public long[] getUpdateBooksIds(RpcErrorState err) throws RemoteException;

    /**
     * Server-side base: a subclass implements the BooksRequest methods, and onTransact decodes
     * each incoming call into one of them. Because Stub is itself a Binder, an instance can be
     * handed across processes, and asBinder returns the object itself.
     */
    public static abstract class Stub extends Binder implements BooksRequest {
        /**
         * Written by every Proxy call as the interface token, checked by enforceInterface in
         * onTransact, and used as the key for queryLocalInterface; both sides must hold the
         * identical string or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.BooksRequest";

        /**
         * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, for example booksSync is
         * FIRST_CALL_TRANSACTION + 12. The code is the only thing telling onTransact which method
         * to run, so Proxy and Stub must agree on every number.
         */
        static final int TRANSACTION_getBooks = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_getRealBooks = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_getRealBooksWithRealTags = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_getCountBooks = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_fileWasDeleted = IBinder.FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_setTag = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_setTagPair = IBinder.FIRST_CALL_TRANSACTION + 6;

        static final int TRANSACTION_getAttrsList = IBinder.FIRST_CALL_TRANSACTION + 7;

        static final int TRANSACTION_openDb = IBinder.FIRST_CALL_TRANSACTION + 8;

        static final int TRANSACTION_closeDb = IBinder.FIRST_CALL_TRANSACTION + 9;

        static final int TRANSACTION_exportBooksAllModified = IBinder.FIRST_CALL_TRANSACTION + 10;

        static final int TRANSACTION_importBooks = IBinder.FIRST_CALL_TRANSACTION + 11;

        static final int TRANSACTION_booksSync = IBinder.FIRST_CALL_TRANSACTION + 12;
        
        static final int TRANSACTION_getUpdateBooksIds = IBinder.FIRST_CALL_TRANSACTION + 13;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it in the
            // same process, so asInterface can skip the Proxy and its parcel round trips.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a binder whose local interface is a BooksRequest it
         * returns that object, so calls are plain method calls. For any other binder it wraps it
         * in a new Proxy that marshals every call.
         */
        public static BooksRequest asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof BooksRequest))) {
                return ((BooksRequest)iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Each case reads the arguments in exactly the order the matching Proxy method wrote
            // them; adding, removing or reordering a field needs the same change in both places,
            // or later reads pick up the wrong bytes.
            switch (code) {
                // Answers the framework's descriptor query with DESCRIPTOR, without calling any
                // implementation method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getBooks: {
                    // Throws if the caller's interface token differs from DESCRIPTOR, before any
                    // argument is read; every case below starts this way.
                    data.enforceInterface(DESCRIPTOR);
                    int offset = data.readInt();
                    int compare = data.readInt();
                    // A leading int says whether a SortFilterState follows: non-zero means its
                    // fields were written and are rebuilt with its CREATOR, zero yields null.
                    SortFilterState sf = (data.readInt() != 0) ? SortFilterState.CREATOR
                            .createFromParcel(data) : null;
                    boolean needWaitDb = data.readInt() != 0;
                    // A fresh error-state object is given to the implementation to fill; the
                    // caller's own object never crosses the Binder, only its parcelled contents
                    // do.
                    RpcErrorState err = new RpcErrorState();
                    long[] result = getBooks(offset, compare, sf, needWaitDb, err);
                    // The no-exception marker must come before the result, because the Proxy calls
                    // readException first and only then reads the result.
                    reply.writeNoException();
                    reply.writeLongArray(result);

                    // err was created above, so the flag written here is 1 and the error state
                    // follows it; the Proxy reads this flag and then fills its own err from the
                    // data.
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;

                }
                case TRANSACTION_getRealBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read with createLongArray to match writeLongArray in the Proxy, which stores
                    // the length before the values.
                    long[] ids = data.createLongArray();
                    boolean needWaitDb = data.readInt() != 0;
                    RpcErrorState err = new RpcErrorState();
                    BookT[] result = getRealBooks(ids, needWaitDb, err);
                    reply.writeNoException();
                    // Each BookT is written with the return-value flag; the Proxy rebuilds the
                    // array with BookT.CREATOR.
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;

                }
                case TRANSACTION_getRealBooksWithRealTags: {
                    data.enforceInterface(DESCRIPTOR);
                    long[] ids = data.createLongArray();
                    boolean needWaitDb = data.readInt() != 0;
                    // tags are read after needWaitDb because that is the order in which the Proxy
                    // wrote them.
                    String[] tags = data.createStringArray();
                    RpcErrorState err = new RpcErrorState();
                    BookT[] result = getRealBooksWithRealTags(ids, needWaitDb, tags, err);
                    reply.writeNoException();
                    reply.writeTypedArray(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_getCountBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    SortFilterState sf = (data.readInt() != 0) ? SortFilterState.CREATOR
                            .createFromParcel(data) : null;
                    boolean needWaitDb = data.readInt() != 0;
                    RpcErrorState err = new RpcErrorState();
                    int result = getCountBooks(sf, needWaitDb, err);
                    reply.writeNoException();
                    // The count sits before the error flag, where the Proxy's readInt for the
                    // result expects it.
                    reply.writeInt(result);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;

                }
                case TRANSACTION_fileWasDeleted: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    boolean needWaitDb = data.readInt() != 0;
                    RpcErrorState err = new RpcErrorState();
                    boolean result = fileWasDeleted(path, needWaitDb, err);
                    reply.writeNoException();
                    // The boolean result is sent as 1 or 0.
                    reply.writeInt(result ? 1 : 0);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;

                }
                case TRANSACTION_setTag: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    int tag = data.readInt();
                    String value = data.readString();
                    boolean needWaitDb = data.readInt() != 0;
                    RpcErrorState err = new RpcErrorState();
                    // setTag returns nothing, so only the exception marker and the error block
                    // follow in the reply.
                    setTag(id, tag, value, needWaitDb, err);
                    reply.writeNoException();
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;

                }
                case TRANSACTION_setTagPair: {
                    data.enforceInterface(DESCRIPTOR);
                    long id = data.readLong();
                    // The tag arrives as a String here, unlike the int read in the setTag case.
                    String tag = data.readString();
                    String value = data.readString();
                    boolean needWaitDb = data.readInt() != 0;
                    RpcErrorState err = new RpcErrorState();
                    setTagPair(id, tag, value, needWaitDb, err);
                    reply.writeNoException();
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;

                }
                case TRANSACTION_getAttrsList: {
                    data.enforceInterface(DESCRIPTOR);
                    int tag = data.readInt();
                    boolean needWaitDb = data.readInt() != 0;
                    RpcErrorState err = new RpcErrorState();
                    String[] result = getAttrsList(tag, needWaitDb, err);
                    reply.writeNoException();
                    // The attribute list goes before the error flag, matching createStringArray
                    // followed by readInt in the Proxy.
                    reply.writeStringArray(result);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_openDb: {
                    data.enforceInterface(DESCRIPTOR);
                    RpcErrorState err = new RpcErrorState();
                    // openDb receives no arguments besides err; the data parcel holds only the
                    // token.
                    openDb(err);

                    reply.writeNoException();
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_closeDb: {
                    data.enforceInterface(DESCRIPTOR);
                    RpcErrorState err = new RpcErrorState();
                    closeDb(err);

                    reply.writeNoException();
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_exportBooksAllModified: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    boolean needWaitDb = data.readInt() != 0;

                    RpcErrorState err = new RpcErrorState();
                    // The path and flag are read in the order the Proxy wrote them, then the int
                    // result is returned ahead of the error block.
                    int res = exportBooksAllModified(path, needWaitDb, err);

                    reply.writeNoException();
                    reply.writeInt(res);
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_importBooks: {
                    data.enforceInterface(DESCRIPTOR);
                    String path = data.readString();
                    boolean needWaitDb = data.readInt() != 0;

                    RpcErrorState err = new RpcErrorState();
                    // The import result is sent as 1 or 0, like every boolean in this protocol.
                    boolean res = importBooks(path, needWaitDb, err);

                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_booksSync: {
                    data.enforceInterface(DESCRIPTOR);
                    String serverAddr = data.readString();
                    // createTypedArrayList builds a new list from the elements the Proxy sent;
                    // that same list object goes to booksSync and is written back after it
                    // returns, carrying any changes the implementation made to it.
                    List<Sync> ret_rrs = data.createTypedArrayList(Sync.CREATOR);
                    boolean needWaitDb = data.readInt() != 0;

                    RpcErrorState err = new RpcErrorState();
                    boolean res = booksSync(serverAddr, ret_rrs, needWaitDb, err);

                    reply.writeNoException();
                    // Reply order is result flag, then the list, then the error block, matching
                    // the reads in the Proxy's booksSync.
                    reply.writeInt(res ? 1 : 0);

                    reply.writeTypedList(ret_rrs);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
                case TRANSACTION_getUpdateBooksIds: {
                    data.enforceInterface(DESCRIPTOR);
                    RpcErrorState err = new RpcErrorState();
                    // No argument follows the token for this call; the reply holds the id array
                    // and then the error block.
                    long[] afterUpdateIds = getUpdateBooksIds(err);

                    reply.writeNoException();
                    reply.writeLongArray(afterUpdateIds);

                    if (err != null) {
                        reply.writeInt(1);
                        err.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);

                    return true;
                }
            }
            // Codes not handled above fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the binder belongs to another process; each method
         * marshals its arguments into a Parcel and blocks in transact until the reply arrives.
         */
        private static class Proxy implements BooksRequest {
            /**
             * The remote binder through which every call is sent; asBinder returns it so the proxy
             * can be passed on or compared.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public long[] getBooks(int offset, int compare, SortFilterState sf, boolean needWaitDb,
                    RpcErrorState err) throws RemoteException {
                // Both parcels come from the framework's pool and are returned in finally, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(offset);
                    _data.writeInt(compare);
                    // A null sf is sent as a single 0; otherwise a 1 is written, followed by its
                    // fields, the layout the Stub checks before creating a SortFilterState.
                    if (sf != null) {
                        _data.writeInt(1);
                        sf.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(needWaitDb ? 1 : 0);
                    // Flags 0 makes this a blocking call: transact returns only after the Stub has
                    // written the whole reply.
                    mRemote.transact(TRANSACTION_getBooks, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded in the reply; it has to be
                    // read before any result field because the Stub writes it first.
                    _reply.readException();
                    _result = _reply.createLongArray();
                    // A non-zero flag means an error block follows, which is read into err in
                    // place, so the caller supplies the object and checks it after the call.
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public BookT[] getRealBooks(long[] ids, boolean needWaitDb, RpcErrorState err)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                BookT[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLongArray(ids);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_getRealBooks, _data, _reply, 0);
                    _reply.readException();
                    // Rebuilds the BookT objects from the typed array the Stub wrote.
                    _result = _reply.createTypedArray(BookT.CREATOR);
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public BookT[] getRealBooksWithRealTags(long[] ids, boolean needWaitDb, String[] tags,
                    RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                BookT[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLongArray(ids);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    // Written after needWaitDb so the Stub's reads line up.
                    _data.writeStringArray(tags);
                    mRemote.transact(TRANSACTION_getRealBooksWithRealTags, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createTypedArray(BookT.CREATOR);
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCountBooks(SortFilterState sf, boolean needWaitDb, RpcErrorState err)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (sf != null) {
                        _data.writeInt(1);
                        sf.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_getCountBooks, _data, _reply, 0);
                    _reply.readException();
                    // The count is read first; the next int is the error flag.
                    _result = _reply.readInt();
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean fileWasDeleted(String path, boolean needWaitDb, RpcErrorState err)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(path);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_fileWasDeleted, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int decodes as true.
                    _result = _reply.readInt() != 0;
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setTag(long id, int tag, String value, boolean needWaitDb,
                    RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeInt(tag);
                    _data.writeString(value);
                    // The flag goes last, after value, matching the read order in the setTag case.
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_setTag, _data, _reply, 0);
                    _reply.readException();

                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setTagPair(long id, String tag, String value, boolean needWaitDb,
                    RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(id);
                    _data.writeString(tag);
                    _data.writeString(value);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    // The tag goes out as a String, matching readString in the setTagPair case.
                    mRemote.transact(TRANSACTION_setTagPair, _data, _reply, 0);

                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] getAttrsList(int tag, boolean needWaitDb, RpcErrorState err)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(tag);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_getAttrsList, _data, _reply, 0);
                    _reply.readException();
                    // Read before the error flag, as the Stub wrote it.
                    _result = _reply.createStringArray();

                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void openDb(RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply carries the exception marker and the error
                    // block.
                    mRemote.transact(TRANSACTION_openDb, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void closeDb(RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_closeDb, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int exportBooksAllModified(String targetDirForExport, boolean needWaitDb,
                    RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result = -1;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(targetDirForExport);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_exportBooksAllModified, _data, _reply, 0);
                    _reply.readException();
                    // The int result precedes the error flag in the reply.
                    _result = _reply.readInt();

                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean importBooks(String sourceDirForImport, boolean needWaitDb,
                    RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sourceDirForImport);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_importBooks, _data, _reply, 0);
                    _reply.readException();
                    // The import result arrives as 1 or 0 and is decoded with a non-zero test.
                    _result = _reply.readInt() != 0;

                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean booksSync(String serverAddr, List<Sync> ret_rrs, boolean needWaitDb,
                    RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serverAddr);
                    // The caller's list contents are sent to the remote side before the flag,
                    // matching createTypedArrayList in the Stub.
                    _data.writeTypedList(ret_rrs);
                    _data.writeInt(needWaitDb ? 1 : 0);
                    mRemote.transact(TRANSACTION_booksSync, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;

                    // Overwrites ret_rrs with the list the Stub wrote back; it sits between the
                    // result and the error flag, as in the Stub, so it must be read here and not
                    // later.
                    _reply.readTypedList(ret_rrs, Sync.CREATOR);

                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public long[] getUpdateBooksIds(RpcErrorState err) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                long[] _result = null;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token goes out; the reply holds the id array and then the
                    // error block.
                    mRemote.transact(TRANSACTION_getUpdateBooksIds, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createLongArray();

                    if (_reply.readInt() != 0) {
                        err.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
