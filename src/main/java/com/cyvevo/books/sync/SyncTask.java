/*
 * Mirrors a local sync folder under the external books directory with a server folder and lets a
 * book request reconcile the files with the books data. execute lists both sides, deletes local
 * files the server no longer has, and downloads server files missing locally. It then hands the
 * set of Sync entries, each tagged with an operation, to booksSync, which refills the set from the
 * book request's list. Finally it uploads entries marked NEED_UPLOAD and removes those marked
 * NEED_DELETE. With no server folder the server list is a copy of the local one, so nothing is
 * deleted up front or transferred. Fields are filled by execute, so one instance serves one run.
 */
package com.cyvevo.books.sync;

import android.content.Context;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;
import com.cyvevo.books.dataholder.RpcErrorState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

class SyncTask {

    public static final String TAG = SyncService.TAG;

    private File mLocaleFolder;
    private String mServerFolder;

    private Set<String> mLocaleFilenames;
    private Set<String> mServerFilenames;

    SyncTask() {
        // The mkdirs result is ignored; a folder that already exists is fine.
        mLocaleFolder = new File(GlobalUtils.getExternalBooksDir(), "sync");
        mLocaleFolder.mkdirs();
        // Null means there is no server folder and the run stays local.
        mServerFolder = SyncManager.getInstance().getServerSyncFolder();
    }

    final long[] execute(Context context) throws Exception {
        mLocaleFilenames = SyncManager.getInstance().getLocalFilenames(mLocaleFolder);
        if (mServerFolder != null) {
            boolean serverFolderExists = false;
            // A failed listing is taken as a missing folder, which is then created and listed
            // again, unless the sync was aborted, in which case the error is rethrown.
            try {
                mServerFilenames = SyncManager.getInstance().getServerFilenames(mServerFolder);
                serverFolderExists = true;
            } catch (Exception e) {
                Log.w(TAG, e, "Cannot list sync files on server: " + e.getMessage());
                e.printStackTrace();
                if (SyncManager.isAborted()) {
                    throw e;
                }
            }
            if (!serverFolderExists) {
                Log.i(TAG, "Creating folder on server");
                if (!SyncManager.getInstance().createFolders(mServerFolder)) {
                    throw new RuntimeException("Cann't create folder: " + mServerFolder);
                }
                mServerFilenames = SyncManager.getInstance().getServerFilenames(mServerFolder);
            }
        } else {
            // A copy, so preRemove finds every local file on the "server" and deletes nothing.
            mServerFilenames = new TreeSet<>(mLocaleFilenames);
        }

        Set<Sync> syncList = new TreeSet<>();
        // Must run before download: it shrinks mLocaleFilenames, and download uses that set to
        // decide what to fetch.
        preRemove(syncList);
        if (mServerFolder != null) {
            Log.i(TAG, "Downloading files...");
            download(syncList);
        }
        Log.i(TAG, "Synchronizing database...");

        long[] updatedBooksIds = booksSync(context, mLocaleFolder.getAbsolutePath(), syncList);
        // A failed or unavailable book request throws. Null is what getUpdateBooksIds gave after
        // a sync that worked; then no file is uploaded or removed.
        if (updatedBooksIds != null) {
            if (mServerFolder != null) {
                Log.i(TAG, "Uploading files...");
                upload(syncList);
            }
            remove(syncList);
        }
        return updatedBooksIds;
    }

    private void preRemove(Set<Sync> syncList) {
        Set<String> preRemoveLocaleFilenames = new TreeSet<>();
        // Deletions are gathered first because mLocaleFilenames cannot be changed while it is
        // being iterated.
        for (String filename : mLocaleFilenames) {
            if (!mServerFilenames.contains(filename)) {
                preRemoveLocaleFilenames.add(filename);
            } else {
                syncList.add(new Sync(filename, Sync.Operation.NONE));
            }
        }
        for (String filename : preRemoveLocaleFilenames) {
            // The delete result is ignored; the entry is marked WAS_DELETED either way.
            new File(mLocaleFolder, filename).delete();
            mLocaleFilenames.remove(filename);
            syncList.add(new Sync(filename, Sync.Operation.WAS_DELETED));
        }
    }

    private void download(Set<Sync> syncList) throws Exception {
        for (String filename : mServerFilenames) {
            if (mLocaleFilenames.contains(filename)) {
                syncList.add(new Sync(filename, Sync.Operation.NONE));
            } else if (!isInLocaleFolder(filename)) {
                Log.w(TAG, "Skipping: " + filename);
            } else {
                Log.i(TAG, "Downloading: " + filename);
                SyncManager.getInstance().downloadFile(createServerFile(filename), createLocaleFile(filename));
                syncList.add(new Sync(filename, Sync.Operation.WAS_DOWNLOADED));
            }
        }
    }

    private long[] booksSync(Context context, String folderPath, Set<Sync> files) throws Exception {
        BooksRequestClient client = new BooksRequestClient(context);
        client.prepare();
        BooksRequest bookRequest = client.getBooksRequest();
        long[] booksIds = null;
        // A null request means the service is unavailable; the client is released before throwing,
        // since the finally block only covers the other branch.
        if (bookRequest != null) {
            try {
                ArrayList<Sync> fileList = new ArrayList<>(files);
                RpcErrorState rpce = new RpcErrorState();
                // On success the book request may have changed the list, so the set is rebuilt
                // from fileList, and the Sync operations that upload and remove read come from
                // that list.
                if (bookRequest.booksSync(folderPath, fileList, true, rpce)) {
                    // Errors from this call are not checked; the fresh RpcErrorState is discarded.
                    booksIds = bookRequest.getUpdateBooksIds(new RpcErrorState());
                    files.clear();
                    for(Sync sync : fileList) {
                        files.add(sync);
                    }
                } else if (rpce.err == 5) {
                    // Error 5 carries a native code; SyncService shows a message for code -77 on
                    // manual syncs.
                    throw new NativeServiceException(rpce.native_err);
                } else {
                    throw new RuntimeException("Books sync failed: " + rpce);
                }
            } finally {
                client.release(context);
            }
        } else {
            client.release(context);
            throw new RuntimeException("Book request service unavailable");
        }
        return booksIds;
    }

    private void upload(Set<Sync> syncList) throws Exception {
        for (Sync sync : syncList) {
            if (Sync.Operation.NEED_UPLOAD.equals(sync.getOperation())) {
                String filename = sync.getFilepath();
                Log.i(TAG, "Uploading: " + filename);
                // createLocaleFile throws for a name outside the folder, which stops the remaining
                // uploads.
                SyncManager.getInstance().uploadFile(createLocaleFile(filename), createServerFile(filename));
            }
        }
    }

    private void remove(Set<Sync> syncList) throws Exception {
        for (Sync sync : syncList) {
            if (Sync.Operation.NEED_DELETE.equals(sync.getOperation())) {
                String filename = sync.getFilepath();
                Log.i(TAG, "Removing: " + filename);
                // Server and local deletes have separate handlers, so a failure in one still lets
                // the other and the remaining files go on.
                try {
                    SyncManager.getInstance().removeFile(createServerFile(filename));
                } catch (Exception e) {
                    Log.e(TAG, e, "Error during cloude file delete");
                }
                try {
                    createLocaleFile(filename).delete();
                } catch (Exception e) {
                    Log.e(TAG, e, "Error during local file delete");
                }
            }
        }
    }

    private File createLocaleFile(String filename) {
        if (!isInLocaleFolder(filename)) {
            throw new IllegalArgumentException("File outside sync folder: " + filename);
        }
        return new File(mLocaleFolder, filename);
    }

    /**
     * Canonical paths resolve "." and ".." and symbolic links before the prefix test, and the
     * added separator keeps a sibling such as sync2 from passing as inside sync. Any IOException
     * counts as outside.
     */
    private boolean isInLocaleFolder(String filename) {
        try {
            String base = mLocaleFolder.getCanonicalPath() + File.separator;
            return new File(mLocaleFolder, filename).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private String createServerFile(String filename) {
        // The server path is built with File rules; a relative server folder is resolved against
        // the process working directory.
        return new File(mServerFolder, filename).getAbsolutePath();
    }
}
