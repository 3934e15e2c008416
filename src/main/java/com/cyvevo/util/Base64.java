package com.cyvevo.util;

/**
 * Base64 of the reader and the OPDS client; flags as in android.util.Base64 (0 = DEFAULT,
 * 2 = NO_WRAP), which does the work.
 */
public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
