/*
 * Hosts a web view inside the sliding-menu activity, swapping the content frame between the web
 * fragment, the offline screen and, while a book's page URL is being fetched, an empty placeholder
 * fragment. When the intent carries a book bundle, a loader requests that book's page URL and
 * stores it as the home URL, falling back to the site root, before the fragment choice runs again;
 * without a bundle the site root is loaded directly. A connectivity receiver, registered from
 * onStart to onStop, re-runs the same choice on each network change. The fragment reports page
 * start, finish and progress back here to drive the window progress bar and to save a login access
 * token into a cookie.
 */
package com.cyvevo.bookstall.simpleandroid.readrate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.readrate.RRLoader;
import com.cyvevo.readrate.RRResponse;
import com.cyvevo.readrate.RRUtil;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadRateActivity extends BaseSlidingActivity implements LoaderManager.LoaderCallbacks<RRResponse>, ReadRateFragment.OnReadRateFragmentCallback {

	private ReadRateFragment mReadRateFragment;
	private NoInternetFragment mNoInternetFragment;
	private String mDataReadRateHomePage;
	private Bundle mData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A non-null bundle means book mode: a different menu item, a back arrow, a locked sliding
		// menu and a per-book home URL taken from the loader.
		mData = getIntent().getBundleExtra("rr.extra.bundle1");
		setSlidingMenuItem(mData != null ? SlidingMenuItem.READRATE_URL : SlidingMenuItem.READRATE);
		// Requested before super.onCreate and setContentView, since a window feature cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		// On recreation the fragment manager restores the previous fragment, so the choice is made
		// here only on first creation.
		if (savedInstanceState == null) {
			checkAndReplaceFragments();
		}
        setActionbarTitle(R.string.slide_item_readrate);
        getActionbarTitle().setTextColor(Color.WHITE);
        setActionbarBackground(this, R.drawable.sa_actionbar_bg_dark_gray);
        if (mData != null) {
        	setActionbarToogleIcon(R.drawable.abs__ic_ab_back_holo_light);
        	// touch mode "none": the menu can't be swiped open
        	getSlidingMenu().setTouchModeAbove(2);
        	getSlidingMenu().setEnabled(false);
        }
        // The sync manager must exist before getInstance is called in onResume and onPause.
        CookieSyncManager.createInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Registered on start and removed on stop, so network changes only swap fragments while
		// the activity is visible, and the pair stays balanced.
		registerNetworkReceiver();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		unregisterNetworkReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// In book mode the saved per-book web state is dropped, so the next book opens at its own
		// home page instead of restoring this one.
		if (mData != null)
			ReadRateModel.getInstance().setStateBook(null);
	}
	
	@Override
	public void onBackPressed() {
		// Back first walks the web view's history; only when there is none, or the frame holds
		// another fragment, does normal back handling run.
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		boolean isLoadedPage = false;
		if (frag != null && frag instanceof ReadRateFragment) {
			isLoadedPage = ((ReadRateFragment)frag).goBack();
		}
		if (!isLoadedPage)
			super.onBackPressed();
	}
	
	@Override
	public void onActionbarHomeClicked(View view) {
		// In book mode the home button behaves as back instead of being passed to the base class.
		if (mData == null)
			super.onActionbarHomeClicked(view);
		else
			super.onBackPressed();
	}

	@Override
	public void onPageStarted(WebView view, String url) {
		setSupportProgressBarVisibility(true);
		setSupportSecondaryProgress(0);
		// A logout URL wipes all cookies; otherwise, while no token is stored, a URL with
		// api_login_status=ok (any case) has its access_token saved, e.g.
		// ...?api_login_status=OK&access_token=abc stores abc.
		if (RRUtil.isLogoutUri(url))
			RRUtil.removeAllCookies();
		else if (TextUtils.isEmpty(RRUtil.getAccessTokenFromCookie())) {
			Uri uri = Uri.parse(url);
			String api_login_status = uri.getQueryParameter("api_login_status");
			if ("ok".equalsIgnoreCase(api_login_status)) {
				String access_token = uri.getQueryParameter("access_token");
				RRUtil.setAccessTokenToCookie(access_token);
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		setSupportProgressBarVisibility(false);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// The window progress bar runs from 0 to 10000 while the web view reports 0 to 100, so 57
		// becomes 5700.
		setSupportProgress(newProgress * 100);
	}

	@Override
	public String getHomeUrl() {
		// In book mode the web fragment is only created once onLoadFinished has set this field.
		return mData == null ? "http://readrate.com" : mDataReadRateHomePage;
	}
	
	private void replaceFragment(Fragment newFragment) {
		// An exception from the commit, such as one raised after state has been saved, is printed
		// and the frame keeps its current fragment.
		if (newFragment != null && getSupportFragmentManager() != null) {
			try {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, newFragment);
				transaction.commit();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void replaceReadRateFragment() {
		// Each fragment is created once and reused, so network changes put the same instance back
		// into the frame.
		if (mReadRateFragment == null) {
			mReadRateFragment = ReadRateFragment.newReadRateFragment(mData != null);
		}
		replaceFragment(mReadRateFragment);
	}
	
	private void replaceNoInternetFragment() {
		if (mNoInternetFragment == null) {
			mNoInternetFragment = new NoInternetFragment();
		}
		replaceFragment(mNoInternetFragment);
	}

	private void checkAndReplaceFragments() {
		// Offline shows the no-internet screen; online without a book shows the web view; online
		// with a book shows it once the URL is known, otherwise starts loader 0 behind an empty
		// placeholder.
		if (NoInternetFragment.isActiveNetwork(getApplicationContext())) {
			if (mData != null) { 
				if (mDataReadRateHomePage == null) {
					// initLoader reuses an existing loader with id 0, so repeated broadcasts
					// before the result arrives do not start new requests.
					getSupportLoaderManager().initLoader(0, mData, this);
					replaceFragment(new SherlockFragment());
				}
				else
					replaceReadRateFragment();
			}
			else
				replaceReadRateFragment();
		}
		else {
			replaceNoInternetFragment();
		}
	}

	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			checkAndReplaceFragments();
		}

	};

	private void registerNetworkReceiver() {
		IntentFilter inIntentFilter = new IntentFilter();
		inIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkReceiver, inIntentFilter);
	}

	private void unregisterNetworkReceiver() {
		unregisterReceiver(mNetworkReceiver);
	}

	/**
	 * Created during construction on the main thread, so posted work runs there.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public Loader<RRResponse> onCreateLoader(int id, Bundle args) {
		RRBookIdRequest request = new RRBookIdRequest(args);
		return new RRLoader(this, request);
	}

	@Override
	public void onLoadFinished(Loader<RRResponse> loader, RRResponse data) {
		if (loader.getId() == 0) {
			// On HTTP 200 the JSON field url becomes the home page; any other status, bad JSON or
			// a missing field leaves it null, and the site root is used instead.
			if (data.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					mDataReadRateHomePage = new JSONObject(data.getResponseBody()).getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (null == mDataReadRateHomePage) {
				mDataReadRateHomePage = "http://readrate.com"; 
			}
			// The fragment swap is posted, not run here, because the support library forbids
			// committing fragment transactions inside onLoadFinished.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					checkAndReplaceFragments();
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<RRResponse> loader) {
	}
}
