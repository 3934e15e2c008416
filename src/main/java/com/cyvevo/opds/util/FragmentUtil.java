package com.cyvevo.opds.util;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.cyvevo.opds.R;
import com.cyvevo.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class FragmentUtil {

	private static final char CH_0 = '0';
	private static final char CH_9 = '9';

	/**
	 * Generate converted data string.
	 *
	 * @param bgcolor - color of background
	 * @param data - data of the book source
	 * @param withTags - flag specify is data has html tags
	 * @return converted book source as a base64 string
	 */
	public static String generateWebSourceBase64(String bgcolor, String data, boolean withTags) {
		StringBuilder sb = new StringBuilder();
		sb.append("<body bgcolor='").append(bgcolor).append("'>");
		sb.append(!withTags ? Html.fromHtml(data) : data);
		sb.append("</body>");
		String body = sb.toString();
		String base64 = null;
		try {
			base64 = Base64.encodeToString( body.getBytes("UTF-8"), 0 );
		} catch (UnsupportedEncodingException e) {
			base64 = null;
		}
		return base64;
	}

    /**
     * Formats entry information.
     *
     * @return formatted info
     */
    public static CharSequence formatInfo(Context context, String language, String rights, String contributor,
                String publisher, String published, String issued, String infoFormats, String isbn, String extents) {
        StringBuilder sb = new StringBuilder();
        appendInfoRow(context, sb, context.getString(R.string.opds_language), language);
        appendInfoRow(context, sb, context.getString(R.string.opds_rights), rights);
        appendInfoRow(context, sb, context.getString(R.string.opds_contributor), contributor);
        appendInfoRow(context, sb, context.getString(R.string.opds_publisher), publisher);
        appendInfoRow(context, sb, context.getString(R.string.opds_published), published);
        appendInfoRow(context, sb, context.getString(R.string.opds_issued), issued);
        appendInfoRow(context, sb, context.getString(R.string.opds_formats), infoFormats);
        appendInfoRow(context, sb, context.getString(R.string.opds_isbn), isbn);
        appendInfoRow(context, sb, context.getString(R.string.opds_extents), extents);
        return sb.length() > 0 ? Html.fromHtml(sb.toString()) : null;
    }

    /**
     * Formats search term.
     *
     * @param term - term for formatting
     * @return formatted search term
     */
    public static CharSequence formatSearchTerm(String term, boolean isLibraryLink) {
        CharSequence res = term;
        if (!TextUtils.isEmpty(term) && isLibraryLink) {
            try {
                String[] searches = term.split(", ");
                if (searches != null) {
                    StringBuilder sb = new StringBuilder();
                   for(String s : searches) {
                       if (sb.length() > 0) sb.append(", ");
                       sb.append("<a href='").append(s.trim()).append("'>");
                       sb.append(s.trim()).append("</a>");
                   }
                   res = Html.fromHtml(sb.toString());
                }
            } catch (Exception e) {}
        }
        return res;
    }

    /**
     * Append to builder an info row.
     *
     * @param sb - string builder for appending
     * @param title - title of the row
     * @param value - value of the row
     */
    private static void appendInfoRow(Context context, StringBuilder sb, String title, String value) {
        if (!TextUtils.isEmpty(value)) {
            if (sb.length() > 0) {
                sb.append("<br>");
            }
            sb.append("<font color='").append(Util.getColorAsString(context, R.color.opds_book_tag_text)).append("'>")
              .append(title).append(":").append(" ").append("</font>").append(value);
        }
    }

    /**
     * Append to builder category row.
     *
     * @param sb - string builder for appending
     * @param name - name of the category
     * @param term - term of the category which uses as a link
     * @param searchUrl - search url of the category which uses as a link
     */
    public static void appendCategoryRow(StringBuilder sb, String name, String term, String searchUrl) {
        if (!TextUtils.isEmpty(name) ) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (!TextUtils.isEmpty(searchUrl) && !TextUtils.isEmpty(term)) {
                sb.append("<a href='").append(LinkUtil.getSearchRequestUrl(searchUrl, term)).append("'>");
                sb.append(name).append("</a>");
            } else {
                sb.append(name);
            }
        }
    }

    /**
     * Truncates the date to its first 10 characters.
     *
     * @param value - raw date
     * @return formatted date
     */
    public static String formatDate(Context context, String value) {
        String date = value;
        if (!TextUtils.isEmpty(date) && date.length() > 10) {
            date = date.substring(0, 10);
        }
        return date;
    }

    /**
     * Formats ISBN.
     *
     * @param value - raw ISBN
     * @return formatted ISBN
     */
    public static String formatIsbn(String value) {
        String isbn = value;
        if (!TextUtils.isEmpty(value)) {
            int len = value.length();
            for (int i = 0; i < len; i++) {
                char ch = value.charAt(i);
                if (ch <= CH_9 && ch >= CH_0) {
                    isbn = value.substring(i);
                    break;
                }
            }
        }
        return isbn;
    }

    /**
     * Gets language name by string code
     * @param code - string code of language
     * @return language name
     */
    public static final String formatLanguage(String code) {
    	String res = code;
    	if (!TextUtils.isEmpty(code)) {
    		res = new Locale(code).getDisplayLanguage();
    	}
    	return res;
    }
	
}
