/*
 * Starts and cancels download and unzip jobs on WorkService, then reacts to the progress the
 * service reports. Each job gets a PendingIntent made by createPendingResult with a request code.
 * The service's results come back through the activity to handleRequestResult, which shows or
 * updates progress dialogs and chains a finished download into an unzip or into opening the book.
 * Whether to unzip or open without asking depends on SettingsManager. When the settings say to
 * ask, the two dialog callbacks carry the flow on after the user answers.
 */
package com.cyvevo.opds.manager;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.WorkService;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.util.StreamUtil;
import com.cyvevo.opds.util.Util;
import com.cyvevo.util.Utils;

import java.io.File;

public class WorkServiceManager {
    /**
     * These codes tag the pending results; permitRequestCode and handleRequestResult recognise
     * exactly these four.
     */
    public static final int           REQUEST_CODE_DOWNLOAD        = 100;
    public static final int           REQUEST_CODE_DOWNLOAD_CANCEL = 200;
    public static final int           REQUEST_CODE_UNZIP           = 300;
    public static final int           REQUEST_CODE_UNZIP_CANCEL    = 400;

    private OpdsActivity              mActivity;
    private SettingsManager           mSettingsManager;

    /**
     * Runs after the user answers the unzip prompt. The file path and MIME type come from the
     * dialog's data bundle, and the file is checked on disk before unzipping.
     */
    private MessageDialog.OnMessageDialogCallback mOnUnzipConfirmCallback    = new MessageDialog.OnMessageDialogCallback() {
                                                                     @Override
                                                                     public void onMessageDialogCanceled(int dialogId, Bundle data) {
                                                                     }

                                                                     @Override
                                                                     public void onMessageDialogAccepted(int dialogId, Bundle data) {
                                                                         // Reads only when accepted; canceling simply leaves
                                                                         // the archive as downloaded.
                                                                         String zipPath = data.getString("filePath");
                                                                         String mimeType = data.getString("mimeType");
                                                                         if (zipPath == null || !new File(zipPath).exists()) {
                                                                             Toast.makeText(mActivity, mActivity.getString(R.string.opds_cant_unzip_file), Toast.LENGTH_SHORT).show();
                                                                             return;
                                                                         }

                                                                         startUnzip(zipPath, mimeType);
                                                                     }
                                                                 };

    /**
     * Runs after the user answers the open-book prompt. Declining still submits the file to the
     * media scanner. Accepting opens the book in the built-in reader or in another app.
     */
    private MessageDialog.OnMessageDialogCallback mOnOpenBookConfirmCallback = new MessageDialog.OnMessageDialogCallback() {
                                                                     @Override
                                                                     public void onMessageDialogCanceled(int dialogId, Bundle data) {
                                                                         String bookPath = data.getString("filePath");
                                                                         if (!TextUtils.isEmpty(bookPath)) {
                                                                             GlobalUtils.scanFile(mActivity, bookPath, null, null);
                                                                         }
                                                                     }

                                                                     @Override
                                                                     public void onMessageDialogAccepted(int dialogId, Bundle data) {
                                                                         String bookPath = data.getString("filePath");
                                                                         String bookTypeName = data.getString("bookType");
                                                                         BookType bookType = null;
                                                                         if (!TextUtils.isEmpty(bookTypeName)) {
                                                                             bookType = BookType.valueOf(bookTypeName);
                                                                         }
                                                                         // bookPath = ".../doc.fb2"
                                                                         if (bookPath == null || !new File(bookPath).exists()) {
                                                                             Toast.makeText(mActivity, mActivity.getString(R.string.opds_cant_open_book), Toast.LENGTH_SHORT).show();
                                                                             return;
                                                                         }

                                                                         // Book types that are unknown or unsupported go to
                                                                         // another app, and a toast is shown only when that
                                                                         // launch fails.
                                                                         if (bookType != null && bookType.isSupported()) {
                                                                             Utils.launchReader(bookPath, mActivity, "opds", null);
                                                                         } else {
                                                                             if (!Util.launchOtherReader(mActivity, bookPath)) {
                                                                                 Toast.makeText(mActivity, mActivity.getString(R.string.opds_cant_open_book), Toast.LENGTH_SHORT).show();
                                                                             }
                                                                         }
                                                                     }
                                                                 };

    public WorkServiceManager(OpdsActivity activity, SettingsManager settingsManager) {
        mActivity = activity;
        mSettingsManager = settingsManager;
    }

    public void release() {
        mActivity = null;
        mSettingsManager = null;
    }

    /**
     * Lets the activity decide whether a result belongs to this manager before calling
     * handleRequestResult.
     */
    public static boolean permitRequestCode(int requestCode) {
        switch (requestCode) {
        case REQUEST_CODE_DOWNLOAD:
        case REQUEST_CODE_DOWNLOAD_CANCEL:
        case REQUEST_CODE_UNZIP:
        case REQUEST_CODE_UNZIP_CANCEL:
            return true;
        default:
            return false;
        }
    }

    /**
     * Looks up the link's URL and data type by link ID, then starts the service with those values,
     * the download folder, a file name built from the title and authors, and the catalog's
     * credentials.
     */
    public void startDownload(long catalogId, long linkId, String title, String authors) {
        // 1) Find link href and mime type
        String from = null;
        String mimeType = null;
        Uri uriLink = ContentUris.withAppendedId(DataTables.Link.CONTENT_URI, linkId);
        String[] projection = new String[] { "href", "dataType" };
        Cursor c = mActivity.query(uriLink, projection, null, null, null, -1);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    from = c.getString(0);
                    mimeType = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        // Stops without a message when the link row is missing or lacks a URL or type.
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(mimeType)) {
            return;
        }

        // 2) Start service
        String toPath = mSettingsManager.getDownloadDirectory();
        String toFileNameWithoutExt = Util.generateDownloadFileNameWithoutExt(title, authors);
        // The service reports back through this pending result, which arrives in
        // handleRequestResult under REQUEST_CODE_DOWNLOAD.
        PendingIntent pi = mActivity.createPendingResult(REQUEST_CODE_DOWNLOAD, new Intent(), 0);
        // The action value tells WorkService which job to run; cancelDownload sends 101 to the
        // same service.
        Intent intent = new Intent(mActivity, WorkService.class).putExtra("action", 100)
                                                                .putExtra("from", from)
                                                                .putExtra("toPath", toPath)
                                                                .putExtra("toFileNameWithoutExt", toFileNameWithoutExt)
                                                                .putExtra("mimeType", mimeType)
                                                                .putExtra("pendingIntent", pi)
                                                                .putExtra("login", mActivity.getLogin(catalogId))
                                                                .putExtra("password", mActivity.getPassword(catalogId));
        mActivity.startService(intent);
    }

    public void cancelDownload() {
        Intent intent = new Intent(mActivity, WorkService.class).putExtra("action", 101);
        mActivity.startService(intent);
    }

    public void startUnzip(String zipPath, String mimeType) {
        // 1) Start service
        String from = zipPath;
        PendingIntent pi = mActivity.createPendingResult(REQUEST_CODE_UNZIP, new Intent(), 0);
        Intent intent = new Intent(mActivity, WorkService.class).putExtra("action", 200)
                                                                .putExtra("from", from)
                                                                .putExtra("mimeType", mimeType)
                                                                .putExtra("pendingIntent", pi)
                                                                .putExtra("archiveRemove", mSettingsManager.isDeleteArchiveAfterUnzip());
        mActivity.startService(intent);
    }

    public void cancelUnzip() {
        Intent intent = new Intent(mActivity, WorkService.class).putExtra("action", 201);
        mActivity.startService(intent);
    }

    /**
     * Codes not in the switch are ignored. The two cancel codes send a cancel request to the
     * service instead of handling a result.
     */
    public void handleRequestResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_DOWNLOAD:
            handleDownloadResult(resultCode, data);
            break;
        case REQUEST_CODE_DOWNLOAD_CANCEL:
            cancelDownload();
            break;
        case REQUEST_CODE_UNZIP:
            handleUnzipResult(resultCode, data);
            break;
        case REQUEST_CODE_UNZIP_CANCEL:
            cancelUnzip();
            break;
        }
    }

    /**
     * Result code 0 opens the progress dialog, 1 updates it, 2 handles a finished file, 3 reports
     * an error and 4 only closes the dialog.
     */
    private void handleDownloadResult(int resultCode, Intent data) {
        switch (resultCode) {
        case 0: {
            mActivity.showDownloadProgressDialog(mActivity.getString(R.string.opds_download_book), mActivity.getString(R.string.opds_downloading));
            break;
        }
        case 1: {
            // Both counts default to 0 when the extra is missing.
            int current = data.getIntExtra("current", 0);
            int total = data.getIntExtra("total", 0);
            mActivity.updateDownloadProgressDialog(current, total);
            break;
        }
        case 2: {
            mActivity.hideDownloadProgressDialog();
            String filePath = data.getStringExtra("to");
            String mimeType = data.getStringExtra("mimeType");
            BookType mBookType = BookType.getByMimeType(mimeType);
            // The file goes to unzip only when its name ends in ".zip" but not ".fb2.zip", its
            // MIME type maps to a known book type, and that type confirms it is zipped. So
            // "x.fb2.zip" is handled as a book, and any ".zip" with an unknown type falls to the
            // open-book branch.
            if (filePath.endsWith(".zip") && !filePath.endsWith(".fb2.zip") && mBookType != null && mBookType.isZippedFile(filePath)) {
                if (mSettingsManager.isUnzipAfterDownload()) {
                    startUnzip(filePath, mimeType);
                } else {
                    mActivity.showUnzipDialog(filePath, mimeType, mOnUnzipConfirmCallback);
                }
            } else {
                // bookPath = ".../book.fb2"
                String bookPath = data.getStringExtra("to");
                // Opens without asking only when the type is supported and the setting is "open".
                // Every other case shows the dialog, whose callback decides between the built-in
                // reader and another app.
                if (mBookType != null && mBookType.isSupported()) {
                    if (mSettingsManager.isOpenBookAfterDownload()) {
                        Utils.launchReader(bookPath, mActivity, "opds", null);
                    } else {
                        mActivity.showOpenBookDialog(bookPath, mBookType, mOnOpenBookConfirmCallback);
                    }
                } else {
                    mActivity.showOpenBookDialog(bookPath, mBookType, mOnOpenBookConfirmCallback);
                }
            }
            break;
        }
        case 3: {
            mActivity.hideDownloadProgressDialog();
            String contentType = data.getStringExtra("err_contentType");
            // An HTML reply means the link led to a web page, so its URL is passed to the
            // activity's onHtmlContentType instead of showing an error.
            if (StreamUtil.containsHtmlContentType(contentType)) {
                mActivity.onHtmlContentType(data.getStringExtra("err_url"));
            } else {
                // The toast shows the error code, or -1 when the service sent none, followed by
                // the message.
                Toast.makeText(mActivity, mActivity.getString(R.string.opds_cant_download_book) + "\nErrCode: " + data.getIntExtra("err_code", -1) + "\nErrMsg: " + data.getStringExtra("err_msg"), Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case 4: {
            mActivity.hideDownloadProgressDialog();
            break;
        }
        }
    }

    /**
     * Same result codes as downloads, except that code 1 is not handled, so the unzip dialog gets
     * no progress updates.
     */
    private void handleUnzipResult(int resultCode, Intent data) {
        switch (resultCode) {
        case 0: {
            mActivity.showUnzipProgressDialog(mActivity.getString(R.string.opds_unzip), mActivity.getString(R.string.opds_unzipping));
            break;
        }
        case 2: {
            mActivity.hideUnzipProgressDialog();
            String[] unzipPaths = data.getStringArrayExtra("to");
            // A missing or empty list of extracted files ends in a toast, and no reader is opened.
            if (unzipPaths == null || unzipPaths.length <= 0) {
                Toast.makeText(mActivity, mActivity.getString(R.string.opds_cant_open_book) + "\n" + (unzipPaths != null && unzipPaths.length > 0 ? unzipPaths[0] : ""), Toast.LENGTH_SHORT).show();
                break;
            }
            // filePath = ".../book.fb2"
            String mimeType = data.getStringExtra("mimeType");
            BookType bookType = BookType.getByMimeType(mimeType);
            if (bookType != null && bookType.isSupported()) {
                // Only the first extracted path is used. It opens directly when the type is
                // supported and the unpack setting is on, and every other case asks through the
                // dialog.
                if (mSettingsManager.isUnzipAfterDownload()) {
                    Utils.launchReader(unzipPaths[0], mActivity);
                } else {
                    mActivity.showOpenBookDialog(unzipPaths[0], bookType, mOnOpenBookConfirmCallback);
                }
            } else {
                mActivity.showOpenBookDialog(unzipPaths[0], bookType, mOnOpenBookConfirmCallback);
            }
            break;
        }
        case 3: {
            // Shows the failure message, then closes the progress dialog.
            Toast.makeText(mActivity, mActivity.getString(R.string.opds_cant_unzip_file), Toast.LENGTH_SHORT).show();
            mActivity.hideUnzipProgressDialog();
            break;
        }
        case 4: {
            mActivity.hideUnzipProgressDialog();
            break;
        }
        }

    }
}
