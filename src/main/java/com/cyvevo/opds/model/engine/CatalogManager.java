/*
 * load() registers a LoadTask and runs it on the shared AsyncTask pool. The task marks the page
 * started and fetches the URL through open(). By response code and content type it then records a
 * login failure, notes an HTML page, or parses the feed and writes the feed, its entries and the
 * next-page URLs into the page's cache. It writes the final page state and, on the main thread,
 * removes itself from sTasks and tells the listener. loadCatalogInfo does only the catalog part,
 * and blocks on the network in the caller's thread.
 */
package com.cyvevo.opds.model.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.util.LinkUtil;
import com.cyvevo.opds.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;

/**
 * Loads catalog pages: fetches a feed URL (with the catalog's login), parses it into the opds_data
 * cache of a page and records the page state. Keeps the loads that run, so removeAll() can stop
 * them when the OPDS screen goes away.
 */
public class CatalogManager {
	private static final String TAG = CatalogManager.class.getSimpleName();

	/**
	 * Shared by all loads; every access locks on the set itself.
	 */
	private static final HashSet<LoadTask> sTasks = new HashSet<LoadTask>();

	/** Told on the main thread when a page load ends. */
	public interface OnPageLoadListener {
		/**
		 * @param state one of DataTables.Page.STATE_*
		 * @param htmlUrl the URL when the server sent an HTML page instead of a feed
		 */
		void onPageLoaded(String url, long catalogId, int state, String htmlUrl);
	}

	public static void load(IDataOperationManager operations, ContentResolver resolver, String url, long catalogId,
			int pageId, String login, String password, boolean parseCatalog, OnPageLoadListener listener) {
		LoadTask task = new LoadTask(operations, resolver, url, catalogId, pageId, login, password, parseCatalog, listener);
		synchronized (sTasks) {
			sTasks.add(task);
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * cancel(false) lets a running fetch finish, but the task skips writing the parsed data once
	 * it checks isCancelled. AsyncTask then calls onCancelled instead of onPostExecute, so the
	 * listener hears nothing.
	 */
	public static void removeAll() {
		synchronized (sTasks) {
			for (LoadTask task : sTasks)
				task.cancel(false);
			sTasks.clear();
		}
	}

	/**
	 * Fetches a catalog's root feed and writes its icon and search templates into the catalog row.
	 */
	public static void loadCatalogInfo(ContentResolver resolver, long catalogId, String url, String login, String password) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, login, password);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && StreamUtil.permitContentType(conn.getContentType())) {
				// Page id -1, because nothing here is written to a page's cache; only the catalog
				// row is updated.
				OpdsParser.Result r = OpdsParser.parse(conn.getInputStream(), url, catalogId, -1);
				updateCatalog(resolver, catalogId, r, login, password);
			}
		} catch (Exception e) {
			Log.e(TAG, "loadCatalogInfo - url: " + url + " " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	static HttpURLConnection open(String url, String login, String password) throws IOException {
		HttpURLConnection conn = StreamUtil.createConnection(url);
		String auth = StreamUtil.getAuthorizationProperty(login, password);
		if (auth != null)
			conn.setRequestProperty(StreamUtil.AUTH_FIELD, auth);
		// 15 s to connect and 30 s between reads, given in milliseconds.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private static void updateCatalog(ContentResolver resolver, long catalogId, OpdsParser.Result r, String login,
			String password) {
		ContentValues values = new ContentValues();
		// A failed open-search fetch is logged and skipped, so the term template and the icon are
		// still saved.
		if (r.openSearchUrl != null) {
			HttpURLConnection conn = null;
			try {
				conn = open(r.openSearchUrl, login, password);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					values.put(CatalogTable.OPEN_SEARCH, OpdsParser.parseOpenSearch(conn.getInputStream(), r.openSearchUrl));
			} catch (Exception e) {
				Log.e(TAG, "updateCatalog - openSearch: " + r.openSearchUrl + " " + e);
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		}
		if (r.termSearch != null)
			values.put(CatalogTable.TERM_SEARCH, r.termSearch);
		byte[] icon = readIcon(r.icon);
		if (icon != null)
			values.put(CatalogTable.ICON, icon);
		Uri uri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
		// Skips the update when neither a search template nor an icon was found.
		if (values.size() > 0)
			resolver.update(uri, values, null, null);
		// a catalog added without a title (its URL stands for it) takes the feed's title
		if (!TextUtils.isEmpty(r.feed.title)) {
			values.clear();
			values.put(CatalogTable.TITLE, r.feed.titleTagContains ? Html.fromHtml(r.feed.title).toString() : r.feed.title);
			// Example: a row whose title equals its url gets the feed's title, while a row the
			// user named differently keeps its own, since the where clause compares the two
			// columns of the same row.
			resolver.update(uri, values, CatalogTable.TITLE + " = " + CatalogTable.URL, null);
		}
	}

	private static byte[] readIcon(String href) {
		if (TextUtils.isEmpty(href))
			return null;
		// An href that LinkUtil decodes to bytes is used as it is; otherwise the bytes are
		// fetched, and a read error leaves null, so no icon is stored.
		byte[] data = LinkUtil.getBytesFromBase64String(href);
		if (data == null) {
			try {
				InputStream in = StreamUtil.getInputStream(href);
				if (in != null) {
					try {
						data = StreamUtil.readBytes(in);
					} finally {
						in.close();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "readIcon - " + href + " " + e);
			}
		}
		return data;
	}

	private static class LoadTask extends AsyncTask<Void, Void, Integer> {
		private final IDataOperationManager mOperations;
		private final ContentResolver mResolver;
		private final String mUrl;
		private final long mCatalogId;
		private final int mPageId;
		private final String mLogin;
		private final String mPassword;
		private final boolean mParseCatalog;
		private final OnPageLoadListener mListener;
		private String mHtmlUrl;

		LoadTask(IDataOperationManager operations, ContentResolver resolver, String url, long catalogId, int pageId,
				String login, String password, boolean parseCatalog, OnPageLoadListener listener) {
			mOperations = operations;
			mResolver = resolver;
			mUrl = url;
			mCatalogId = catalogId;
			mPageId = pageId;
			mLogin = login;
			mPassword = password;
			mParseCatalog = parseCatalog;
			mListener = listener;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Stays FAILED unless parsing completes, and also when an exception is thrown.
			int state = DataTables.Page.STATE_FAILED;
			mOperations.updateStateToPage(mUrl, mPageId, DataTables.Page.STATE_STARTED);
			HttpURLConnection conn = null;
			try {
				conn = open(mUrl, mLogin, mPassword);
				int code = conn.getResponseCode();
				String contentType = conn.getContentType();
				// An unauthorized reply ends the load without reading the body.
				if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
					state = DataTables.Page.STATE_UNAUTORIZED;
				} else if (code == HttpURLConnection.HTTP_OK && StreamUtil.containsHtmlContentType(contentType)) {
					// An HTML reply is not parsed: its URL is handed to the listener while the
					// state stays FAILED.
					mHtmlUrl = mUrl;
				} else if (code == HttpURLConnection.HTTP_OK && StreamUtil.permitContentType(contentType)) {
					OpdsParser.Result r = OpdsParser.parse(conn.getInputStream(), mUrl, mCatalogId, mPageId);
					// After a cancel the parsed result is dropped, and the page is still marked
					// FAILED below.
					if (!isCancelled()) {
						int feedId = mOperations.insertFeed(r.feed, mPageId);
						for (Entry e : r.entries) {
							e.feedId = feedId;
							mOperations.insertEntry(e, mPageId);
						}
						if (!r.nextUrls.isEmpty()) {
							long[] ids = new long[r.nextUrls.size()];
							// Next-page URLs belong to the same catalog, so each gets mCatalogId;
							// for example, 2 next links give ids {c, c}.
							java.util.Arrays.fill(ids, mCatalogId);
							mOperations.insertUrlsToPage(r.nextUrls.toArray(new String[0]), ids, true, mPageId, false);
						}
						if (mParseCatalog)
							updateCatalog(mResolver, mCatalogId, r, mLogin, mPassword);
						state = DataTables.Page.STATE_COMPLETED;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "load - url: " + mUrl + " " + e);
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			// Written even after an error or a cancel, so the page does not stay STARTED.
			mOperations.updateStateToPage(mUrl, mPageId, state);
			return state;
		}

		@Override
		protected void onPostExecute(Integer state) {
			// Runs on the main thread; a cancelled task never gets here, because removeAll() has
			// already cleared it from the set.
			synchronized (sTasks) {
				sTasks.remove(this);
			}
			mListener.onPageLoaded(mUrl, mCatalogId, state, mHtmlUrl);
		}
	}
}
