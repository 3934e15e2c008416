/*
 * Drives a share-a-quote flow in one activity whose content area is a back stack of fragments: a
 * no-internet screen, a progress screen, a login web page, social-network login pages and the
 * quote editor. handleFragments acts only when the back stack is empty. It decides which loader to
 * start or which screen to show from the access token cookie and the fields mRRLoginUri, mBookId
 * and mHasSocNet. Each loader result updates those fields and then pops the progress screen, which
 * runs handleFragments again. Quote text, comment, book metadata and cover arrive as extras on the
 * launching intent, which also stores the edited comment and a generated cover. A 403 from any
 * request clears the token and restarts the flow from login, and a successful send notifies the
 * caller through a PendingIntent.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.dataholder.GeneratorThumbnail;
import com.cyvevo.books.dataholder.GeneratorThumbnailService;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.simpleandroid.readrateshare.socnet.RRSocNet;
import com.cyvevo.bookstall.simpleandroid.readrateshare.socnet.RRSocNetAdapter;
import com.cyvevo.bookstall.simpleandroid.readrateshare.socnet.RRSocNetParser;
import com.cyvevo.readrate.RRAuthRequest;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.readrate.RRLoader;
import com.cyvevo.readrate.RRQuoteRequest;
import com.cyvevo.readrate.RRResponse;
import com.cyvevo.readrate.RRSocialNetworksRequest;
import com.cyvevo.readrate.RRUtil;

import java.util.ArrayList;

public class RRShareQuoteActivity extends SherlockFragmentActivity implements
        LoaderManager.LoaderCallbacks<RRResponse>, RRWebFragment.OnRRWebFragmentCallback,
        RRQuoteFragment.OnRRQuoteFragmentCallback, AdapterView.OnItemClickListener,
        BaseDialogFragment.OnBaseDialogCallback {

    private static final String TAG = RRShareQuoteActivity.class.getSimpleName();

    /**
     * Extra keys read from the launching intent; the bookmark values are copied unchanged into the
     * result intent sent on success.
     */
    private static final String BOOKMARK_PI = "bookmark.pi"; //$NON-NLS-1$
    private static final String BOOKMARK_ANCHOR = "bookmark.anchor"; //$NON-NLS-1$
    private static final String BOOKMARK_SEL_START = "bookmark.sel_start"; //$NON-NLS-1$
    private static final String BOOKMARK_SEL_END = "bookmark.sel_end"; //$NON-NLS-1$

    /**
     * Tags double as back stack entry names, so isLastFragment and popBackStackImmediate by name
     * can find each screen.
     */
    private static final String NO_INTERNET_TAG = "frag.no_internet"; //$NON-NLS-1$
    private static final String PROGRESS_TAG = "frag.progress"; //$NON-NLS-1$
    private static final String RR_LOGIN_TAG = "frag.rr_login"; //$NON-NLS-1$
    private static final String QUOTE_TAG = "frag.quote"; //$NON-NLS-1$

    /**
     * Each loader id selects a request in onCreateLoader and a branch in onLoadFinished and
     * onLoaderReset.
     */
    private static final int LOADER_RR_LOGIN = 100;
    private static final int LOADER_BOOK_ID = 101;
    private static final int LOADER_SOC_NET = 102;
    private static final int LOADER_SEND_QUOTE = 103;
    private static final int LOADER_GENERATE_COVER = 104;

    private static final int PROGRESS_DIALOG = 987789;

    private GeneratorThumbnail mThumbnailGenerator;
    private String mRRLoginUri;
    private String mBookId;
    private boolean mHasSocNet;

    /**
     * Set when a request starts and cleared on its result or reset, so repeated handleFragments
     * passes do not start the same request twice.
     */
    private boolean mIsRRLoginProcessing;
    private boolean mIsBookIdRequestProcessing;
    private boolean mIsSocNetRequestProcessing;
    /**
     * Set by postRelogin so that results arriving between a 403 and the posted relogin are
     * ignored; relogin clears it again.
     */
    private boolean mDisableHandleLoaders;

    private RRSocNetAdapter mSocNetAdapter;

    private ProgressDialog mSendQuoteProgressDialog;

    /**
     * Created during construction on the main thread, so posted runnables run there after the
     * current callback returns.
     */
    private Handler mHandler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, hence before super.onCreate;
        // this enables the title progress bar driven by the web page callbacks.
        requestWindowFeature((long) android.view.Window.FEATURE_PROGRESS);
        mSocNetAdapter = new RRSocNetAdapter(getApplicationContext());
        // Restores the flow fields under the same keys written in onSaveInstanceState, together
        // with the social network adapter state.
        if (savedInstanceState != null) {
            mRRLoginUri = savedInstanceState.getString("mRRLoginUri");
            mBookId = savedInstanceState.getString("mBookId");
            mHasSocNet = savedInstanceState.getBoolean("mHasSocNet");
            mIsRRLoginProcessing = savedInstanceState.getBoolean("mIsRRLoginProcessing");
            mIsBookIdRequestProcessing = savedInstanceState.getBoolean("mIsBookIdRequestProcessing");
            mIsSocNetRequestProcessing = savedInstanceState.getBoolean("mIsSocNetRequestProcessing");
            mDisableHandleLoaders = savedInstanceState.getBoolean("mDisableHandleLoaders");
            mSocNetAdapter.restore(savedInstanceState);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.rr_share_app_title);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        super.onCreate(savedInstanceState);
        bindThumbnailGenerator();

        CookieSyncManager.createInstance(this);

        // On recreation the framework restores the back stack, so the flow is only started on a
        // fresh launch; later connectivity broadcasts still re-evaluate it.
        if (savedInstanceState == null) {
            if (hasNetwork()) {
                hideNoInternetFragment();
            } else {
                showNoInternetFragment();
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        unbindThumbnailGenerator();
    }

    protected void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so network changes are
        // handled only while the activity is visible.
        registerNetworkReceiver();
    }

    protected void onStop() {
        super.onStop();
        unregisterNetworkReceiver();
    }

    protected void onResume() {
        super.onResume();
        // Cookie syncing runs only while resumed; the access token lives in a cookie, so the web
        // views and requests depend on it.
        CookieSyncManager.getInstance().startSync();
    }

    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(android.R.id.content);
        // The top fragment can consume Back by implementing OnBackPressable and returning true;
        // otherwise the default behaviour runs.
        if (frag == null || !(frag instanceof OnBackPressable)
                || !((OnBackPressable) frag).onBackPressed(fm)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("mRRLoginUri", mRRLoginUri);
        outState.putString("mBookId", mBookId);
        outState.putBoolean("mHasSocNet", mHasSocNet);
        outState.putBoolean("mIsRRLoginProcessing", mIsRRLoginProcessing);
        outState.putBoolean("mIsBookIdRequestProcessing", mIsBookIdRequestProcessing);
        outState.putBoolean("mIsSocNetRequestProcessing", mIsSocNetRequestProcessing);
        outState.putBoolean("mDisableHandleLoaders", mDisableHandleLoaders);
        mSocNetAdapter.save(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean retval = true;
        // Both the platform home id and ActionBarSherlock's home id are treated as Up, which
        // behaves like Back.
        if (android.R.id.home == id || R.id.abs__home == id) {
            onBackPressed();
        } else {
            retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        unregisterReceiver(mNetworkReceiver);
    }

    /**
     * Every screen replaces the whole content area and pushes a named entry, so one screen is
     * visible at a time and Back pops to the previous one.
     */
    private void replaceFragment(Fragment fragment, String name) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(name)
                .commit();
    }

    private boolean hasNetwork() {
        return RRNoInternetFragment.hasNetwork(this);
    }

    /**
     * True only when the topmost back stack entry carries the given name; a null tag or an empty
     * stack gives false.
     */
    private boolean isLastFragment(FragmentManager fm, String tag) {
        boolean retval = false;
        if (tag != null) {
            final int count = fm.getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
                retval = tag.equals(entry.getName());
            }
        }
        return retval;
    }

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (hasNetwork()) {
                hideNoInternetFragment();
            } else {
                showNoInternetFragment();
            }
        }
    };

    private void showNoInternetFragment() {
        // Repeated offline broadcasts would otherwise stack several no-internet screens.
        if (!isLastFragment(getSupportFragmentManager(), NO_INTERNET_TAG)) {
            replaceFragment(new RRNoInternetFragment(), NO_INTERNET_TAG);
        }
    }

    /**
     * Entry point of the flow, called after a network check, after the progress or login screen is
     * popped and after relogin.
     */
    private void handleFragments(FragmentManager fm) {
        // Does nothing while any screen is on the stack, so the progress, login and quote screens
        // hold the flow until they are popped.
        if (fm.getBackStackEntryCount() == 0) {
            if (!hasRRLogined()) {
                // While a login request is running, the existing progress screen is left as is.
                if (!isRRLoginProcessing()) {
                    if (!hasRRLoginUri()) {
                        loadRRLoginRequest();
                        showProgressFragment();
                    } else {
                        showRRLoginWebFragment();
                    }
                }
            } else { // Do not check is RRLoginProcessing
                // Logged in: the quote screen needs both a book id and a finished social network
                // request; otherwise any missing request is started and progress is shown until
                // both results arrive.
                if (hasBookId() && hasSocialNetworks()) {
                    showRRQouteFragment();
                } else {
                    if (!hasBookId() && !isBookIdRequestProcessing()) {
                        loadBookIdRequest();
                    }
                    if (!hasSocialNetworks() && !isSocialNetworksProcessing()) {
                        loadSocialNetworksRequest();
                    }
                    showProgressFragment();
                }
            }
        }
    }

    private void hideNoInternetFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        // Pops the no-internet screen only when it is on top, then resumes the flow if that left
        // the stack empty.
        if (isLastFragment(fm, NO_INTERNET_TAG)) {
            fm.popBackStackImmediate();
        }
        handleFragments(fm);
    }

    private boolean hasRRLogined() {
        // Login state comes only from the access token cookie, which relogin clears and
        // hideRRLoginWebFragment sets.
        return !TextUtils.isEmpty(RRUtil.getAccessTokenFromCookie());
    }

    private boolean isRRLoginProcessing() {
        return mIsRRLoginProcessing;
    }

    private void loadRRLoginRequest() {
        getSupportLoaderManager().initLoader(LOADER_RR_LOGIN, null, this);
        mIsRRLoginProcessing = true;
    }

    private void showProgressFragment() {
        replaceFragment(new RRProgressFragment(), PROGRESS_TAG);
    }

    private void hideProgressFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        // Pops the progress entry and everything above it by name, then handleFragments picks the
        // next step.
        fm.popBackStackImmediate(PROGRESS_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        handleFragments(fm);
    }

    private void postHideProgressFragment() {
        // Loader callbacks post their fragment changes to the handler instead of committing
        // transactions inside the callback itself.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgressFragment();
            }
        });
    }

    private boolean hasRRLoginUri() {
        return !TextUtils.isEmpty(mRRLoginUri);
    }

    private void showRRLoginWebFragment() {
        RRLoginWebFragment fragment = RRLoginWebFragment.newInstance(mRRLoginUri, RR_LOGIN_TAG);
        replaceFragment(fragment, RR_LOGIN_TAG);
    }

    private void hideRRLoginWebFragment(String accessToken) {
        final FragmentManager fm = getSupportFragmentManager();
        if (TextUtils.isEmpty(accessToken)) {
            // An ok status without a token pops the stack through the entry with id 0 and then
            // runs Back, so the share flow is abandoned.
            fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            onBackPressed();
        } else {
            // The token is stored before handleFragments runs, so that pass sees a logged-in user
            // and requests the book id and social networks.
            RRUtil.setAccessTokenToCookie(accessToken);
            fm.popBackStackImmediate(RR_LOGIN_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            handleFragments(fm);
        }
    }

    private boolean hasBookId() {
        return !TextUtils.isEmpty(mBookId);
    }

    private boolean isBookIdRequestProcessing() {
        return mIsBookIdRequestProcessing;
    }

    private void loadBookIdRequest() {
        getSupportLoaderManager().initLoader(LOADER_BOOK_ID, null, this);
        mIsBookIdRequestProcessing = true;
    }

    private boolean hasSocialNetworks() {
        return mHasSocNet;
    }

    private boolean isSocialNetworksProcessing() {
        return mIsSocNetRequestProcessing;
    }

    private void loadSocialNetworksRequest() {
        // restartLoader drops any earlier loader with this id and its result, forcing a fresh
        // list; initLoader, used for the other requests, reuses an existing loader.
        getSupportLoaderManager().restartLoader(LOADER_SOC_NET, null, this);
        mIsSocNetRequestProcessing = true;
    }

    private void showRRQouteFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        // When the quote screen is already on top nothing changes; otherwise the stack is cleared
        // so the quote screen becomes the only entry.
        if (!isLastFragment(fm, QUOTE_TAG)) {
            fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceFragment(new RRQuoteFragment(), QUOTE_TAG);
        }
    }

    private void hideRRQuoteFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        onBackPressed();
    }

    private void showLoginSocNetWebFragment(String url, String tag) {
        RRWebFragment fragment = RRWebFragment.newInstance(url, tag);
        replaceFragment(fragment, tag);
    }

    private void hideLoginSocNetWebFragment(String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        // Social network web pages are tagged with the network id, so the tag finds the matching
        // adapter item.
        RRSocNet item = mSocNetAdapter.getSocNet(tag);
        if (item != null) {
            item.active = true;
        }
        // The network is marked active even if its page is no longer on top; the pop and the
        // selection toggle happen only when it is on top.
        if (isLastFragment(fm, tag)) {
            fm.popBackStackImmediate();
            mSocNetAdapter.toogle(tag);
        }
    }

    private void postHideRRQuoteFragment() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                hideRRQuoteFragment();
            }
        });
    }

    private void relogin() {
        // Clears the token, destroys every loader so no old result is delivered, and empties the
        // stack before the flow restarts from the network check.
        RRUtil.setAccessTokenToCookie(null);
        final LoaderManager lm = getSupportLoaderManager();
        lm.destroyLoader(LOADER_BOOK_ID);
        lm.destroyLoader(LOADER_GENERATE_COVER);
        lm.destroyLoader(LOADER_RR_LOGIN);
        lm.destroyLoader(LOADER_SEND_QUOTE);
        lm.destroyLoader(LOADER_SOC_NET);
        getSupportFragmentManager().popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Cleared only after the loaders are destroyed, so results from the old session cannot
        // update the fields.
        mDisableHandleLoaders = false;
        if (hasNetwork()) {
            hideNoInternetFragment();
        } else {
            showNoInternetFragment();
        }
    }

    private void postRelogin() {
        // Set before posting, so any result delivered before relogin runs is skipped by
        // onLoadFinished.
        mDisableHandleLoaders = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                relogin();
            }
        });
    }

    private void postSetSocNetAdapter(final ArrayList<RRSocNet> data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Adapter data is replaced on the main thread; a null list comes from a failed
                // social network request.
                mSocNetAdapter.setData(data);
            }
        });
    }

    private void postShowSendQuoteProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Not cancelable, so the user waits for the send result, which dismisses it in
                // onLoadFinished or onLoaderReset.
                mSendQuoteProgressDialog = ProgressDialog.newInstance(PROGRESS_DIALOG, R.string.rr_send_progress_msg);
                mSendQuoteProgressDialog.setCancelable(false);
                mSendQuoteProgressDialog
                        .show(getSupportFragmentManager(), "mSendQuoteProgressDialog");
            }
        });
    }

    private void postHideSendQuoteProgressDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSendQuoteProgressDialog.dismiss();
            }
        });
    }

    @Override
    public Loader<RRResponse> onCreateLoader(int loaderId, Bundle data) {
        Loader<RRResponse> loader = null;
        if (LOADER_RR_LOGIN == loaderId) {
            RRAuthRequest request = new RRAuthRequest();
            loader = new RRLoader(this, request);
        } else if (LOADER_BOOK_ID == loaderId) {
            // Book lookup uses the metadata extras of the launching intent; any of them may be
            // null.
            final Intent intent = getIntent();
            final String title = intent.getStringExtra("title");
            final String author = intent.getStringExtra("author");
            final String filename = intent.getStringExtra("filename");
            final String isbn = intent.getStringExtra("isbn");
            final String metaId = intent.getStringExtra("meta_id");
            RRBookIdRequest request = new RRBookIdRequest(title, author, filename, isbn, metaId);
            loader = new RRLoader(this, request);
        } else if (LOADER_SOC_NET == loaderId) {
            final RRSocialNetworksRequest request = new RRSocialNetworksRequest(
                    getWindowManager().getDefaultDisplay(),
                    RRSocialNetworksRequest.RRIconTheme.COLOR);
            request.setAccessToken(RRUtil.getAccessTokenFromCookie());
            loader = new RRLoader(this, request);
        } else if (LOADER_SEND_QUOTE == loaderId) {
            // The dialog is shown from loader creation, so it appears each time onShareClick
            // restarts the send loader.
            postShowSendQuoteProgressDialog();
            final RRQuoteRequest request = new RRQuoteRequest(mBookId);
            request.setAccessToken(RRUtil.getAccessTokenFromCookie());
            // Paragraph markers in the quote are turned into newlines before sending.
            String quote = RRUtil.replaceChars(getQuote(), RRUtil.REPLACE_PARAGRAPH, "\n");
            request.setOuote(quote);
            request.setComment(getComment());
            // Checked network ids are joined with "|", for example checked ids a and b give "a|b";
            // with nothing checked the string is empty.
            StringBuilder sb = new StringBuilder();
            for (String id : mSocNetAdapter.getCheckedSet()) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(id);
            }
            request.setSocialNetworks(sb.toString());
            loader = new RRLoader(this, request);
        } else if (LOADER_GENERATE_COVER == loaderId) {
            // The cover loader calls back into mOnThumbnailLoaderCallback instead of sending a
            // request.
            loader = new RRThumbnailLoader(this, mOnThumbnailLoaderCallback);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<RRResponse> loader, RRResponse response) {
        final int loaderId = loader.getId();
        Log.d(TAG, new StringBuilder().append("onLoadFinished - loaderId: ") //$NON-NLS-1$
                .append(loaderId).append(" responseCode: ") //$NON-NLS-1$
                .append(response != null ? response.getResponseCode() : null)
                .toString());
        // A 403 is checked before mDisableHandleLoaders, so an expired token restarts login from
        // any loader result.
        if (response != null && response.getResponseCode() == 403) {
            postRelogin();
        } else if (!mDisableHandleLoaders) {
            if (LOADER_RR_LOGIN == loaderId) {
                // A non-200 result leaves mRRLoginUri unchanged; if it is still empty, the next
                // handleFragments pass calls loadRRLoginRequest again.
                if (response.getResponseCode() == 200) {
                    mRRLoginUri = response.getParam("url");
                }
                mIsRRLoginProcessing = false;
                postHideProgressFragment();
            } else if (LOADER_BOOK_ID == loaderId || LOADER_SOC_NET == loaderId) {
                if (LOADER_BOOK_ID == loaderId) {
                    if (response.getResponseCode() == 200) {
                        mBookId = response.getParam("id");
                    }
                    // A single space marks a finished lookup that found no id: hasBookId becomes
                    // true so the flow moves on, while onShareClick trims it and refuses to send.
                    if (TextUtils.isEmpty(mBookId)) {
                        mBookId = " ";
                    }
                    mIsBookIdRequestProcessing = false;
                } else if (LOADER_SOC_NET == loaderId) {
                    if (response.getResponseCode() == 200) {
                        ArrayList<RRSocNet> socNetList = RRSocNetParser.parse(response.getResponseBody());
                        postSetSocNetAdapter(socNetList);
                    } else {
                        postSetSocNetAdapter(null);
                    }
                    // Marked as done even on failure, so the flow cannot stall; the adapter then
                    // receives null.
                    mHasSocNet = true;
                    mIsSocNetRequestProcessing = false;
                }
                // Progress is popped only after both requests finish, e.g. a book id arriving
                // while networks are still loading keeps the progress screen up.
                if (!isBookIdRequestProcessing() && !isSocialNetworksProcessing()) {
                    postHideProgressFragment();
                }
            } else if (LOADER_SEND_QUOTE == loaderId) {
                // The send dialog is dismissed for any status; only a 200 closes the quote screen
                // and notifies the caller.
                postHideSendQuoteProgressDialog();
                if (response.getResponseCode() == 200) {
                    Toast.makeText(this, R.string.rr_send_quote_success, Toast.LENGTH_LONG).show();
                    sendSuccessResult();
                    postHideRRQuoteFragment();
                } else {
                    Toast.makeText(this, R.string.rr_send_quote_fail, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<RRResponse> loader) {
        // Reset clears the matching processing flag, so a later handleFragments pass can request
        // again.
        switch (loader.getId()) {
            case LOADER_RR_LOGIN:
                mIsRRLoginProcessing = false;
                break;
            case LOADER_BOOK_ID:
                mIsBookIdRequestProcessing = false;
                break;
            case LOADER_SOC_NET:
                mIsSocNetRequestProcessing = false;
                break;
            case LOADER_SEND_QUOTE:
                // A reset send loader also dismisses its progress dialog.
                postHideSendQuoteProgressDialog();
            default:
                break;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, String tag) {
        setSupportProgressBarVisibility(true);
        setSupportSecondaryProgress(0);
        Uri uri = Uri.parse(url);
        // The end of a web login is detected from the page URL: a query parameter api_login_status
        // equal to ok, in any letter case.
        String api_login_status = uri.getQueryParameter("api_login_status"); //$NON-NLS-1$

        if ("ok".equalsIgnoreCase(api_login_status)) { //$NON-NLS-1$
            // The main login page carries the access token in the same URL; any other tag is a
            // social network page.
            if (RR_LOGIN_TAG.equals(tag)) {
                String access_token = uri.getQueryParameter("access_token"); //$NON-NLS-1$
                hideRRLoginWebFragment(access_token);
            } else {
                hideLoginSocNetWebFragment(tag);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url, String tag) {
        setSupportProgressBarVisibility(false);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress, String tag) {
        // WebView progress runs 0 to 100 and the window progress bar 0 to 10000, so 50 becomes
        // 5000.
        int progress = newProgress * 100;
        setSupportProgress(progress);
    }

    @Override
    public void onShareClick() {
        // Sends only with a token and a non-blank book id; the single-space value fails the trim
        // check and shows the server error toast.
        if (hasRRLogined() && hasBookId() && !TextUtils.isEmpty(mBookId.trim())) {
            getSupportLoaderManager().restartLoader(LOADER_SEND_QUOTE, null, this);
        } else {
            Toast.makeText(this, R.string.rr_server_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public byte[] getBitmap() {
        // May be an empty array when cover generation produced nothing.
        return getIntent().getByteArrayExtra("extra.cover");
    }

    @Override
    public String getComment() {
        return getIntent().getStringExtra("comment");
    }

    @Override
    public void putComment(String comment) {
        // The edited comment is kept in the launching intent, so the send request and the result
        // intent read the latest value.
        getIntent().putExtra("comment", comment);
    }

    @Override
    public String getQuote() {
        return getIntent().getStringExtra("text");
    }

    @Override
    public BaseAdapter getSocNetAdapter() {
        return mSocNetAdapter;
    }

    @Override
    public AdapterView.OnItemClickListener getSocNetOnItemClickListener() {
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Active networks toggle selection directly; inactive ones with a login URL open their
        // login page tagged with the network id; the rest cannot be selected.
        RRSocNet item = (RRSocNet) mSocNetAdapter.getItem(position);
        if (item.active) {
            mSocNetAdapter.toogle(item.id);
        } else if (!TextUtils.isEmpty(item.url)) {
            showLoginSocNetWebFragment(item.url, item.id);
        } else {
            Toast.makeText(this, R.string.rr_cannot_selected, Toast.LENGTH_SHORT).show();
        }
    }

    private ServiceConnection mThumbnailGeneratorConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mThumbnailGenerator = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThumbnailGenerator = GeneratorThumbnail.Stub.asInterface(service);
            // A cover is generated only when the caller supplied none; the stored empty array in
            // the failure case keeps this from running again.
            if (getIntent().getByteArrayExtra("extra.cover") == null) {  // Need to generate thumbnail
                getSupportLoaderManager().initLoader(LOADER_GENERATE_COVER, null, RRShareQuoteActivity.this);
            }
        }
    };

    private void bindThumbnailGenerator() {
        Intent service = new Intent(this, GeneratorThumbnailService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection is released in onDestroy.
        service.setAction("com.fentaria.reader.books.dataholder.action.BIND_THUMBNAIL_GENERATOR");
        bindService(service, mThumbnailGeneratorConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindThumbnailGenerator() {
        unbindService(mThumbnailGeneratorConnection);
        mThumbnailGenerator = null;
    }

    private RRThumbnailLoader.OnThumbnailLoaderCallback mOnThumbnailLoaderCallback =
        new RRThumbnailLoader.OnThumbnailLoaderCallback() {
            @Override
            public void onThumbnailLoadInBackground() {
                // Called by the thumbnail loader to produce a cover from the book file; it writes
                // the result into the intent, where getBitmap reads it.
                String filepath = getIntent().getStringExtra("extra.filepath");
                if (filepath != null && getIntent().getByteArrayExtra("extra.cover") == null) {
                    try {
                        // The cover is requested at 300 by 400; a null result is stored as an
                        // empty array so the extra counts as present.
                        byte[] bytes = mThumbnailGenerator.generate(filepath, 300, 400, false);
                        if (bytes == null) {
                            bytes = new byte[0];
                        }
                        getIntent().putExtra("extra.cover", bytes);
                    } catch (RemoteException e) {
                        // Any failure is only printed and leaves the cover extra unset.
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

    private void sendSuccessResult() {
        // The caller's PendingIntent receives RESULT_OK and the result intent; a canceled intent
        // is only printed.
        PendingIntent pi = getIntent().getParcelableExtra(BOOKMARK_PI);
        if (pi != null) {
            try {
                pi.send(getApplicationContext(), RESULT_OK, createResultIntent());
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    private Intent createResultIntent() {
        // Echoes the bookmark anchor and selection bounds from the launching intent along with the
        // final comment and quote text.
        Intent data = new Intent();
        data.putExtra(BOOKMARK_ANCHOR, getIntent().getStringExtra(BOOKMARK_ANCHOR));
        data.putExtra(BOOKMARK_SEL_START, getIntent().getStringExtra(BOOKMARK_SEL_START));
        data.putExtra(BOOKMARK_SEL_END, getIntent().getStringExtra(BOOKMARK_SEL_END));
        data.putExtra("comment", getComment());
        data.putExtra("text", getQuote());
        return data;
    }

    @Override
    public void onDialogResult(int dlgId, int action, Bundle resultData) {
    }
}
