/*
 * Helper routines shared by the export and import dialogs for naming, listing and displaying
 * backup files. listFiles feeds cutExtensionFilenameList to turn a folder's backups into bare
 * names, and withExtension adds the suffix back to a bare name.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {

    static final String BACKUP_EXT = ".pb_backup";
    /**
     * Produces names such as year-month-day_hour-minute-second, built only from digits, '-' and
     * '_'.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd_HH-mm-ss";
    @SuppressLint("SdCardPath")
    private static final String SD = "/sdcard";
    private static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    static String generateExportDataFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String currentDate = sdf.format(new Date(System.currentTimeMillis()));
        return currentDate;
    }

    /**
     * Swaps the device's external storage root for the short "/sdcard" prefix, for display only.
     * Null passes through as null.
     */
    public static String getFormatedPath(String path) {
        return path != null ? path.replace(SD_PATH, SD) : null;
    }

    /**
     * Keeps only regular files whose path ends with the backup suffix in any letter case. Returns
     * null when the path is not a readable directory, as File.listFiles does.
     */
    public static File[] listFiles(String path) {
        File root = new File(path);
        return root.listFiles(sFileFilter);
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns one name per file in the same
     * order, so "Notes.PB_BACKUP" becomes "Notes". The end > 0 test leaves a file named only
     * ".pb_backup" unchanged.
     */
    public static String[] cutExtensionFilenameList(File[] filenames) {
        String[] result;
        if (filenames != null && filenames.length != 0) {

            result = new String[filenames.length];
            for (int i = filenames.length - 1; i >= 0; i--) {
                String filename = filenames[i].getName();
                final int end = filename.toLowerCase(Locale.getDefault()).lastIndexOf(BACKUP_EXT);
                if (end > 0) {
                    filename = filename.substring(0, end);
                }
                result[i] = filename;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Null or empty input yields null rather than a bare suffix.
     */
    public static String withExtension(String filename) {
        return !TextUtils.isEmpty(filename) ? (filename + BACKUP_EXT) : null;
    }

    @SuppressLint("DefaultLocale")
    public static final FileFilter sFileFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && pathname.getAbsolutePath().toLowerCase().endsWith(BACKUP_EXT);
        }
    };
}
