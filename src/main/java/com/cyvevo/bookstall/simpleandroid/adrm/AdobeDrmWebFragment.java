/*
 * Shows the web page for the URI given to newInstance in a WebView and forwards load progress,
 * page-start and page-finish events to the hosting activity, which must implement
 * OnAdobeDrmWebListener because onAttach casts it. The WebView's history is written into the
 * fragment's saved state and restored when the view is recreated, instead of reloading the first
 * URI. Both the Done menu item and a back press with no history left end the flow through
 * onAdobeDrmWebDone.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.readrateshare.OnBackPressable;

public class AdobeDrmWebFragment extends SherlockFragment implements OnBackPressable {
    /**
     * Key for the starting URI in the fragment arguments. ARG_WEB_STATE is the key for the nested
     * WebView state in the saved instance state.
     */
    private static final String ARG_URI = "arg.uri";
    private static final String ARG_WEB_STATE = "arg.web_state";

    private OnAdobeDrmWebListener mListener;
    private WebView mWebView;

    interface OnAdobeDrmWebListener {
        void onProgressChanged(WebView view, int newProgress);

        void onPageStarted(WebView view, String url);

        void onPageFinished(WebView view, String url);

        void onAdobeDrmWebDone();
    }

    /**
     * The URI goes into the arguments so that it survives fragment recreation. onCreateView reads
     * it only when there is no saved web state to restore.
     */
    static AdobeDrmWebFragment newInstance(final String uri) {
        final AdobeDrmWebFragment fragment = new AdobeDrmWebFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    public AdobeDrmWebFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the listener interface, so
        // the host must implement it.
        mListener = (OnAdobeDrmWebListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        mWebView = (WebView) inflater.inflate(R.layout.sa_rr_web, container, false);
        mWebView.setWebChromeClient(new AdobeWebChromeClient());
        mWebView.setWebViewClient(new AdobeWebViewClient());

        WebSettings webSettings = mWebView.getSettings();
        // LOAD_NO_CACHE makes every load, including back navigation, go to the network instead of
        // the HTTP cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(true);

        Bundle webState = savedInstanceState != null ? savedInstanceState
                .getBundle(ARG_WEB_STATE) : null;
        // When nothing was saved, or the saved bundle is empty, the starting URI is loaded.
        // Otherwise restoreState brings back the history and the current page.
        if (webState == null || webState.isEmpty()) {
            mWebView.loadUrl(getArguments().getString(ARG_URI));
        } else {
            mWebView.restoreState(webState);
        }

        return mWebView;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle webState = new Bundle();
        // The WebView writes into a fresh bundle nested under ARG_WEB_STATE. If it writes nothing,
        // the isEmpty check in onCreateView falls back to loading the URI.
        mWebView.saveState(webState);
        outState.putBundle(ARG_WEB_STATE, webState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.sa_menu_adrm_web, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean stop = false;
        int itemId = item.getItemId();
        // The Done item counts as handled only when a listener exists. Otherwise the item goes to
        // the superclass like any other item.
        if (R.id.menu_adrm_done == itemId) {
            if (mListener != null) {
                mListener.onAdobeDrmWebDone();
                stop = true;
            }
        }
        if (!stop) {
            stop = super.onOptionsItemSelected(item);
        }
        return stop;
    }

    @Override
    public boolean onBackPressed(FragmentManager fm) {
        mWebView.stopLoading();
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (mListener != null) {
            mListener.onAdobeDrmWebDone();
        }
        return true;
    }

    /**
     * Passes page load progress on to the listener, if one is attached.
     */
    private class AdobeWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            if (mListener != null) {
                mListener.onProgressChanged(view, newProgress);
            }
        }
    }

    /**
     * Passes page start and finish events on to the listener. The favicon from onPageStarted is
     * dropped.
     */
    private class AdobeWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            if (mListener != null) {
                mListener.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (mListener != null) {
                mListener.onPageFinished(view, url);
            }
        }
    }
}
