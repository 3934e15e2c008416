package com.cyvevo.readrate;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.cyvevo.settings.AppSettings;

/**
 * The access token is kept as a cookie of the ReadRate host, where the WebView pages see it too.
 */
public final class RRUtil {

	/** Line and paragraph separators of the reader's selected text. */
	public static final String REPLACE_PARAGRAPH = "\u2028\u2029";

	private static final String ACCESS_TOKEN = "access_token";

	private RRUtil() {
	}

	public static boolean isLogoutUri(String url) {
		Uri uri = Uri.parse(url);
		return TextUtils.equals(Uri.parse(AppSettings.ReadRate.getHost()).getHost(), uri.getHost())
				&& "/logout".equals(uri.getPath());
	}

	@SuppressWarnings("deprecation")
	public static void removeAllCookies() {
		CookieManager.getInstance().removeAllCookie();
	}

	public static String getAccessTokenFromCookie() {
		String cookies = CookieManager.getInstance().getCookie(AppSettings.ReadRate.getHost());
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && ACCESS_TOKEN.equals(pair[0]) && pair[1].length() > 0)
					return pair[1];
			}
		}
		return null;
	}

	/** A null token empties the cookie, which then counts as no token. */
	public static void setAccessTokenToCookie(String accessToken) {
		CookieManager.getInstance().setCookie(AppSettings.ReadRate.getHost(),
				ACCESS_TOKEN + "=" + (accessToken == null ? "" : accessToken));
	}

	/** Each of chars in text becomes replacement; a null text stays null. */
	public static String replaceChars(String text, String chars, String replacement) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (chars.indexOf(ch) >= 0)
				sb.append(replacement);
			else
				sb.append(ch);
		}
		return sb.toString();
	}
}
