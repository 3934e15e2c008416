/*
 * Wraps a bound connection to ReaderDataService that exposes the BooksRequest book database, and
 * counts bind and unbind calls so the service is bound once and the database is closed only when
 * the last user unbinds. When the service connects, the callback opens the database; unbind closes
 * it before unbinding. getRealFilepath finds a book on disk in four steps: it counts the matching
 * records, fetches their ids, loads the records and returns the first stored path that exists.
 * deleteFileFromDb tells the database a file was removed. Both use the remote interface only under
 * mBookRequestSync and return null or false until the service has connected.
 */
package com.cyvevo.bookland.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.io.File;
import java.util.HashMap;

public class BookRequestDbManager {
    
    /**
     * Remote interface; null before onServiceConnected runs and again after a disconnect or the
     * final unbind.
     */
    private BooksRequest mBookRequest;
    /**
     * Lock guarding mBookRequest, binded and bindCount, shared by the connection callbacks and
     * every public method.
     */
    private Object mBookRequestSync = new Object();
    
    private ServiceConnection mBookRequestConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mBookRequestSync) {
                mBookRequest = null;
            }
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mBookRequestSync) {
                // The database is opened while the lock is held, so a lookup cannot reach the
                // interface before openDb has been sent; a RemoteException is only printed and the
                // interface is kept.
                mBookRequest = BooksRequest.Stub.asInterface(service);
                RpcErrorState errState = new RpcErrorState();
                try {
                    mBookRequest.openDb(errState);
                    
                    OSTLogger.d("Books DB was opened - errState: " + errState);
                    
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * True when bindService reported success; unbind calls unbindService only in that case.
     */
    private boolean binded;
    
    /**
     * Number of outstanding bind calls; unbind clamps it at zero.
     */
    private static int bindCount;

    BookRequestDbManager() {
    }
    
    public void bind() {
        synchronized (mBookRequestSync) {
            // Only a caller arriving at count zero may start a bind: bind, bind, unbind leaves the
            // count at 1 and the connection open.
            if (bindCount <= 0) {
                bindCount = 0;
                // Skips binding when a bind is already pending or the interface is connected.
                if (!binded && mBookRequest == null) {
                    Intent intent = new Intent(ApplicationContainer.getContext(), ReaderDataService.class);
                    intent.setAction("com.fentaria.reader.books.dataholder.action.BIND_BOOK_REQUEST");
                    binded = ApplicationContainer.getContext().bindService(intent, mBookRequestConnection, Context.BIND_AUTO_CREATE);
                }
            }
            bindCount++;
        }
    }
    
    public void unbind() {
        synchronized (mBookRequestSync) {
            bindCount--;
            if (bindCount <= 0) {
                bindCount = 0;
                // The database is closed while the service is still bound, then the interface is
                // dropped so lookups stop using it.
                if (mBookRequest != null) {
                    RpcErrorState errState = new RpcErrorState();
                    try {
                        mBookRequest.closeDb(errState);
                        
                        OSTLogger.d("Books DB was closed - errState: " + errState);
                        
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mBookRequest = null;
                }
                if (binded) {
                    ApplicationContainer.getContext().unbindService(mBookRequestConnection);
                }
                // Reset so the next bind at count zero binds again.
                binded = false;
            }
        }
    }
    
    public File getRealFilepath(String serverBookId, String drmUserId) {
        File result = null;
        BookT[] books = null;
        // The unlocked check is a quick exit; it is repeated inside the lock because the
        // connection callbacks can clear the field in between.
        if (mBookRequest != null) {
            synchronized (mBookRequestSync) {
                if (mBookRequest != null) {
                    RpcErrorState errState = new RpcErrorState();
                    // The filter is null when serverBookId is empty.
                    SortFilterState filter = createSortFilterState(serverBookId, drmUserId);
                    try {
                        // Counting first lets getBooks ask for exactly the range 0 to count; a
                        // count of 0 skips both later remote calls.
                        int count = mBookRequest.getCountBooks(filter, true, errState);
                        if (count > 0) {
                            long[] ids = mBookRequest.getBooks(0, count, filter, true, errState);
                            if (ids != null && ids.length > 0) {
                                books = mBookRequest.getRealBooks(ids, true, errState);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    return null;
                }
            }
            
            // Disk checks run outside the lock; the first existing path of the first book that has
            // one wins, in the order getRealBooks returned them.
            if (books != null) {
                for (BookT bookT : books) {
                    String[] paths = bookT.getPaths();
                    if (paths != null) {
                        for (String filepath : paths) {
                            File file = new File(filepath);
                            if (file.exists()) {
                                return file;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Passes the absolute path to fileWasDeleted and returns its answer; false when not connected,
     * when file is null or when the remote call throws.
     */
    public boolean deleteFileFromDb(File file) {
        boolean deleted = false;
        if (mBookRequest != null) {
            if (file!= null) {
                synchronized (mBookRequestSync) {
                    if (mBookRequest != null) {
                        RpcErrorState errState = new RpcErrorState();
                        try {
                            deleted = mBookRequest.fileWasDeleted(file.getAbsolutePath(), true, errState);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return deleted;
    }
    
    /**
     * Builds a filter matching the tag "doc.libronet.book_id" to serverBookId; null for a null or
     * empty id.
     */
    private SortFilterState createSortFilterState(String serverBookId, String drmUserId) {
        SortFilterState filterState = null;
        if (!TextUtils.isEmpty(serverBookId)) {
            HashMap<String,String> tagMap = new HashMap<String, String>();
            tagMap.put("doc.libronet.book_id", serverBookId);
            filterState = new SortFilterState().addTagMap(tagMap);
        }
        return filterState;
    }

}
