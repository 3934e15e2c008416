/*
 * Wraps a JavaScript-enabled WebView and forwards its page and progress events to the host
 * activity through a callback interface. Web history is saved into the shared ReadRateModel when
 * the view is destroyed and restored when the next view is created, using the book slot when
 * created with hasData true and the general slot otherwise. A loading flag, set on page start and
 * cleared on page finish, switches the update menu item between reload and stop and gates progress
 * forwarding.
 */
package com.cyvevo.bookstall.simpleandroid.readrate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;

public class ReadRateFragment extends SherlockFragment {

	public interface OnReadRateFragmentCallback {
		void onPageStarted(WebView view, String url);
		void onPageFinished(WebView view, String url);
		void onProgressChanged(WebView view, int newProgress);
		String getHomeUrl();
	}
	
	private WebView mWebView;
	private OnReadRateFragmentCallback mCallback;
	private boolean mIsPageLoading;
	private static final String ARG_HAS_DATA = "arg.has_data"; 

	/**
	 * The flag is kept in the arguments bundle so it survives recreation by the framework; it
	 * picks which model slot holds this fragment's state.
	 */
	static ReadRateFragment newReadRateFragment(boolean hasData) {
		ReadRateFragment rrf = new ReadRateFragment();
		Bundle b = new Bundle();
		b.putBoolean(ARG_HAS_DATA, hasData);
		rrf.setArguments(b);
		return rrf;
	}

	/**
	 * Returns true only when there was history to go back through, which tells the activity the
	 * back press is handled.
	 */
	public boolean goBack() {
		boolean isLoadedPage = false;
		if (null != mWebView && mWebView.canGoBack()) {
			mWebView.goBack();
			isLoadedPage = true;
		}
		return isLoadedPage;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement the callback.
		mCallback = (OnReadRateFragmentCallback)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout root itself is cast to WebView.
		mWebView = (WebView) inflater.inflate(R.layout.sa_rr_main, null);
		mWebView.setWebChromeClient(new ReadRateWebChromeClient());
		mWebView.setWebViewClient(new ReadRateWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		Bundle savedState = null;
		if (!isStateBook())
			savedState = ReadRateModel.getInstance().getState();
		else
			savedState = ReadRateModel.getInstance().getStateBook();
		mWebView.restoreState(savedState);
		// With no saved state for this mode, the home URL from the callback is loaded fresh.
		if (null == savedState)
			mWebView.loadUrl(mCallback.getHomeUrl());
		return mWebView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (null != mWebView) {
			// State is saved into the slot for this mode before destroy; the field is then
			// cleared, so goBack returns false instead of touching a destroyed view.
			mWebView.stopLoading();
			Bundle b = new Bundle();
			mWebView.saveState(b);
			if (isStateBook())
				ReadRateModel.getInstance().setStateBook(b);
			else
				ReadRateModel.getInstance().setState(b);
			mWebView.destroy();
			mWebView = null;
		} else {
			// With no view, both slots are cleared, since the setters accept null.
			ReadRateModel.getInstance().setState(null);
			ReadRateModel.getInstance().setStateBook(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sa_menu_readrate, menu);
		// The home item is shown only outside book mode.
		menu.findItem(R.id.menu_readrate_home).setVisible(!isStateBook());
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = null;
		item = menu.findItem(R.id.menu_readrate_update);
		item.setIcon(mIsPageLoading ? R.drawable.sa_ic_cross
				: R.drawable.sa_ic_update);
		item.setTitle(mIsPageLoading ? R.string.stop_loading : R.string.update);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.menu_readrate_update == item.getItemId()) {
			// Stopping first makes this item act as stop while a page loads; a reload happens only
			// when idle.
			mWebView.stopLoading();
			if (!mIsPageLoading) {
				updatePage();
			}
		} 
		else if (R.id.menu_readrate_home == item.getItemId()) {
			mWebView.stopLoading();
			mWebView.loadUrl(mCallback.getHomeUrl());
		} 
		else 
			return super.onOptionsItemSelected(item);
		return true;
	}
	
	private boolean isStateBook() {
		return getArguments().getBoolean(ARG_HAS_DATA);
	}
	
	@SuppressWarnings("all")
	private void updatePage() {
		String currentURL = mWebView.getUrl();
		// When nothing has been loaded yet, the home URL is loaded instead of the current one.
		if (TextUtils.isEmpty(currentURL)) {
			currentURL = mCallback.getHomeUrl();
		}
		mWebView.loadUrl(currentURL);
	}

	class ReadRateWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress reaches the activity only between page start and page finish.
			if (mIsPageLoading) {
				mCallback.onProgressChanged(view, newProgress);
			}
		}
	};
	
	class ReadRateWebViewClient extends WebViewClient {
	
		@SuppressWarnings("all")
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Exceptions are swallowed, for example when the fragment is detached and the activity
			// lookup returns null, so late web events cannot crash.
			try {
				mCallback.onPageStarted(view, url);
				mIsPageLoading = true;
				// Invalidating the menu makes onPrepareOptionsMenu swap the update item's icon and
				// title.
				getSherlockActivity().supportInvalidateOptionsMenu();
			} catch (Exception e) {
			}
		}
	
		@SuppressWarnings("all")
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				mCallback.onPageFinished(view, url);
				mIsPageLoading = false;
				getSherlockActivity().supportInvalidateOptionsMenu();
			} catch (Exception e) {
			}
		}
	
	};

}
