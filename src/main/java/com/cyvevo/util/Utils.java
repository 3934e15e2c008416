/*
 * Static helpers for connectivity checks, locale parsing, launching the reader screen for a local
 * file, HTTP downloads, dp conversion and expiry dates. The date helpers form one chain: the
 * four-argument strDaysLeft first tries the expiry timestamp through getDaysLeft, falls back to
 * the start timestamp through getDaysPass, and hands the day count to the two-argument strDaysLeft
 * for a localized string. Both day helpers rely on parseDate returning -1 for any input it cannot
 * read.
 */
package com.cyvevo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class Utils {
    public static final String FB2_ZIP = ".fb2.zip";
    public static boolean isInternetConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, so that case reports
        // false.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }
    /**
     * Build <code>Locale</code> from string withs syntax 'language[_Country[_Variant]]'
     */
    public static Locale getLocaleFromString(String language_country) {
        Locale loc;
        // A null input gives null, an empty string or "default" in any letter case gives the
        // device default, and anything else is split on '_' or '-'. Emptiness is tested before
        // trimming, so a string of only spaces becomes a Locale with an empty language rather than
        // the default.
        if (language_country == null)
            loc = null;
        else if (language_country.length() == 0) {
            loc = Locale.getDefault();
        } else {
            // Turning underscores into hyphens lets both separators work: "en_US_POSIX" becomes
            // "en-US-POSIX" and yields language "en", country "US", variant "POSIX"; "fr" yields
            // Locale("fr", "").
            String value = language_country.trim().replace('_', '-');
            if (value.toLowerCase(Locale.ENGLISH).equals("default")) {
                loc = Locale.getDefault();
            } else {
                int hi = value.indexOf('-');

                if (hi == -1) {
                    loc = new Locale(value, "");
                } else {
                    String language = value.substring(0, hi);
                    int start = hi + 1;
                    hi = value.indexOf('-', start);
                    if (hi == -1) {
                        String country = value.substring(start);
                        loc = new Locale(language, country);
                    } else {
                        String country = value.substring(start, hi);
                        // The variant keeps everything after the second hyphen, including any
                        // further hyphens.
                        String variant = value.substring(hi + 1);
                        loc = new Locale(language, country, variant);
                    }
                }
            }
        }
        return loc;
    }

    public static String getISO3Language(Locale l) {
        String str = "";
        // Locale.getISO3Language throws MissingResourceException when no three-letter code exists;
        // the empty string is returned instead.
        try {
            str = l.getISO3Language();
        } catch (Throwable t) {
            Log.w("Utils", "Cannot getISO3Language for locale " + l);
        }
        return str;
    }

    public static String getISO3Country(Locale l) {
        String str = "";
        // Same fallback as getISO3Language: an empty string when no three-letter country code is
        // available.
        try {
            str = l.getISO3Country();
        } catch (Throwable t) {
            Log.w("Utils", "Cannot getISO3Language for locale " + l);
        }
        return str;
    }

    public <T> void printCollection(Collection<T> collection, String firstMsg, String tag) {
    }

    public static boolean launchReaderFromIntent(Intent intent, Activity context) {
        String path;
        try {
            // The path is the URI's part after the scheme; a null data URI or any other failure
            // here returns false without launching.
            path = intent.getData().getSchemeSpecificPart();
        } catch (Exception e) {
            Log.e("Utils", "Utils click cover exception from data :\n" + e.getMessage());
            return false;
        }
        return launchReader(path, context);
    }

    public static boolean launchReader(String path, Activity context) {
        return launchReader(path, context, null, null);
    }

    /**
     * Sends an explicit ACTION_VIEW intent for the file to the reader activity class inside this
     * app's package, with a MIME type looked up from the extension. The from and location extras
     * are added only when non-empty. The result is true once startActivity returns, and false only
     * for ActivityNotFoundException; other exceptions propagate.
     */
    public static boolean launchReader(String path, Activity context, String from, String location_uri) {
        File file = new File(path);
        String ext = getFileExtension(path);
        String mime = GlobalUtils.getMimeType(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(context, "com.cyvevo.bookviewer.ReaderActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), mime);
        intent.putExtra("launch.reader.only", true);
        if (!TextUtils.isEmpty(from))
            intent.putExtra("launch.reader.from", from);
        if (!TextUtils.isEmpty(location_uri))
            intent.putExtra("launch.reader.location", location_uri);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e("Utils", "Utils reader not found for intent = " + intent + "\n" + e.getMessage());
        }
        return false;
    }

    /**
     * Get the extension of a file.
     *
     * @return The extension including the leading dot, or an empty string.
     */
    public static String getFileExtension(String pathStr) {
        // Null or empty paths give an empty extension.
        if (pathStr == null || pathStr.length() == 0) {
            return "";
        }
        String ext;
        // ".fb2.zip" is matched case-insensitively as one double extension and returned in
        // lowercase: "/books/A.FB2.ZIP" gives ".fb2.zip". The path must be strictly longer than
        // the suffix, so a bare ".fb2.zip" falls through and gives ".zip".
        if (pathStr.length() > FB2_ZIP.length() && pathStr.regionMatches(true, pathStr.length() - FB2_ZIP.length(), FB2_ZIP, 0, FB2_ZIP.length())) {
            ext = FB2_ZIP;
        } else {
            int slashIndex = pathStr.lastIndexOf('/');
            int dotIndex = pathStr.lastIndexOf('.');
            // A dot must lie after the last slash and not at index 0: "/b/a.epub" gives ".epub",
            // "/my.dir/readme" gives "", and ".hidden" gives "".
            ext = (dotIndex > 0 && dotIndex > slashIndex) ? pathStr.substring(dotIndex) : "";
        }
        return ext;
    }

    /**
     * Получение файла по ссылке
     */
    public static InputStream downloadUrl(final String adress, long readTimeout, long connTimeout) throws IOException {
        // The timeouts are milliseconds cast to int. The caller owns the returned stream and must
        // close it; HttpURLConnection.getInputStream throws IOException for HTTP error statuses.
        URL url = new URL(adress);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setReadTimeout((int)readTimeout);
        connection.setConnectTimeout((int)connTimeout);
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        InputStream inStream = connection.getInputStream();
        return inStream;
    }

    public static int dpInPx(Context context, int dp) {
        // The float result is truncated toward zero: at density 1.5, 3 dp gives 4.5 and returns 4.
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns epoch milliseconds, or -1 for null, for fewer than 16 characters after trimming, or
     * when parsing fails. A string with no zone at all fails the Z pattern and also gives -1.
     */
    public static long parseDate(String str) {
        // 2013-11-11T08:30:12.873Z
        // 2013-11-11T08:30:12+07:00
        if (str != null) {
            str = str.trim();
            if (!str.isEmpty() && str.length() >= 16) {
                String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
                try {
                    // a trailing UTC designator becomes "+0000" so the Z pattern accepts it
                    if (str.endsWith("Z")) {
                        str = str.substring(0, str.length() - 1) + "+0000";
                    }
                    // Any dot selects the millisecond pattern, so "2013-11-11T08:30:12.873Z" is
                    // parsed with SSS after becoming "...873+0000".
                    if (str.indexOf('.') > 0) {
                        pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
                    }
                    int len = str.length();
                    // drop the colon in a "+hh:mm" zone offset so the Z pattern accepts it
                    if (str.charAt(len - 3) == ':' && (str.charAt(len - 6) == '+' || str.charAt(len - 6) == '-')) {
                        str = str.substring(0, len - 3) + str.substring(len - 2);
                    }
                    // A new formatter is built on each call because SimpleDateFormat instances are
                    // not thread-safe; it uses the default locale.
                    SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                    Date date = formatter.parse(str);
                    return date.getTime();
                } catch (Exception e) {
                    Log.w("Utils", "can't parse " + str, e);
                }
            }
        }

        return -1;
    }

    public static int getDaysPass(String shareStartExpire) {
        long expire_time = parseDate(shareStartExpire);
        if (expire_time < 0) {
            return -1;
        }
        long curr = System.currentTimeMillis();
        // Whole days elapsed, truncated toward zero: 2.5 days ago gives 2.
        return (int)((curr - expire_time) / (24 * 3600 * 1000));
    }

    public static int getDaysLeft(String shareStartExpire) {
        long expire_time = parseDate(shareStartExpire);
        if (expire_time < 0) {
            return -1;
        }
        long curr = System.currentTimeMillis();
        // Adding 1 counts a partly remaining day as a full one: 2.5 days ahead gives 2 + 1 = 3,
        // and 0.2 days ahead gives 1.
        return (int)((expire_time - curr) / (24 * 3600 * 1000)) + 1;
    }

    public static String strDaysLeft(Context context, int daysLeft) {
        // Zero or negative counts show the expired text; positive counts pick the plural form by
        // count and also pass the count as the format argument.
        if (daysLeft <= 0) {
            return context.getString(R.string.txt_expired);
        } else {
                String pl_form = context.getResources().getQuantityString(R.plurals.pl_expiration_days_left, daysLeft, daysLeft);
                return pl_form;
        }
    }

    public static String strDaysLeft(Context context, String shareExpiresTime, String shareStartTime, int shareExpiresHours) {
        // A missing or unparsable expiry time leaves -1, and so does a valid time already past (3
        // days past gives -3 + 1 = -2). Either way the start-time fallback is tried:
        // shareExpiresHours minus days passed since the start. If both fail, -1 reaches the
        // formatter and shows the expired text.
        int daysLeft = -1;
        if (!TextUtils.isEmpty(shareExpiresTime)) {
            daysLeft = Utils.getDaysLeft(shareExpiresTime);
        }
        if (daysLeft < 0) {
            int daysPass = Utils.getDaysPass(shareStartTime);
            if (daysPass >= 0) {
                daysLeft = shareExpiresHours - daysPass;
            }
        }
        return Utils.strDaysLeft(context, daysLeft);
    }
}
