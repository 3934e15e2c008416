/*
 * All jobs run one after another on a single worker thread, in the order they are submitted. mJobs
 * counts jobs submitted but not yet finished, and the service stops when the last one ends or when
 * a command arrives while none is pending. A cancel command only sets a volatile flag that the
 * running job polls. A new request of the same kind clears that flag, and download also clears it
 * when it ends.
 */
package com.cyvevo.opds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.util.StreamUtil;
import com.cyvevo.opds.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a book (action 100, cancel 101) and unzips an archive (action 200, cancel 201) on a
 * worker thread. Each step is sent back through the request's PendingIntent: 0 started, 1 progress
 * (download), 2 done, 3 error, 4 cancelled.
 */
public class WorkService extends Service {
    private static final String TAG = WorkService.class.getSimpleName();

    private static final int ACTION_DOWNLOAD = 100;
    private static final int ACTION_DOWNLOAD_CANCEL = 101;
    private static final int ACTION_UNZIP = 200;
    private static final int ACTION_UNZIP_CANCEL = 201;

    private static final int RESULT_STARTED = 0;
    private static final int RESULT_PROGRESS = 1;
    private static final int RESULT_DONE = 2;
    private static final int RESULT_ERROR = 3;
    private static final int RESULT_CANCELLED = 4;

    /**
     * A single thread means a download and an unzip never run at the same time.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Both flags are set on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean mDownloadCanceled;
    private volatile boolean mUnzipCanceled;
    /**
     * Guarded by this, since the main thread and the worker both change it.
     */
    private int mJobs;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent == null)
            return START_NOT_STICKY;
        // An unknown or missing action matches no case but still reaches the stop check below.
        switch (intent.getIntExtra("action", 0)) {
        case ACTION_DOWNLOAD:
            mDownloadCanceled = false;
            submit(new Runnable() {
                public void run() {
                    download(intent);
                }
            });
            break;
        case ACTION_DOWNLOAD_CANCEL:
            mDownloadCanceled = true;
            break;
        case ACTION_UNZIP:
            mUnzipCanceled = false;
            submit(new Runnable() {
                public void run() {
                    unzip(intent);
                }
            });
            break;
        case ACTION_UNZIP_CANCEL:
            mUnzipCanceled = true;
            break;
        }
        // Cancel and unknown commands submit nothing, so with no pending job the service stops.
        // stopSelf(startId) does nothing if a newer start request has arrived since.
        synchronized (this) {
            if (mJobs == 0)
                stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }

    /**
     * The count is raised before execute, so the check in onStartCommand already sees this job.
     */
    private void submit(final Runnable job) {
        synchronized (this) {
            mJobs++;
        }
        mExecutor.execute(new Runnable() {
            public void run() {
                try {
                    job.run();
                } finally {
                    synchronized (WorkService.this) {
                        if (--mJobs == 0)
                            stopSelf();
                    }
                }
            }
        });
    }

    private void download(Intent request) {
        PendingIntent pi = request.getParcelableExtra("pendingIntent");
        String from = request.getStringExtra("from");
        String mimeType = request.getStringExtra("mimeType");
        // "Started" is sent before connecting, so the caller hears it even if the connection then
        // fails.
        reply(pi, RESULT_STARTED, new Intent());
        HttpURLConnection conn = null;
        File to = null;
        try {
            conn = StreamUtil.createConnection(from);
            String auth = StreamUtil.getAuthorizationProperty(request.getStringExtra("login"), request.getStringExtra("password"));
            if (auth != null)
                conn.setRequestProperty(StreamUtil.AUTH_FIELD, auth);
            int code = conn.getResponseCode();
            String contentType = conn.getContentType();
            // A 200 answer with an HTML content type is still an error; its type, url, code and
            // message are sent back.
            if (code != HttpURLConnection.HTTP_OK || StreamUtil.containsHtmlContentType(contentType)) {
                reply(pi, RESULT_ERROR, new Intent().putExtra("err_contentType", contentType).putExtra("err_url", from)
                        .putExtra("err_code", code).putExtra("err_msg", conn.getResponseMessage()));
                return;
            }
            BookType type = BookType.getByMimeType(mimeType);
            // The extension comes from the MIME type when it is known, otherwise from the url's
            // last path segment.
            String ext = type != null ? type.getExtension() : extensionOf(from);
            File dir = new File(request.getStringExtra("toPath"));
            dir.mkdirs();
            // The file is assigned before its stream opens, so the catch below can delete a
            // partial file.
            to = Util.generateUniqueDownloadFile(dir.getPath(), request.getStringExtra("toFileNameWithoutExt"), ext, 0);
            // getContentLength gives -1 when the length is unknown, and that value is passed on
            // unchanged as total.
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int current = 0, len;
                while ((len = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so the bytes of that last read are not
                    // written.
                    if (mDownloadCanceled)
                        break;
                    out.write(buffer, 0, len);
                    current += len;
                    // One progress reply is sent per read call, carrying the running byte count.
                    reply(pi, RESULT_PROGRESS, new Intent().putExtra("current", current).putExtra("total", total));
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled download deletes the partial file before reporting.
            if (mDownloadCanceled) {
                to.delete();
                reply(pi, RESULT_CANCELLED, new Intent());
            } else {
                reply(pi, RESULT_DONE, new Intent().putExtra("to", to.getPath()).putExtra("mimeType", mimeType));
            }
        } catch (IOException e) {
            Log.e(TAG, "download - " + from + " " + e);
            if (to != null)
                to.delete();
            // An I/O failure has no HTTP code, so -1 is sent, and no content type is included.
            reply(pi, RESULT_ERROR, new Intent().putExtra("err_url", from).putExtra("err_code", -1)
                    .putExtra("err_msg", e.getMessage()));
        } finally {
            if (conn != null)
                conn.disconnect();
            // Clearing the flag here keeps a cancel that arrives late from affecting the next
            // download.
            mDownloadCanceled = false;
        }
    }

    /**
     * Unpacks every file of the archive next to it and answers with the unpacked paths and the
     * MIME type of the first book among them.
     */
    private void unzip(Intent request) {
        PendingIntent pi = request.getParcelableExtra("pendingIntent");
        File zip = new File(request.getStringExtra("from"));
        reply(pi, RESULT_STARTED, new Intent());
        ArrayList<String> paths = new ArrayList<String>();
        String mimeType = null;
        try {
            ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
            try {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                // Cancel is checked between entries, so the entry being written is finished first.
                while ((entry = in.getNextEntry()) != null && !mUnzipCanceled) {
                    if (entry.isDirectory())
                        continue;
                    // Only the last part of the entry name is kept, so archive folders are
                    // flattened into the zip's own folder: "a/b/book.fb2" becomes "book.fb2".
                    String name = new File(entry.getName()).getName();
                    // dot > 0 treats a leading-dot name as having no extension; "book.fb2" splits
                    // into "book" and ".fb2" with the dot kept.
                    int dot = name.lastIndexOf('.');
                    File to = Util.generateUniqueDownloadFile(zip.getParent(), dot > 0 ? name.substring(0, dot) : name,
                            dot > 0 ? name.substring(dot) : "", 0);
                    // The path is recorded before writing, so an error mid-entry still deletes
                    // that partial file.
                    paths.add(to.getPath());
                    OutputStream out = new FileOutputStream(to);
                    try {
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, not at
                        // the end of the archive.
                        while ((len = in.read(buffer)) != -1)
                            out.write(buffer, 0, len);
                    } finally {
                        out.close();
                    }
                    // Only the first entry with a known book type sets the MIME type; it stays
                    // null if no entry has one.
                    BookType type = BookType.getByFileName(name);
                    if (mimeType == null && type != null)
                        mimeType = type.getMimeType();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip - " + zip + " " + e);
            for (String path : paths)
                new File(path).delete();
            reply(pi, RESULT_ERROR, new Intent());
            return;
        }
        // A cancel deletes every unpacked file, even when the loop had already reached the last
        // entry.
        if (mUnzipCanceled) {
            for (String path : paths)
                new File(path).delete();
            reply(pi, RESULT_CANCELLED, new Intent());
            return;
        }
        // The archive is removed only after a successful unpack, and only when the request asks
        // for it.
        if (request.getBooleanExtra("archiveRemove", false))
            zip.delete();
        reply(pi, RESULT_DONE, new Intent().putExtra("to", paths.toArray(new String[0])).putExtra("mimeType", mimeType));
    }

    private static String extensionOf(String url) {
        String path = android.net.Uri.parse(url).getLastPathSegment();
        int dot = path != null ? path.lastIndexOf('.') : -1;
        // The extension keeps its dot: "/books/a.epub" gives ".epub", while "/books/a." and
        // "/books/a" give "".
        return dot > 0 && !TextUtils.isEmpty(path.substring(dot + 1)) ? path.substring(dot) : "";
    }

    private void reply(PendingIntent pi, int resultCode, Intent data) {
        try {
            // The data intent's extras are filled into the result sent to the caller; a cancelled
            // PendingIntent is only logged, and the job goes on.
            pi.send(this, resultCode, data);
        } catch (PendingIntent.CanceledException e) {
            Log.e(TAG, "reply - " + resultCode + " " + e);
        }
    }
}
