/*
 * Reads the OPDS preferences for cover loading, archive handling, opening books after download and
 * the download folder from the shared preferences store. The listener passed in is registered on
 * construction and unregistered by release, which must be called last.
 */
package com.cyvevo.opds.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.settings.AppSettings;

public class SettingsManager {
    public static final String         PREF_COVER_LOAD_WIFI_ONLY            = "wifi_only";
    public static final String         PREF_COVER_LOAD_NONE                 = "none";
    public static final String         PREF_COVER_LOAD_ALL                  = "all";

    public static final String         PREF_ARCHIVE_AFTER_DOWNLOAD_UNPACK   = "unpack";
    public static final String         PREF_ARCHIVE_AFTER_DOWNLOAD_ASK      = "ask";

    public static final String         PREF_BOOK_AFTER_DOWNLOAD_OPEN        = "open";
    public static final String         PREF_BOOK_AFTER_DOWNLOAD_ASK         = "ask";

    private SharedPreferences          mPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;

    public SettingsManager(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mListener = listener;
        // Preferences come from GlobalUtils rather than from the context argument.
        mPrefs = GlobalUtils.getSharedPreference();
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void release() {
        mPrefs.unregisterOnSharedPreferenceChangeListener(mListener);
        // Any getter called after this will fail, because mPrefs is null.
        mPrefs = null;
    }

    public String getCoverLoadPermission() {
        return mPrefs.getString("opds_pref_cover_load", PREF_COVER_LOAD_WIFI_ONLY);
    }

    public boolean isUnzipAfterDownload() {
        // True only for "unpack". An unset value falls back to "ask" and gives false.
        return PREF_ARCHIVE_AFTER_DOWNLOAD_UNPACK.equals(mPrefs.getString("opds_pref_archive_after_download", PREF_ARCHIVE_AFTER_DOWNLOAD_ASK));
    }

    public boolean isDeleteArchiveAfterUnzip() {
        return mPrefs.getBoolean("opds_pref_archive_delete", false);
    }

    public boolean isOpenBookAfterDownload() {
        // True only for "open". An unset value falls back to "ask", so the user is asked by
        // default.
        return PREF_BOOK_AFTER_DOWNLOAD_OPEN.equals(mPrefs.getString("opds_pref_book_after_download", PREF_BOOK_AFTER_DOWNLOAD_ASK));
    }

    public String getDownloadDirectory() {
        return mPrefs.getString("opds_pref_download_directory", AppSettings.Opds.PREF_DOWNLOAD_DIRECTORY_DEFAULT);
    }
}
