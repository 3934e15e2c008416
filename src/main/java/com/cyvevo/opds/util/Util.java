package com.cyvevo.opds.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.opds.R;

import java.io.File;

public class Util {

    private static final String REGEX = "[^\\w\\s-.]";
    private static final String HTTP = "http://";
    private static final int HTTP_LENGTH = HTTP.length();

    /**
     * Start library activity.
     *
     * @param activity - calling activity.
     */
    public static void startLibraryActivity(Activity activity) {
        GlobalUtils.recordStartActivity("bookshelf", null);
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.LibraryActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {}
    }

    /**
     * Returns drawable created from byte array data.
     *
     * @param data - BLOB array for drawable
     * @return new drawable object
     */
    public static Drawable fromByteArray(Context context, byte[] data) {
        Drawable drawable = null;
        if (data != null && context != null) {
            drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(data, 0, data.length));
        }
        return drawable;
    }

    /**
     * Formats text.
     *
     * @param value - raw text
     * @param withTag - flag specifies contains text tags or not
     * @return processed text
     */
    public static CharSequence formatTextWithTags(String value, boolean withTag) {
        CharSequence res = Html.fromHtml(value);
        if (!withTag) {
            res = Html.fromHtml(res.toString());
        }
        return res;
    }

    /**
     * Returns color as string for web page.
     *
     * @param colorId - color id
     * @return string
     */
    public static String getColorAsString(Context context, int colorId) {
        String color = context.getResources().getString(colorId);
        if (color != null && color.length() == 9) {
            color = "#" + color.substring(3);
        }
        return color;
    }

    /**
     * Generate downloaded file name without extension.
     *
     * @param entryName - name of the entry
     * @param entryAuthors - source of the entry authors
     * @return file name string
     */
    public static String generateDownloadFileNameWithoutExt(String entryName, String entryAuthors) {
        StringBuilder sb = new StringBuilder();
        sb.append( !TextUtils.isEmpty(entryName) ? entryName.replace(',', '_') : "book" );
        if (!TextUtils.isEmpty(entryAuthors)) {
            sb.append(" - ").append( entryAuthors.replace(',', '_') );
        }
        return sb.toString().replaceAll(REGEX, "");
    }

    /**
     * Generate unique downloaded file name.
     *
     * @param entryPath - path of the entry
     * @param name - name of the entry
     * @param extension - extension of the entry
     * @param num - number of the entry
     * @return downloaded file
     */
    public static File generateUniqueDownloadFile(String entryPath, String name, String extension, int num) {
        File bookPath = new File(entryPath);
        File bookFile = new File(bookPath, name + (num > 0 ? "[" + num + "]" : "") + extension);
        if (bookFile.exists()) {
            bookFile = generateUniqueDownloadFile(entryPath, name, extension, num + 1);
        }
        return bookFile;
    }

    /**
     * Is network connection active.
     *
     * @return is active
     */
    public static boolean isActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo  network = cm.getActiveNetworkInfo();
        return (network != null && network.isConnected());
    }

    /**
     * Returns current network type: wifi, mobile etc.
     *
     * @return network type, -1 if connection is not active
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null ? network.getType() : -1;
    }

    /**
     * Formats download size of content.
     *
     * @param downloadSize - size of content
     * @param totalSize - total size
     * @return formatted sizes
     */
    public static String formateDownloadSize(Context context, long downloadSize, long totalSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(Formatter.formatFileSize(context, downloadSize));
        sb.append(' ').append( context.getString(R.string.opds_of) ).append(' ');
        sb.append(Formatter.formatFileSize(context, totalSize >= 0 ? totalSize : 0));
        return sb.toString();
    }

    public static boolean launchOtherReader(Context context, String fileName) {
        int extIndex = fileName.lastIndexOf('.');
        if (extIndex >= 0) {
            String ext = fileName.substring(extIndex);
            if (!TextUtils.isEmpty(ext)) {
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.addCategory(Intent.CATEGORY_DEFAULT);
                Uri targetUri = Uri.fromFile(new File(fileName));
                target.setData(targetUri);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(Intent.createChooser(target, context.getText(R.string.opds_open_book)));
                    return true;
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Starts the catalog feed service, forcing it to load the catalog feed.
     * @param catalogId catalog id.
     * @param catalogFeedUrl catalog feed url.
     */
    public static void tryLoadIconAndSearches(Context ctx, long catalogId, String catalogFeedUrl) {
        Intent intent = new Intent("com.fentaria.reader.opds.intent.action.CATALOG_FEED_SERVICE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("extra.catalogId", catalogId);
        intent.putExtra("extra.url", catalogFeedUrl);
        intent.putExtra("extra.forceLoad", true);
        intent.setPackage(ctx.getPackageName());
        try {
            ctx.startService(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public static String removeHttp(String url) {
        if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith(HTTP)) {
            url = url.substring(HTTP_LENGTH);
        }
        return url;
    }

}
