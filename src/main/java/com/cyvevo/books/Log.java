package com.cyvevo.books;

import android.os.Build;

/**
 * Wrapper around the android log api. Adds forms that format the message with String.format
 * and prefixes every tag with "@pb".
 */
public final class Log {
    /** verbose logging flag */
    public static final boolean V = false;
    /** debug logging flag */
    public static final boolean D = false;
    /** info logging flag */
    public static final boolean I = true;
    /** warning logging flag */
    public static final boolean W = true;

    // verbose and debug output is disabled
    public static void v(final String tag, final String msg, final Object... args) {
    }

    public static void v(final String tag, final Throwable tr, final String msg, final Object... args) {
    }

    public static void d(final String tag, final String msg, final Object... args) {
    }

    public static void d(final String tag, final Throwable tr, final String msg, final Object... args) {
    }

    public static void i(final String tag, final String msg, final Object... args) {
        if (I) {
            // Formatting happens only when there are arguments, so a message containing '%' is
            // logged as is.
            String s = args.length > 0 ? String.format(msg, args) : msg;
            // The prefix is added only when missing, so an already prefixed tag is not doubled.
            android.util.Log.i(tag.startsWith("@pb")? tag : "@pb" + tag, s);
        }
    }

    public static void i(final String tag, final Throwable tr, final String msg, final Object... args) {
        if (I) {
            String s = args.length > 0 ? String.format(msg, args) : msg;
            android.util.Log.i(tag.startsWith("@pb")? tag : "@pb" + tag, s, tr);
        }
    }

    public static void w(final String tag, final String msg, final Object... args) {
        if (W) {
            String s = args.length > 0 ? String.format(msg, args) : msg;
            android.util.Log.w(tag.startsWith("@pb")? tag : "@pb" + tag, s);
        }
    }

    public static void w(final String tag, final Throwable tr, final String msg, final Object... args) {
        if (W) {
            String s = args.length > 0 ? String.format(msg, args) : msg;
            android.util.Log.w(tag.startsWith("@pb")? tag : "@pb" + tag, s, tr);
        }
    }

    /**
     * This form logs only the throwable, with no message.
     */
    public static void w(final String tag, final Throwable tr) {
        if (W) {
            android.util.Log.w(tag.startsWith("@pb")? tag : "@pb" + tag, tr);
        }
    }

    public static void e(final String tag, final String msg, final Object... args) {
        String s = args.length > 0 ? String.format(msg, args) : msg;
        android.util.Log.e(tag.startsWith("@pb")? tag : "@pb" + tag, s);
    }

    public static void e(final String tag, final Throwable tr, final String msg, final Object... args) {
            String s = args.length > 0 ? String.format(msg, args) : msg;
            android.util.Log.e(tag.startsWith("@pb")? tag : "@pb" + tag, s, tr);
    }

    public static void wtf(final String tag, final String msg, final Object... args) {
        String s = args.length > 0 ? String.format(msg, args) : msg;
        String ntag = tag.startsWith("@pb")? tag : "@pb" + tag;
        // Log.wtf exists from API level 8, so older devices fall back to an error entry.
        if(Build.VERSION.SDK_INT >= 8)
            android.util.Log.wtf(ntag, s);
        else
            android.util.Log.e(ntag, s);
    }

    public static void wtf(final String tag, final Throwable tr) {
        String ntag = tag.startsWith("@pb")? tag : "@pb" + tag;
        if(Build.VERSION.SDK_INT >= 8)
            android.util.Log.wtf(ntag, tr);
        else
            android.util.Log.e(ntag, tr.getMessage(), tr);
    }

    public static void wtf(final String tag, final Throwable tr, final String msg, final Object... args) {
        String s = args.length > 0 ? String.format(msg, args) : msg;
        String ntag = tag.startsWith("@pb")? tag : "@pb" + tag;
        if(Build.VERSION.SDK_INT >= 8)
            android.util.Log.wtf(ntag, s, tr);
        else
            android.util.Log.e(ntag, s, tr);
    }
}
