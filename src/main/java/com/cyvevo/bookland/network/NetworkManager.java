package com.cyvevo.bookland.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Performs HTTP request calls.
 */
public class NetworkManager {
	public static final String LOG_TAG = NetworkManager.class.getSimpleName();
	public static final String NO_INTERNET_DETAIL_MESSAGE = "no internet";
	private final Context context;
	private static volatile NetworkManager instance;


	protected NetworkManager(Context context) {
		this.context = context;
	}

	/**
	 * Double-checked locking on a volatile field. The context from the first call is kept for the
	 * life of the process, and contexts passed in later calls are ignored.
	 */
	public static NetworkManager getInstance(Context context) {
		if (instance == null) {
			synchronized (NetworkManager.class) {
				if (instance == null) {
					instance = new NetworkManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Only connections named Wi-Fi or mobile count. Any other connection type reports that no
	 * internet is available.
	 */
	public boolean isInternetAvailable() {
		return isWiFiAvailable() || isMobileInternetAvailable();
	}

	/**
	 * Matches the type name case-insensitively, and counts the network only if it is currently
	 * connected.
	 */
	public boolean isWiFiAvailable() {
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connectionManager.getAllNetworkInfo();
		for (NetworkInfo networkInfo : netInfo) {
			if (networkInfo.getTypeName().equalsIgnoreCase("WIFI") && networkInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	public boolean isMobileInternetAvailable() {
		ConnectivityManager connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connectionManager.getAllNetworkInfo();
		for (NetworkInfo networkInfo : netInfo) {
			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Executes GET HTTP requests.
	 * 
	 * @param url request URL
	 * @return HttpResponse instance
	 * @throws IOException
	 */
	public HttpResponse executeHTTPGET(String url) throws IOException {
		return executeHTTPRequest(new HttpGet(url));
	}

	/**
	 * Executes GET HTTP requests.
	 * 
	 * @param url request URL
	 * @return response body as string
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public String executeHTTPGETForString(String url) throws IOException, InterruptedException {
		return getStringFromResponse(executeHTTPGET(url));
	}

	/**
	 * Executes POST HTTP requests.
	 * 
	 * @param url request URL
	 * @param entity post data
	 * @return response body as string
	 * @throws IOException
	 * @throws InterruptedException 
	 */
	public String executeHTTPPostForString(String url, HttpEntity entity) throws IOException, InterruptedException {
		return getStringFromResponse(executeHTTPPost(url, entity));
	}

	/**
	 * Executes POST HTTP requests.
	 * 
	 * @param url request URL
	 * @param entity post data
	 * @return HttpResponse instance
	 * @throws IOException
	 */
	public HttpResponse executeHTTPPost(String url, HttpEntity entity) throws IOException {
		HttpPost postReqest = new HttpPost(url);
		// A null entity sends a POST with no body.
		if (entity != null) {
			postReqest.setEntity(entity);
		}
		return executeHTTPRequest(postReqest);
	}

	/**
	 * Reads the whole entity into memory. The response must carry an entity. A null result is
	 * logged as length 0 and returned as is.
	 */
	public static String getStringFromResponse(HttpResponse response) throws IOException, InterruptedException {
		String responseString =  FileUtils.streamToString(response.getEntity().getContent());
		// responses may carry tokens and keys, so only the length is logged
		OSTLogger.d(LOG_TAG, "response string length: " + (responseString == null ? 0 : responseString.length()));
		return responseString;
	}

	/**
	 * Creates HTTP client.
	 * 
	 * @return HTTP client
	 */
	protected HttpClient createHTTPClient() {
		// A new client is built for every request. Connect and read timeouts are 40000 ms each, so
		// a request can wait about 40 s before connecting and 40 s between reads.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 40000);
		HttpConnectionParams.setSoTimeout(params, 40000);
		return httpClient;
	}

	public HttpResponse executeHTTPRequest(HttpRequestBase request) throws ClientProtocolException, IOException {
		// Fails before any client is built. Callers can tell this case apart from other
		// IOExceptions by the NO_INTERNET_DETAIL_MESSAGE text.
		if (!isInternetAvailable()) {
			throw new IOException(NO_INTERNET_DETAIL_MESSAGE);
		}
		HttpClient client = createHTTPClient();
		OSTLogger.d(LOG_TAG, "executing "+ request.getMethod() +" : "+ request.getURI());
		HttpResponse response = client.execute(request);
		final StatusLine statusLine = response.getStatusLine();
		OSTLogger.d(LOG_TAG, "response code: "+ statusLine.getStatusCode() +"; reason phrase: "+ statusLine.getReasonPhrase());
		// A non-2xx status does not throw; it is only logged, so the caller must check the status
		// line itself.
		return response;
	}

}
