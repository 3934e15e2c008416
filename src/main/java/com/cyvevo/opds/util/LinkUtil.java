package com.cyvevo.opds.util;

import com.cyvevo.books.Log;
import com.cyvevo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class LinkUtil {

    private static final String TAG = LinkUtil.class.getSimpleName();

    private static final String EMPTY = "";
    private static final String QUESTION = "?";
    private static final String UTF8 = "utf8";
    private static final String REGULAR_EXP = "\\?";
    private static final String SEARCH_TERMS = "{searchTerms}";
    private static final String START_PAGE = "{startPage?}";
    private static final String DATA_IMAGE = "data:image";
    private static final int DATA_IMAGE_LENGTH = DATA_IMAGE.length();

    /**
     * Converts feed link from relative to full absolute.
     *
     * @param url - url for converting
     * @param link - link that will be converted
     * @return converted link
     */
    public static String getAbsoluteHref(String url, String link) {
        String res = null;
        try {
            URI curUri = new URI(url);
            res = curUri.resolve(link).toString();
        } catch (Exception e1) {
            res = getAbsoluteSearchHref(url, link);
        }
        return res;
    }

    /**
     * Converts search link from relative to full absolute.
     *
     * @param url - url for converting
     * @param link - link that will be converted
     * @return converted link
     */
    public static String getAbsoluteSearchHref(String url, String link) {
        String res = null;
        try {
            link = link.replace(START_PAGE, EMPTY);
            String[] link_params = link.split(REGULAR_EXP);

            URI curUri = new URI(url);
            res = curUri.resolve(link_params[0]).toString();
            if (link_params.length == 2) {
                res += QUESTION + link_params[1];
            }
        } catch (Exception e) {
            Log.e(TAG, "getAbsoluteSearchHref - baseHref: " + url + " relativeHref: " + link);
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Returns url for search request with given term and search link.
     *
     * @param searchUrl - search link template
     * @param term - string for searching
     * @return search url
     */
    public static String getSearchRequestUrl(String searchUrl, String term) {
        String result = null;
        String enterQuery = term;
        if (searchUrl != null && enterQuery != null) {
            try {
                enterQuery = URLEncoder.encode(enterQuery, UTF8);
            } catch (UnsupportedEncodingException e) {}
            result = searchUrl.replace(SEARCH_TERMS, enterQuery);
        }
        return result;
    }

    /**
     * Returns decoded data of a link.
     *
     * @param link - url link
     * @return link data
     */
    public static final byte[] getBytesFromBase64String(String link) {
        byte[] res = null;
        if ( link != null && link.length() > DATA_IMAGE_LENGTH &&
                link.substring(0, DATA_IMAGE_LENGTH).equalsIgnoreCase(DATA_IMAGE) ) {

            int pos = link.indexOf(',');
            if (pos > 0) {
                link = link.substring(pos + 1);
                res = Base64.decode(link, 0);
            }
        }
        return res;
    }
}
