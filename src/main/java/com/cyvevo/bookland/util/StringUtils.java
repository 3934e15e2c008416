package com.cyvevo.bookland.util;

import android.util.Patterns;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.Renting;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for strings with different format and structure.
 */
public class StringUtils {

    public static final String EMPTY = "";
    public static final String URL_SEPARATOR = "/";
    public static final String UTF_8 = "UTF-8";

    private StringUtils() {
    }

    /**
     * Method checks target string for valid email format
     *
     * @param target string to check
     * @return true if format is OK, false otherwise
     */
    public static final boolean isValidEmail(CharSequence target) {
        // null gives false instead of throwing.
        return (target == null) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Checks if a String is whitespace, empty ("") or null.
     */
    public static boolean isBlank(String str) {
        int strLen;
        // strLen is assigned only when str is non-null.
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if a String is empty ("") or null.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Check if a JSON String is empty ("") or null or "null"
     */
    public static boolean isEmptyOrNull(String string) {
        return validateJSONString(string) == null;
    }

    /**
     * Return a valid JSON representation of a String (null if it was "null" as string or null or "")
     *
     * @param string string to check
     * @return valid JSON String (null if it was "null" as string or null or "")
     */
    public static String validateJSONString(String string) {
        // The comparison ignores case, so "NULL" and "Null" also map to null.
        return isEmpty(string) || string.equalsIgnoreCase("null") ? null : string;
    }

    /**
     * Removes control characters (char <= 32) from both ends of this String
     * returning an empty String ("") if the String is empty ("") or null.
     */
    public static String trimToEmpty(String str) {
        // trim removes every char up to and including ' ', not just spaces.
        return str == null ? EMPTY : str.trim();
    }

    /**
     * Method checks target string for valid password format (6 or more symbols)
     *
     * @param target string to check
     * @return true if format is OK, false otherwise
     */
    public static final boolean isValidPassword(CharSequence target) {
        // "> 5" means at least 6 characters; only the length is checked.
        return (target != null) && (target.length() > 5);
    }

    /**
     * Method returns file name from string with full path (URL) to file
     *
     * @param fileURL string with full path (URL) to file
     * @return file name
     */
    public static final String getFileNameFromURL(String fileURL) {
        String fileName = null;
        if (fileURL != null) {
            int lastSepIndex = fileURL.lastIndexOf(URL_SEPARATOR);
            // "a/b/c.epub" gives "c.epub"; a trailing slash gives "", and a string with no slash
            // is returned whole.
            fileName = lastSepIndex == -1 ? fileURL : fileURL.substring(lastSepIndex + 1);
        }
        return fileName;
    }

    /**
     * Method return string with concatenated parameters sorted by key in format key1=value1&key2=value2
     * <p/>
     * If param encode is true values are URL-encoded with UTF-8
     *
     * @param values argument map
     * @param encode requirement to encode or not to encode an arguments
     * @return parameters string
     */
    public static final String getParamsString(Map<String, String> values, boolean encode) {
        StringBuilder result = new StringBuilder();
        List<String> keys = new ArrayList<String>(values.keySet());
        // Sorting makes the output independent of map order: {b=2, a=1} gives "a=1&b=2". Keys are
        // never encoded. Without encoding, a null value is written as the text "null".
        Collections.sort(keys);
        for (String key : keys) {
            String value = values.get(key);
            if (encode) {
                try {
                    value = URLEncoder.encode(value, UTF_8);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Unsupported encoding");
                }
            }
            result.append(key).append('=').append(value).append('&');
        }
        if (result.length() > 0) {
            // Drops the trailing '&'; an empty map gives "".
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Method return map with parameters from string in format key1=value1&key2=value2
     * <p/>
     * If param decode is true values are URL-decoded with UTF-8
     *
     * @param parameters arguments string
     * @param decode     requirement to decode or not to decode an arguments
     * @return Map with parameters
     */
    public static final Map<String, String> getParamsMap(String parameters, boolean decode) {
        Map<String, String> result = new HashMap<String, String>();
        // An empty input still yields one pair, so the result is {""=""}. If a key repeats, the
        // last value wins, and keys are never decoded.
        String[] params = parameters.split("&");
        for (String pair : params) {
            // Limit 2 keeps '=' inside values: "a=b=c" gives a -> "b=c". A pair without '=' gets
            // the value "".
            String[] temp = pair.split("=", 2);
            String key = temp[0];
            String value = "";
            if (temp.length > 1) {
                value = temp[1];
            }
            if (decode) {
                try {
                    value = URLDecoder.decode(value, UTF_8);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Unsupported encoding");
                }
            }
            result.put(key, value);
        }
        return result;
    }

    /**
     * Retrieves user-friendly error message from occurred exception.
     * <p/>
     * Currently the only IOException is supported as quite common and calling
     * methods should handle it.
     *
     * @param exception occurred exception
     * @return ID of string resource with the error message
     */
    public static int getErrorMessageId(Exception exception) {
        int errorMessageId;
        if (exception instanceof IOException) {
            // The message must match exactly; any other IOException counts as a generic network
            // error.
            if ("no internet".equals(exception.getMessage())) {
                errorMessageId = R.string.error_no_internet;
            } else {
                errorMessageId = R.string.error_network_error;
            }
        } else {
            errorMessageId = R.string.error_uknown;
        }
        return errorMessageId;
    }

    /**
     * Returns string with format: amount_value + space + currency_symbol.
     * For example: "200.00 €"
     * <p/>
     * This string will be used as a price string.
     */
    public static String getMoneyString(Money money) {
        return getRoundedMoneyAmountString(money.getAmount()) + " " + CurrencyUtils.getCurrencySymbol(money.getCurrency());
    }

    public static String getRentingMoneyString(Renting renting) {
        return getRoundedMoneyAmountString(renting.getPrice()) + " " + CurrencyUtils.getCurrencySymbol(renting.getCurrency());

    }

    /**
     * Return the string which represents ceil value of amount with 2 digits after the decimal point
     */
    public static String getCeilMoneyAmountString(double amount) {
        // Rounds up to whole cents, for example 1.231 gives "1.24".
        double amountCeil = BigDecimal.valueOf(amount).setScale(2, RoundingMode.CEILING).doubleValue();
        Locale loc = new Locale("en-US"); // dots instead of commas for all locales
        return String.format(loc, "%.2f", amountCeil);
    }

    /**
     * Return the string which represents amount rounded to 2 digits after the decimal point
     */
    public static String getRoundedMoneyAmountString(double amount) {
        Locale loc = new Locale("en-US"); // dots instead of commas for all locales
        // Formatter rounds half up to two decimals, for example 3.14159 gives "3.14" and 2.5 gives
        // "2.50".
        return String.format(loc, "%.2f", amount);
    }

    /**
     * Method computes SHA1 hash of data
     *
     * @param data string to hash
     * @return SHA1 hash value as hex string, empty on failure
     */
    public static String encryptSHA1(String data) {
        String sha1 = "";
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            // Any failure, including a null data, is caught and leaves the result as "".
            crypt.update(data.getBytes("UTF-8"));
            sha1 = byteToHex(crypt.digest());
        } catch (Exception e) {
            OSTLogger.e("Could not get sha1 fingerprint", e);
        }
        return sha1;
    }

    private static String byteToHex(final byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // Two lowercase hex digits per byte, so a 20-byte SHA-1 digest becomes 40 characters.
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }


    /**
     * Method strips leading and trailing spaces (" ")
     *
     * @param value the string to be modified
     * @return new string value
     */
    public static String removeLeadingAndTrailingSpaces(String value) {
        // Only ' ' is removed, not tabs or other whitespace; a null value throws.
        while (value.startsWith(" ")) {
            value = value.substring(1);
        }
        while (value.endsWith(" ")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Method removes a space followed by a dash at title end and returns new string value
     *
     * @param value the string to be modified
     * @return new string value
     */
    public static String removeDashFromNameEnd(String value) {
        // Each alternative is a space plus one dash character, so exactly two characters are
        // dropped: "Title —" gives "Title". Only one trailing dash is removed.
        if (value.endsWith(" —") || value.endsWith(" ‒") || value.endsWith(" –") || value.endsWith(" —") || value.endsWith(" \u2015")) { // logical or
            return value.substring(0, value.length() - 2);
        }
        return value;
    }

}
