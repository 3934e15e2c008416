/*
 * Each level (i, d, w, e) has a tagged overload plus shorter ones that forward with
 * DEFAULT_LOG_TAG, so every call ends in an empty tagged body.
 */
package com.cyvevo.bookland.util;

/**
 * Stub for Android logger class.
 * <p/>
 * All output methods are empty, so nothing is logged.
 */
public class OSTLogger {

    public static final String DEFAULT_LOG_TAG = "bookland";

    public static void i(String logTag, String message) {

    }


    public static void i(String logMessage) {
        i(DEFAULT_LOG_TAG, logMessage);
    }

    public static void d(String logTag, String message) {

    }

    public static void d(String logMessage) {
        d(DEFAULT_LOG_TAG, logMessage);
    }

    public static void w(String logTag, String message, Throwable tr) {

    }

    /**
     * This overload does not forward to the three-argument one, so each tagged body would need its
     * own output.
     */
    public static void w(String logTag, String message) {

    }

    public static void w(String logMessage) {
        w(DEFAULT_LOG_TAG, logMessage);
    }

    public static void w(String logMessage, Throwable exception) {
        w(DEFAULT_LOG_TAG, logMessage, exception);
    }

    public static void e(String logTag, String message) {

    }

    public static void e(String logMessage) {
        e(DEFAULT_LOG_TAG, logMessage);
    }

    public static void e(String logTag, String logMessage, Throwable exception) {

    }

    /**
     * A call with two Strings, such as e(LOG_TAG, "msg"), binds to e(logTag, message), not here.
     */
    public static void e(String logMessage, Throwable exception) {
        e(DEFAULT_LOG_TAG, logMessage, exception);
    }
}
