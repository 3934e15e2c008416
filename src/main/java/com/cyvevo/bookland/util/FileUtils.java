package com.cyvevo.bookland.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Environment;

import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.books.GlobalUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility class with IO methods.
 */
public class FileUtils {

    public static final String FOLDER_CACHE = ".cache/";

    public static String getItemFileName(String itemId, String itemFileFormat) {
        // For example, "123" and "epub" give "123_epub".
        return itemId + "_" + itemFileFormat;
    }

    public static boolean isItemFileExist(ItemShort book) {
        File file = getItemFile(book);
        // Existence means the DB returned a path for the current user; the file on disk is not
        // checked.
        return file != null;
    }

    public static File getItemFile(ItemShort book) {
        AccountModel accountModel = ModelsFactory.getAccountModel();
        AccountManager accountManager = accountModel.getAccountManager();
        Account account = accountModel.getAccount();
        File file = ManagersFactory.getBookRequestDbManager()
                .getRealFilepath(book.getId(), StoreAccount.getUserId(accountManager, account));
        return file;
    }


    /**
     * Removes file entity from DB.
     *
     * @param itemFile file whose entity is removed
     * @return result of the removal
     */
    public static boolean deleteFileFromDB(File itemFile) {
        return ManagersFactory.getBookRequestDbManager().deleteFileFromDb(itemFile);
    }

    /**
     * Returns application cache folder from external or internal (when external storage is unavailable) storage
     *
     * @return application cache folder file object
     */
    public static File getAppCacheFolder() {
        Context ctx = ApplicationContainer.getContext();
        File folder;
        // The context must already be set in ApplicationContainer. The external cache is used only
        // when storage is mounted and the directory is available.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                ctx.getExternalCacheDir() != null)
            folder = new File(ctx.getExternalCacheDir(), FOLDER_CACHE);
        else
            folder = new File(ctx.getCacheDir(), FOLDER_CACHE);
        // The mkdirs result is ignored, so the returned folder may not exist if it could not be
        // created.
        folder.mkdirs();
        return folder;
    }

    /**
     * Recursively deletes all files from folder (the folder itself is not deleted)
     *
     * @param folder folder its content needs to be deleted
     */
    public static void deleteFolderContent(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or an I/O error, and then nothing is deleted.
        // Failures to delete single files are ignored.
        if (files != null) for (File file : files) {
            if (file.isDirectory()) deleteFolder(file);
            else file.delete();
        }
    }

    /**
     * Recursively deletes all files from folder and itself
     *
     * @param folder folder its content needs to be deleted
     */
    public static void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) {
            if (file.isDirectory()) deleteFolder(file);
            else file.delete();
        }
        // This only succeeds once every child has been removed, and a failure is silent.
        folder.delete();
    }

    /**
     * Rename file specified in param1 to file specified in param2.
     *
     * @param path1 file absolute path
     * @param path2 new file absolute path
     */
    public static void renameFile(String path1, String path2) {
        File file = new File(path1);
        // A missing path or a directory throws. The renameTo result is ignored, so a failed rename
        // is not reported.
        if (!file.isFile()) {
            throw new IllegalArgumentException();
        }
        File file2 = new File(path2);
        file.renameTo(file2);
    }

    public static String streamToString(InputStream is) throws IOException, InterruptedException {

        String line;
        StringBuilder total = new StringBuilder();
        BufferedReader rd = null;
        try {

            // The interrupt flag is still set when InterruptedException is thrown, so callers
            // further up also see it.
            if (Thread.currentThread().isInterrupted()) {
                Thread.currentThread().interrupt();
                throw new InterruptedException();
            }

            rd = new BufferedReader(new InputStreamReader(is));
            while ((line = rd.readLine()) != null) {
                if (Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedException();
                }

                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                total.append(line);
            }
        } finally {
            // The caller's stream is always closed here, including when the read is interrupted.
            safeClose(is);
            safeClose(rd);
        }
        return total.toString();
    }

    /**
     * Safely close Closeable object, logging a failure instead of throwing it.
     *
     * @param closeable object to be closed, may be null
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                OSTLogger.e("Can not close " + closeable, e);
            }
        }
    }

    public static boolean isFileExist(File file) {
        return file.exists() && !file.isDirectory();
    }

    public static boolean isFileExist(String path) {
        return isFileExist(new File(path));
    }

    public static void copy(String realFilePath, String targetFilePath) {
        // Any existing target is deleted first. If the copy then fails, the target may be partial
        // or missing, and the caller gets no signal because the error is only logged.
        if (isFileExist(targetFilePath)) new File(targetFilePath).delete();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(new File(realFilePath));
            out = new FileOutputStream(new File(targetFilePath));
            byte[] b = new byte[1024];
            int i;
            // read returns -1 at end of stream; with a non-empty buffer a FileInputStream does not
            // return 0.
            while ((i = in.read(b)) > 0) {
                out.write(b, 0, i);
            }
        } catch (Exception ex) {
            OSTLogger.e("Can't copy file from " + realFilePath + " to " + targetFilePath);
        } finally {
            safeClose(in);
            safeClose(out);
        }
    }

    public static File getDrmFolder(String userId) {
        // A null user id is treated as an empty one, so a folder is still returned. Its name is
        // the SHA-1 hex of the id.
        if (userId == null) {
            userId = "";
        }
        File downloadsFolder = GlobalUtils.getBaseDrmDownloadFolder();

        // null when there is no base DRM download folder.
        return (downloadsFolder != null) ? new File(downloadsFolder, StringUtils.encryptSHA1(userId)) : null;
    }
}
