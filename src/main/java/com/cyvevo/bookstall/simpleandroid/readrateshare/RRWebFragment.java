/*
 * Shows one web page in a WebView and reports its start, finish and progress to the host activity,
 * tagged with the string given at creation so the host can tell such fragments apart. The WebView
 * state is written into the activity's Intent under the page URL when the view is torn down and
 * read back when it is rebuilt, so a recreated view resumes instead of reloading. A loading flag
 * set by the page client drives the refresh menu item, and back presses walk the WebView history
 * first.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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

public class RRWebFragment extends SherlockFragment implements OnBackPressable{

    public interface OnRRWebFragmentCallback {
        void onPageFinished(WebView view, String url, String tag);
        void onPageStarted(WebView view, String url, String tag);
        void onProgressChanged(WebView view, int newProgress, String tag);
    }
    
    /**
     * Argument keys read back in onCreateView; newInstance fills them.
     */
    static final String ARG_TAG = "arg.tag";

    protected static final String ARG_URL = "arg.url";
    private String mUrl;
    private String mTag;
    private OnRRWebFragmentCallback mCallback;
    protected WebView mWebView;
    /**
     * True between onPageStarted and onPageFinished; read by onPrepareOptionsMenu and
     * onOptionsItemSelected.
     */
    private boolean mIsPageLoading;
    
    public static RRWebFragment newInstance(String url, String tag){
        RRWebFragment frag = new RRWebFragment();
        
        Bundle args = new Bundle();
        
        args.putString(ARG_URL, url);
        args.putString(ARG_TAG, tag);
        
        frag.setArguments(args);
        
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The host activity must implement OnRRWebFragmentCallback, or this cast throws
        // ClassCastException.
        mCallback = (OnRRWebFragmentCallback)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }
    
    @SuppressLint("SetJavaScriptEnabled") @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUrl = getArguments().getString(ARG_URL);
        mTag = getArguments().getString(ARG_TAG);
        
        mWebView = (WebView) inflater.inflate(R.layout.sa_rr_web, null);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        mWebView.setWebChromeClient(new RRWebChromeClient());
        mWebView.setWebViewClient(new RRWebViewClient());
        
        // A Bundle left by onDestroyView for the same URL means the view is being rebuilt, so its
        // history comes back through restoreState instead of a fresh load.
        Bundle state = getActivity().getIntent().getBundleExtra(mUrl);
        
        if (state != null)
            mWebView.restoreState(state);
        else
            mWebView.loadUrl(mUrl);
        
        mWebView.requestFocus();
        
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // The state rides on the activity's Intent keyed by mUrl, so two fragments opened with the
        // same URL share one slot.
        Bundle state = new Bundle();
        
        mWebView.saveState(state);
        
        getActivity().getIntent().putExtra(mUrl, state);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sa_menu_readrate, menu);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        MenuItem updateItem = menu.findItem(R.id.menu_readrate_update);
        
        // While a page loads the item shows a cross and the stop title; otherwise the refresh icon
        // and title.
        updateItem.setIcon(mIsPageLoading ? R.drawable.sa_ic_cross : R.drawable.sa_ic_update);
        updateItem.setTitle(mIsPageLoading ? R.string.stop_loading : R.string.update);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean result = true;
        
        if (R.id.menu_readrate_update == item.getItemId()) {
            
            // Stopping first makes the same item act as a stop button during a load; only when
            // nothing was loading does it go on to reload.
            mWebView.stopLoading();
            
            if (!mIsPageLoading) {
                String url = mWebView.getUrl();
                
                // An empty or null current URL falls back to the URL from the arguments.
                if (TextUtils.isEmpty(url))
                    url = mUrl;
                
                mWebView.loadUrl(url);
            }
            
        } else if (R.id.menu_readrate_home == item.getItemId()) {
            
            mWebView.stopLoading();
            // Home always returns to the URL the fragment was created with.
            mWebView.loadUrl(mUrl);
        } else
            result = super.onOptionsItemSelected(item);
        
        return result;
    }

    @Override
    public boolean onBackPressed(FragmentManager fm) {
        
        boolean handled = false;
        
        // Returning false leaves the back press to the caller once the WebView has no history
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            
            handled = true;
        }
        
        return handled;
    }
    
    class RRWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            
            // Progress is forwarded with mTag so the host knows which fragment it came from.
            mCallback.onProgressChanged(view, newProgress, mTag);
        }
    }
    
    class RRWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            // The flag is set before the menu is invalidated so onPrepareOptionsMenu sees the new
            // state.
            mIsPageLoading = true;
            
            try{
                mCallback.onPageStarted(view, url, mTag);
                
                // Invalidating rebuilds the menu so onPrepareOptionsMenu swaps the refresh item's
                // icon and title.
                getSherlockActivity().supportInvalidateOptionsMenu();
            } catch (Exception e){
                // getSherlockActivity() may return null here; ignored
            }
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            // Cleared here so the refresh item goes back to reload.
            mIsPageLoading = false;
            
            try{
                mCallback.onPageFinished(view, url, mTag);
                
                getSherlockActivity().supportInvalidateOptionsMenu();
            } catch (Exception e){
                // getSherlockActivity() may return null here; ignored
            }
        }
    }
}
