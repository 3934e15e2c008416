/*
 * Loads an authentication URI, passed as a Parcelable extra, in a WebView, and reports the outcome
 * through setResult. The two startForResult methods differ only in whether the activity or the
 * fragment receives onActivityResult. MyWebViewClient checks each navigation, and a match on the
 * custom scheme ends the activity with success.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvevo.bookland.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

/**
 * Activity for showing 3DS web page.
 * Finishes with RESULT_OK once the page navigates to a "bookland" scheme URL,
 * with RESULT_CANCELED when the user goes back.
 */
public class Handler3DSActivity extends BaseSlidingActivity
{
    private static final String URI_KEY = "Handler3DSActivity.uri";

    private Uri uri;
    private WebView webView;

    public static void startForResult(Activity context, int requestCode, Uri authUri)
    {
        Intent intent = new Intent(context, Handler3DSActivity.class);
        intent.putExtra(URI_KEY, authUri);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Fragment fragment, int requestCode, Uri authUri)
    {
        Intent intent = new Intent(fragment.getActivity(), Handler3DSActivity.class);
        intent.putExtra(URI_KEY, authUri);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Falls back to the secondary store menu item only when no item has been set, and does so
        // before super.onCreate runs.
        if (slidingMenuItem == null)
            setSlidingMenuItem(SlidingMenuItem.BOOK_STORE_SECONDARY);

        super.onCreate(savedInstanceState);

        getActionbarTitle().setTextColor(getResources().getColor(R.color.text_white_regular));
        getActionbarTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_actionbar_title));

        setActionbarIcon(R.drawable.logo_fentaria);

        getSupportActionBar().setIcon(R.drawable.logo_fentaria);
        setActionbarTitle(R.string.bookland_label);

        setContentView(R.layout.activity_handler_3ds);

        // uri must be present. It is turned back into a string for loadUrl.
        uri = getIntent().getExtras().getParcelable(URI_KEY);

        webView = (WebView) findViewById(R.id.web_form);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API level 11, hence the version check. On those
        // versions pinch zoom works without the on-screen buttons.
        if (Build.VERSION.SDK_INT >= 11)
            webSettings.setDisplayZoomControls(false);

        webView.loadUrl(uri.toString());
    }

    @Override
    public void onBackPressed()
    {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Web view client used to get response from 3DS service.
     */
    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading that URL. Any other scheme returns
            // false and loads normally: an https redirect, for example, keeps going.
            boolean overrideUrlLoading = false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme.equals("bookland"))
            {
                setResult(Activity.RESULT_OK);
                overrideUrlLoading = true;
                // The custom-scheme page is never loaded. finish delivers RESULT_OK to whichever
                // activity or fragment started this one.
                finish();
            }

            return overrideUrlLoading;
        }

    }
}
