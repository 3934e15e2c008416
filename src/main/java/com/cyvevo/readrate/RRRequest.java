/*
 * Subclasses set a path, a method and parameters through putParam. execute, which RRLoader calls
 * in the background, opens one HttpURLConnection and sends the parameters either as the URL query
 * or as a form body. It wraps the status code and the UTF-8 body in an RRResponse.
 */
package com.cyvevo.readrate;

import android.net.Uri;

import com.cyvevo.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One call to the ReadRate API on the host AppSettings.ReadRate.getHost() names. GET requests put
 * their parameters in the query, POST requests send them form-encoded.
 */
public abstract class RRRequest {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Used only to build the encoded query string of the added parameters.
	 */
	private final Uri.Builder mParams = new Uri.Builder();
	private final String mPath;
	private final boolean mPost;

	protected RRRequest(String path, boolean post) {
		mPath = path;
		mPost = post;
	}

	/** A null value is left out. */
	protected void putParam(String name, String value) {
		if (value != null)
			mParams.appendQueryParameter(name, value);
	}

	public void setAccessToken(String accessToken) {
		putParam("access_token", accessToken);
	}

	String getUrl() {
		String query = mParams.build().getEncodedQuery();
		String url = AppSettings.ReadRate.getHost() + mPath;
		// POST or no parameters gives host + path alone; otherwise, for example, host +
		// "/api/book_id?title=X&isbn=Y".
		return (mPost || query == null) ? url : url + "?" + query;
	}

	/** Any I/O failure gives response code -1 and no body. */
	RRResponse execute() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(getUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (mPost) {
				String query = mParams.build().getEncodedQuery();
				byte[] body = (query == null ? "" : query).getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length streaming needs the exact byte count, which is why the body is
				// encoded to bytes first.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			int code = conn.getResponseCode();
			// Codes of 400 and up read the error stream, which can be null, giving a null body.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new RRResponse(code, is == null ? null : read(is));
		} catch (IOException e) {
			e.printStackTrace();
			return new RRResponse(-1, null);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static String read(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		is.close();
		// Decoded once at the end, so multi-byte characters split across reads stay whole.
		return bos.toString("UTF-8");
	}
}
