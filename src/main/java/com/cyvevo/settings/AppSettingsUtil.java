/*
 * Converts between sets of files and the comma-joined path strings kept in preferences, and
 * detects mount points that overlap one another.
 */
package com.cyvevo.settings;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class AppSettingsUtil {

    private static final String COMMA = ",";

    /**
     * Joins absolute paths with commas, with no trailing comma. A null or empty set gives an empty
     * string.
     */
    public static final String fromSetToString(Set<File> from) {
        StringBuilder ret = new StringBuilder();
        if (from != null) {
            for (File f : from) {
                if (ret.length() > 0) {
                    ret.append(COMMA);
                }
                ret.append(f.getAbsolutePath());
            }
        }
        return ret.toString();
    }

    /**
     * Replaces the target's contents only when both arguments are non-null; a null source leaves
     * the target as it was. Empty pieces, such as the middle one in "a,,b", are skipped.
     */
    public static void fromStringToSet(String source, Set<File> to) {
        if (source != null && to != null) {
            to.clear();
            String[] arr = source.split(COMMA);
            if (arr != null) {
                for (String s : arr) {
                    if (!TextUtils.isEmpty(s)) {
                        to.add(new File(s));
                    }
                }
            }
        }
    }

    /**
     * Both paths get a trailing slash so that only whole directory names match: "/mnt/sd/" is not
     * a prefix of "/mnt/sdcard/". Equal paths, ancestors and descendants all count as conflicts,
     * and the first match in iteration order is returned.
     */
    public static String findConflictingMountPoint(File mountPoint, Set<File> mountPoints) throws IOException {
        String ret = null;
        if (mountPoint == null || mountPoints == null) {
            throw new IllegalArgumentException();
        }
        File mp = mountPoint.getCanonicalFile();
        String path = mp.getAbsolutePath();
        if (!path.endsWith("/")) {
            path += "/";
        }
        for (File file : mountPoints) {
            String check = file.getAbsolutePath();
            if (!check.endsWith("/")) {
                check += "/";
            }
            if (check.startsWith(path) || path.startsWith(check)) {
                ret = check;
                break;
            }
        }
        return ret;
    }

    /**
     * Maps files to their absolute path strings in a sorted set; null gives an empty set.
     */
    public static Set<String> convert(Set<File> source) {
        Set<String> ret = new TreeSet<String>();
        if (source != null) {
            for (File str : source) {
                ret.add(str.getAbsolutePath());
            }
        }
        return ret;
    }

}
