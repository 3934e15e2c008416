/*
 * Builds the device's list of storage mount points from the vold.fstab file and the external
 * storage directory. On one older device family it also adds an extra SD card path. Any path
 * nested inside another is then dropped. The fstab file is read once per process and the result is
 * cached in a static list.
 */
package com.cyvevo.settings;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

class MountPoint {

    private static final String REGEX_SPLIT = "\\s+";

    private static final File VOLD_FSTAB_FILE = new File("/system/etc/vold.fstab");

    private static final String DEV_MOUNT = "dev_mount";

    private static final File SDCARD_FILE = new File("/mnt/sdcard");

    private static final String EP = "ep";

    private static final String POCKETBOOK = "pocketbook";

    private static List<File> VOLD_MOUNT_POINT_LIST;

    static Set<File> getSystemMountPoints() {
        TreeSet<File> fileSet = new TreeSet<File>();
        for (File file : getFromVold()) {
            try {
                fileSet.add(file.getCanonicalFile());
            } catch (IOException e) {
                // ignored...
            }
        }
        try {
            fileSet.add(Environment.getExternalStorageDirectory().getCanonicalFile());
        } catch (IOException e) {
            // ignored...
        }
        // Applies only on API level 10 or lower, when the brand matches the constant ignoring case
        // and the board name starts with "ep".
        if (android.os.Build.VERSION.SDK_INT <= 10 && POCKETBOOK.equalsIgnoreCase(android.os.Build.BRAND)
                && android.os.Build.BOARD != null && android.os.Build.BOARD.toLowerCase().startsWith(EP)) {
            try {
                fileSet.add(SDCARD_FILE.getCanonicalFile());
            } catch (IOException e) {
                // ignored...
            }
        }

        // fileSet is sorted by path, so a directory comes before any directory inside it. The
        // outer one is added first, and nested ones then conflict and are dropped. Example:
        // /mnt/sdcard and /mnt/sdcard/external_sd yield only /mnt/sdcard.
        TreeSet<File> ret = new TreeSet<File>();
        for (File file : fileSet) {
            try {
                if (AppSettingsUtil.findConflictingMountPoint(file, ret) == null) {
                    ret.add(file);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return  ret;
    }

    private static List<File> getFromVold() {
        // The list is read once and kept unmodifiable, so later changes to the fstab file are not
        // seen while the process keeps running.
        if (VOLD_MOUNT_POINT_LIST == null) {
            VOLD_MOUNT_POINT_LIST = Collections.unmodifiableList(readFromVold());
        }
        return VOLD_MOUNT_POINT_LIST;
    }

    /**
     * A missing or unreadable file gives an empty list. A read error keeps the paths found before
     * it.
     */
    private static ArrayList<File> readFromVold() {
        ArrayList<File> mountPointList = new ArrayList<File>();
        if (VOLD_FSTAB_FILE.exists() && VOLD_FSTAB_FILE.canRead()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(VOLD_FSTAB_FILE));
                String s = null;
                while ((s = reader.readLine()) != null) {
                    // Takes the third whitespace-separated field of each dev_mount line that has
                    // more than three fields. For example, "dev_mount sdcard /mnt/sdcard auto
                    // /devices/x" gives /mnt/sdcard.
                    if (s.trim().startsWith(DEV_MOUNT)) {
                        String[] array = s.split(REGEX_SPLIT);
                        if (array != null && array.length > 3) {
                            String path = array[2];
                            if (!TextUtils.isEmpty(path)) {
                                mountPointList.add(new File(path));
                            }
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return mountPointList;
    }
}
