/*
 * Opens HTTP connections for feed URLs through a proxy picked from app preferences or the system
 * settings, and returns the response stream only on success. readBytes drains such a stream into
 * memory, getAuthorizationProperty builds a Basic authorization header value, and the two
 * content-type checks classify a response's Content-Type header.
 */
package com.cyvevo.opds.util;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class StreamUtil {
	private static final String APPLICATION_HTML_TEXT = "text/html";
	private static final String AUTH_BASE = "Basic ";
	private static final String AUTH_DOTS = ":";

	public final static String AUTH_FIELD = "Authorization";
	
	private static final String[] ACCEPTED_CONTENT_TYPES = {
	    "application/atom+xml",
        "application/xml",
        "text/xml"
	    };
	    
	public static InputStream getInputStream(String url)
		throws MalformedURLException, IOException
	{
		HttpURLConnection conn = createConnection(url);
		conn.setDoInput(true);
		conn.connect();
		// Only status 200 counts as success; any other code disconnects and returns null, so
		// callers must null-check the result.
		if (200 == conn.getResponseCode()) {
			return conn.getInputStream();
		}
		conn.disconnect();
		return null;
	}
	
	public static byte[] readBytes(InputStream is)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte buffer[] = new byte[1024];
		// Reads 1024-byte chunks until read returns -1; the stream is not closed here, so the
		// caller still owns it.
		while (true) {
			int len = is.read(buffer);
			if (len == -1) break;
			baos.write(buffer, 0, len);
		}
		return baos.toByteArray();
	}
	
	public static String getAuthorizationProperty(String user, String password) {
		// Both user and password must be non-empty, otherwise null is returned; for user "a" and
		// password "b" the encoded text is "a:b", turned into bytes with the platform default
		// charset.
		return ((!TextUtils.isEmpty(user) && !TextUtils.isEmpty(password)) ?
				(AUTH_BASE +
					new String(Base64.encode((user + AUTH_DOTS + password).getBytes(),
				        2)))
						: null);
	}
	
	private static InetSocketAddress makeSocketAddress(String item) {
		InetSocketAddress inet = null;
		try {
			Uri uri = Uri.parse("http://" + item);
			String host = uri.getHost();
			int port = uri.getPort();
			inet = (host != null && port != -1) ?
					new InetSocketAddress(host, port) : null;
		} catch (Exception e) {
			inet = null;
		}
		return inet;
	}
	
	public static HttpURLConnection createConnection(String url)
		throws MalformedURLException, IOException 
	{
		// the OPDS settings screen keeps the proxy in the app settings, as every other OPDS setting
		SharedPreferences prefs = GlobalUtils.getSharedPreference();
		Proxy proxy = Proxy.NO_PROXY;
		if (prefs.getBoolean("pref_proxy_enable", false)) {
			Proxy.Type pt = Proxy.Type.DIRECT;
			String sproxy_type = prefs.getString("opds_pref_proxy_type", "direct"); 
			if ("http".equals(sproxy_type)) {
				pt = Proxy.Type.HTTP;
			} else if ("socks".equals(sproxy_type)) {
				pt = Proxy.Type.SOCKS;
			}
			// An unknown type string stays DIRECT, and an unparsable address leaves isa null;
			// either way the connection keeps NO_PROXY.
			if (pt != Proxy.Type.DIRECT) {
				InetSocketAddress isa = makeSocketAddress(prefs.getString(
				    	"opds_pref_proxy_address", "127.0.0.1:4444"));
				if (isa != null) {
					proxy = new Proxy(pt, isa);
				}
			}			
		} else { // use system proxy settings
			String host = android.net.Proxy.getHost(GlobalUtils.getApplication());
			int port = android.net.Proxy.getPort(GlobalUtils.getApplication());
			// The system proxy is used only when a host is set and the port is positive.
			if (host != null && port > 0) {
				proxy = new Proxy(Proxy.Type.HTTP, 
						new InetSocketAddress(host, port));
			}
		}
		return (HttpURLConnection) new URL(url).openConnection(proxy);
	}
	
	public static final boolean permitContentType(String contentType) {
		boolean permit = false;
		if (contentType != null) {
		    for(String acceptedType : ACCEPTED_CONTENT_TYPES) {
		        // Substring match, so "application/atom+xml; charset=utf-8" is accepted; unlike
		        // the HTML check below, it is case-sensitive.
		        if (contentType.contains(acceptedType)) {
		            permit = true;
		            break;
		        }
		    }
		}
		return permit;
	}
	
    public static final boolean containsHtmlContentType(final String contentType) {
        return (contentType != null && contentType.toLowerCase().contains(APPLICATION_HTML_TEXT));
    }
}
