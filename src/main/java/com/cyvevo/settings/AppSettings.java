/*
 * Groups app preferences into nested holders, each reading and writing keys in the one shared
 * preference store returned by GlobalUtils.getSharedPreference(). Every put method writes through
 * edit().commit(), so the value is stored synchronously before the method returns. Getters supply
 * a default when a key is absent, and the book-store download directory is written back on its
 * first read. Scanner keeps user-chosen mount points as one comma-joined string. It uses
 * AppSettingsUtil to parse that string and to reject overlapping paths, and falls back to
 * MountPoint's system list when no custom point is saved.
 */
package com.cyvevo.settings;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public final class AppSettings {

    public static final String SETTINGS_NAME = "settings";

    public static class BookStore {

        public static final String DOWNLOAD_DIRECTORY_KEY = "setting.bookstore.download_directory";

        public static void putDownloadDirecory(String dir) {
            GlobalUtils.getSharedPreference().edit().putString(DOWNLOAD_DIRECTORY_KEY, dir).commit();
        }

        /**
         * The computed default is saved on the first read. Later calls then return that same
         * stored path, even if the default would resolve differently by then, for example after
         * the external storage location changes.
         */
        public static String getDownloadDirecory() {
            String ret = GlobalUtils.getSharedPreference().getString(DOWNLOAD_DIRECTORY_KEY, null);
            if (ret == null) {
                ret = getDefaultDownloadDirectory();
                putDownloadDirecory(ret);
            }
            return ret;
        }

        /**
         * The lint suppression covers getExternalStoragePublicDirectory, which the SDK check
         * guards. FROYO is API level 8; older systems get a Download folder built directly under
         * the external storage root.
         */
        @SuppressLint("NewApi")
        public static String getDefaultDownloadDirectory() {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            }
            return new File(Environment.getExternalStorageDirectory(), "Download").getAbsolutePath();
        }
    }

    public static class ReadRate {

        public static final String ENABLED = "setting.readrate.enabled";
        /** The ReadRate server, e.g. a local one for a test; "http://readrate.com" when unset. */
        public static final String HOST = "setting.readrate.host";

        public static void putEnabled(boolean enable) {
            GlobalUtils.getSharedPreference().edit().putBoolean(ENABLED, enable).commit();
        }

        public static boolean isEnabled() {
            return false;
        }

        public static String getHost() {
            return GlobalUtils.getSharedPreference().getString(HOST, "http://readrate.com");
        }
    }

    /**
     * Sync and backup flags plus the stored access key and secret. The credential keys are
     * private, so only the methods here read or write them.
     */
    public static final class Dropbox {
        public static final String SYNC_ENABLED = "pref_dropbox_sync_enabled";
        private static final String ACCESS_KEY = "pref_dropbox_access_key";
        private static final String ACCESS_SECRET = "pref_dropbox_access_secret";
        public static final String SYNC_AUTO = "pref_dropbox_sync_auto";
        public static final String SYNC_WIFI_ONLY = "pref_dropbox_sync_wifi_only";

        public static final String BACKUP_ENABLED = "pref_backup_enabled";

        public static void putSyncEnabled(boolean enable) {
            GlobalUtils.getSharedPreference().edit().putBoolean(SYNC_ENABLED, enable).commit();
        }

        /**
         * Sync is off until putSyncEnabled(true) is called. Backup, automatic sync and Wi-Fi-only
         * sync all default to on when their keys are absent.
         */
        public static boolean isSyncEnabled() {
            return GlobalUtils.getSharedPreference().getBoolean(SYNC_ENABLED, false);
        }

        public static boolean isBackupEnabled() {
            return GlobalUtils.getSharedPreference().getBoolean(BACKUP_ENABLED, true);
        }

        public static void putAccessSecret(String value) {
            GlobalUtils.getSharedPreference().edit().putString(ACCESS_SECRET, value).commit();
        }

        /**
         * Both credential getters return null until the matching put method has saved a value.
         */
        public static String getAccessSecret() {
            return GlobalUtils.getSharedPreference().getString(ACCESS_SECRET, null);
        }

        public static boolean isSyncAuto() {
            return GlobalUtils.getSharedPreference().getBoolean(SYNC_AUTO, true);
        }

        public static boolean isSyncWifiOnly() {
            return GlobalUtils.getSharedPreference().getBoolean(SYNC_WIFI_ONLY, true);
        }

        public static void putAccessKey(String value) {
            GlobalUtils.getSharedPreference().edit().putString(ACCESS_KEY, value).commit();
        }

        public static String getAccessKey() {
            return GlobalUtils.getSharedPreference().getString(ACCESS_KEY, null);
        }
    }

    /**
     * Holds only key names paired with their default values; no method in this class reads them.
     */
    public static final class Opds {
        public static final String PREF_PROXY_ADDRESS = "opds_pref_proxy_address";
        public static final String PREF_PROXY_ADDRESS_DEFAULT = "127.0.0.1:4444";
        public static final String PREF_PROXY_TYPE = "opds_pref_proxy_type";
        public static final String PREF_PROXY_TYPE_DEFAULT = "direct";
        public static final String PREF_DOWNLOAD_DIRECTORY = "opds_pref_download_directory";
        /**
         * Computed once, when the class is initialised, from the external storage root. Unlike
         * BookStore, it does not prefer the public Downloads directory on newer systems.
         */
        public static final String PREF_DOWNLOAD_DIRECTORY_DEFAULT = new File(
                Environment.getExternalStorageDirectory(), "Download").toString();
        public static final String PREF_BOOK_AFTER_DOWNLOAD = "opds_pref_book_after_download";
        public static final String PREF_BOOK_AFTER_DOWNLOAD_DEFAULT = "ask";
        public static final String PREF_ARCHIVE_AFTER_DOWNLOAD = "opds_pref_archive_after_download";
        public static final String PREF_ARCHIVE_AFTER_DOWNLOAD_DEFAULT = "ask";
        public static final String PREF_ARCHIVE_DELETE = "opds_pref_archive_delete";
        public static final boolean PREF_ARCHIVE_DELETE_DEFAULT = false;

        public  static final String PREF_COVER_LOAD = "opds_pref_cover_load";
        public static final String PREF_COVER_LOAD_DEFAULT = "wifi_only";
    }

    public static final class ExportImport {
        private static final String FOLDER = "setting.exportimport.folder";

        public static void putFolder(String dir) {
            GlobalUtils.getSharedPreference().edit().putString(FOLDER, dir).commit();
        }

        /**
         * The suppression covers the hard-coded SD card path, which is returned when no folder has
         * been saved.
         */
        @SuppressLint("SdCardPath")
        public static String getFolder() {
            return GlobalUtils.getSharedPreference().getString(FOLDER, "/sdcard/Fentaria");
        }
    }

    public static final class Scanner {

        public static String AUTOSCAN_ENABLED = "setting.scanner.autoscan_enabled";
        private static String CUSTOM_MOUNT_POINTS = "setting.scanner.custom_mountpoints";

        public static void putAutoscanEnabled(boolean enable) {
            GlobalUtils.getSharedPreference().edit().putBoolean(AUTOSCAN_ENABLED, enable).commit();
        }

        public static boolean isAutoscanEnabled() {
            return GlobalUtils.getSharedPreference().getBoolean(AUTOSCAN_ENABLED, true);
        }

        /**
         * Custom points fully replace the system list. If at least one custom point is saved, no
         * system mount point is included.
         */
        public static Set<File> getMountPoints() {
            Set<File> ret = getCustomMountPoints();
            if (ret.isEmpty()) {
                ret = getSystemMountPoints();
            }
            return ret;
        }

        public static Set<File> getSystemMountPoints() {
            return MountPoint.getSystemMountPoints();
        }

        /**
         * Returns null when the point was accepted and saved. It returns the conflicting stored
         * path, with a trailing slash, when the new point overlaps one, and File.separator when
         * canonicalisation or the check throws. Example: with /mnt/sdcard stored, trying
         * /mnt/sdcard/books returns "/mnt/sdcard/" and nothing is written.
         */
        public static String tryCustomMountPoint(File mountPoint) {
            String ret = null;
            Set<File> set = getCustomMountPoints();
            try {
                ret = AppSettingsUtil.findConflictingMountPoint(mountPoint, set);
                if (ret == null) {
                    // Stored in canonical form so later removal and overlap checks compare
                    // resolved paths.
                    set.add(mountPoint.getCanonicalFile());
                    saveCustomMountPoints(set);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = File.separator;
            }
            return ret;
        }

        /**
         * The argument is canonicalised to match the canonical form added by tryCustomMountPoint.
         * The store is rewritten only when an entry was actually removed; an IOException leaves it
         * unchanged and returns false.
         */
        public static boolean removeCustomMountPoint(File mountPoint) {
            Set<File> set = getCustomMountPoints();
            boolean ret = false;
            try {
                ret = set.remove(mountPoint.getCanonicalFile());
                if (ret) {
                    saveCustomMountPoints(set);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * A fresh sorted set is built on each call, so callers may change it without touching the
         * stored value until saveCustomMountPoints runs. An absent key gives an empty set.
         */
        public static Set<File> getCustomMountPoints() {
            String source = GlobalUtils.getSharedPreference().getString(CUSTOM_MOUNT_POINTS, null);
            Set<File> ret = new TreeSet<File>();
            AppSettingsUtil.fromStringToSet(source, ret);
            return ret;
        }

        private static void saveCustomMountPoints(Set<File> set) {
            GlobalUtils.getSharedPreference().edit().putString(CUSTOM_MOUNT_POINTS, AppSettingsUtil.fromSetToString(set)).commit();
        }
    }
}
