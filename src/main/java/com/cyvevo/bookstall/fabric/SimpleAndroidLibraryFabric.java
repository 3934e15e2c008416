/*
 * Implements the library screen as three pages (all books, recently read, favorites). They are
 * shown through a ViewPager with a tab strip, inside a pull-to-refresh layout that also serves as
 * the scan-progress panel. The constructor restores the last page index from the activity's
 * private preferences, builds per-page argument bundles, inflates and sets the layout, and then
 * handles any error extras on the launch intent; endInitialization runs the first page selection.
 * While the screen is resumed and a scan runs, a handler polls the scan client every 200 ms to
 * update the panel text, and onPause stops that polling. Each page change resets the UI handler's
 * content context, notifies the fragments and logs tab time to analytics.
 */
package com.cyvevo.bookstall.fabric;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.adobeDrm.AdobeDrmError;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ScannerState;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.behavior.SimpleAndroidBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.configs.SimpleAndroidConfig;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.IPageFragmentOperation;
import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.bookstall.simpleandroid.readrate.ReadRateModel;
import com.cyvevo.bookstall.widget.NoSwipeViewPager;
import com.cyvevo.bookstall.widget.PagerSlidingTabStrip;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.bookstall.widget.refresh.RefreshLayout;
import com.cyvevo.slidingmenu.BaseSlidingActivity;

import java.io.File;
import java.util.Locale;

public class SimpleAndroidLibraryFabric extends LibraryAbstractFabric
        implements ViewPager.OnPageChangeListener, RefreshLayout.OnRefreshListener {

    private static final String TAG = "BookStall";

    /**
     * Message used by the self-repeating scan panel poll.
     */
    private static final int MSG_UPDATE_SCAN_PANEL = 1001;
    /**
     * Preference key that keeps the selected page index across restarts.
     */
    private static final String KEY_CURRENT_PAGE_INDEX = "currentPageIndex";
    private static final SimpleAndroidConfig sConfig = new SimpleAndroidConfig();
    /**
     * Index-aligned with PAGE_TITLES, mDefArgs and the adapter positions; a page index picks its
     * content context here.
     */
    public static final ContentContext[] sContentContexts = {
            ContentContext.SIMPLE_PAGE_ALL,
            ContentContext.SIMPLE_PAGE_RECENT,
            ContentContext.SIMPLE_PAGE_FAVORITES};

    private static final int[] PAGE_TITLES = new int[]{
            R.string.all_books, R.string.recent_read_title, R.string.favorites};

    /**
     * Start of time on the current tab; onPageSelected and onQuit report the elapsed seconds, and
     * only onPageSelected resets it.
     */
    private long mTime = System.currentTimeMillis(); //page impression GA SelectedTab (time, page)

    /**
     * Starts true so the poll does not reschedule itself until onResume clears it.
     */
    private boolean mPaused = true;
    /**
     * Created without a Looper, so it posts to the looper of the thread that builds the fabric.
     * Each poll updates the panel and schedules the next one only while the screen is not paused.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_SCAN_PANEL:
                    updateShowingScanPanel();
                    if (!mPaused)
                        sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                    break;

                default:
                    break;
            }
        }
    };

    private RefreshLayout mRefreshLayout;
    private ViewGroup mBottomCustomMenuPanel;
    private NoSwipeViewPager mViewPager;
    private PagerSlidingTabStrip mPagerTab;
    private TextView mSearchResultText;
    private int mCurrentPageIndex;
    private SimplePageAdapter mPageAdapter;
    private SimpleAndroidBehaviorHandler mBehaviorHandler;
    /**
     * One argument bundle per page, filled by initDefaultBundles and passed to each PageFragment
     * when the adapter creates it.
     */
    private Bundle[] mDefArgs = new Bundle[3];

    private SharedPreferences mPrefs;

    protected SimpleAndroidLibraryFabric(Activity activity, Preferences preferences, UiHandler uiHandler, LibraryState libraryState) {
        super(activity, preferences, uiHandler, libraryState);
        mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        mCurrentPageIndex = mPrefs.getInt(KEY_CURRENT_PAGE_INDEX, 0);
        // The adapter is built before the index check because its page count depends on the
        // library state set by the base constructor.
        mPageAdapter = new SimplePageAdapter(((SherlockFragmentActivity) mActivity).getSupportFragmentManager());
        // Outside the full library state only one page exists, so a saved index of, say, 2 is
        // reset to 0 and saved back. Later lookups into sContentContexts and mDefArgs rely on this
        // clamp.
        if (mCurrentPageIndex >= mPageAdapter.getCount()) {
            mCurrentPageIndex = 0;
            mPrefs.edit().putInt(KEY_CURRENT_PAGE_INDEX, mCurrentPageIndex).commit();
        }
        // getStartedContentContext reads the clamped index, so this must come after the check
        // above.
        mBehaviorHandler = new SimpleAndroidBehaviorHandler(activity, getStartedContentContext());

        // Must run before the adapter creates any fragment, because getItem reads these bundles.
        initDefaultBundles();
        View root = mInflater.inflate(R.layout.sa_main, null);

        mRefreshLayout = (RefreshLayout) root.findViewById(R.id.sa_refresher);
        mRefreshLayout.setOnRefreshListener(this);

        mBottomCustomMenuPanel = (ViewGroup) root.findViewById(R.id.sa_bottom_custom_menu);
        mViewPager = (NoSwipeViewPager) root.findViewById(R.id.pager);
        mViewPager.setAdapter(mPageAdapter);
        mPagerTab = (PagerSlidingTabStrip) root.findViewById(R.id.pager_tab);
        mPagerTab.setViewPager(mViewPager);
        // Page changes reach this fabric through the tab strip's listener.
        mPagerTab.setOnPageChangeListener(this);

        mSearchResultText = (TextView) root.findViewById(R.id.search_result_title);
        // Restores the saved page; the sliding menu touch mode below follows the same first-page
        // rule as onPageSelected.
        mViewPager.setCurrentItem(mCurrentPageIndex);
        ((BaseSlidingActivity) mActivity).getSlidingMenu().setTouchModeAbove(mCurrentPageIndex > 0 ? 0 : 1);
        activity.setContentView(root);

        // The launch intent may carry error extras; onNewIntent removes them once handled so they
        // are not shown again.
        onNewIntent(((BaseSlidingActivity) mActivity).getSupportFragmentManager(), activity.getIntent());
    }

    @Override
    public void onPause() {
        mPaused = true;
        // Drops any pending poll; with mPaused set, no new one is scheduled.
        mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
    }

    @Override
    public void onResume() {
        mPaused = false;
        IScanInfoClient scanClient = mUiHandler.getScanInfoClient();
        // Without a scan client the panel is left as it is.
        if (scanClient != null)
            try {
                ScannerState ss = ScannerState.valueOf(scanClient.getScannerState());
                // A scan counts as running for the panel only when the client reports work and the
                // state is not WORK_FILE_SCAN.
                boolean scannerWork = scanClient.isScannerWork() && ss != ScannerState.WORK_FILE_SCAN;
                if (!scannerWork) {
                    hideScanPanel();
                    mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
                } else {
                    showScanPanel();
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                }
            } catch (RemoteException e) {
                // If the scanner service cannot be queried, the panel is hidden and polling stops,
                // as if no scan were running.
                Log.e("CyvevoBookScannerService", e, "onResume hideScanPanel RemoteException");
                hideScanPanel();
                mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
            }
    }

    @Override
    public BaseEventBehaviorHandler getBehaviorHandler() {
        return mBehaviorHandler;
    }

    @Override
    public Config getConfig() {
        return sConfig;
    }

    @Override
    public void endInitialization() {
        // Reuses the selection path so the restored page gets its content context, fragment
        // callbacks and refresh controller.
        onPageSelected(mCurrentPageIndex);
    }

    @Override
    public ContentContext[] getContentContextSupport() {
        return sContentContexts;
    }

    @Override
    public ContentContext getStartedContentContext() {
        // Valid because the constructor clamps mCurrentPageIndex below the page count.
        return sContentContexts[mCurrentPageIndex];
    }

    @Override
    public void onTypeViewContentChange(TypeViewContent typeViewContent) {
        mPreferences.setTypeViewContent(typeViewContent, mContentContext);
        mUiHandler.onTypeViewContentChange(mContentContext, typeViewContent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Logs the tab being left, still held in mCurrentPageIndex, with whole seconds spent on
        // it; 7,900 ms gives 7. The first call, from endInitialization, measures from
        // construction.
        GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedTab, getPageNameForPosition(mCurrentPageIndex), (System.currentTimeMillis() - mTime) / 1000);
        mTime = System.currentTimeMillis();
        mCurrentPageIndex = position;
        // Any active search ends on page change, which restores the tab strip and swiping.
        onSearchStateChanged(false, null);
        mPrefs.edit().putInt(KEY_CURRENT_PAGE_INDEX, position).commit();
        // The refresh controller is read from the pager's current item, while the loop below
        // selects by position.
        int curItem = mViewPager.getCurrentItem();
        IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
        // Runs before the fragment callbacks below.
        mUiHandler.reinitContentContext(sContentContexts[mCurrentPageIndex]);

        // Every created page closes its action mode, and only the page at position also gets
        // onFragmentSelected. Pages the adapter has not created yet are null and skipped.
        for (int i = mPageAdapter.getCount() - 1; i >= 0; --i) {
            IPageFragmentOperation page = mPageAdapter.getFragment(i);
            if (page != null)
                page.closeActionMode();
            if (position == i && page != null)
                page.onFragmentSelected();
        }
        IRefreshController refreshController = null;
        if (frag != null) {
            refreshController = frag.getRefreshController();
        }
        // A null controller is passed when the current page has no fragment yet.
        mRefreshLayout.setRefreshController(refreshController);
        ((BaseSlidingActivity) mActivity).getSlidingMenu().setTouchModeAbove(position > 0 ? 0 : 1);
    }

    private String getPageNameForPosition(int position) {
        String s;
        switch (position) {
            case 0:
                s = "all";
                break;
            case 1:
                s = "recent";
                break;
            case 2:
                s = "favorites";
                break;
            default:
                // Out-of-range positions are logged as undefined plus the number, e.g. undefined5.
                s = "undefined" + position;
                break;
        }
        return s;
    }

    /**
     * Builds the bundles in sContentContexts order. All books are sorted by title ascending.
     * Recent is filtered on WAS_OPEND and sorted newest opened first. Favorites is filtered on
     * FAVORITE, sorted newest added first, and has its own empty text.
     */
    private void initDefaultBundles() {
        int index = 0;

        Bundle args = new Bundle();
        args.putString("contentContext", ContentContext.SIMPLE_PAGE_ALL.name());
        args.putString("sortType", SortType.TITLE.name());
        args.putString("sortDirection", SortDirection.ASC.name());
        mDefArgs[index++] = args;

        args = new Bundle();
        args.putString("contentContext", ContentContext.SIMPLE_PAGE_RECENT.name());
        args.putString("filterType", FilterType.WAS_OPEND.name());
        args.putString("filterOp", FilterOp.MATCHES.name());
        args.putString("filterValue", "");
        args.putString("sortType", SortType.TIME_OPENED.name());
        args.putString("sortDirection", SortDirection.DES.name());
        mDefArgs[index++] = args;

        args = new Bundle();
        args.putString("contentContext", ContentContext.SIMPLE_PAGE_FAVORITES.name());
        args.putString("filterType", FilterType.FAVORITE.name());
        args.putString("filterOp", FilterOp.MATCHES.name());
        args.putString("filterValue", "");
        args.putString("sortType", SortType.TIME_ADDED.name());
        args.putString("sortDirection", SortDirection.DES.name());
        args.putInt("emptyTextResource", R.string.empty_favorite);
        mDefArgs[index++] = args;

        // Marks the restored page so its fragment knows it is the first one shown; this depends on
        // the clamped index.
        mDefArgs[mCurrentPageIndex].putBoolean("firstPage", true);
    }

    /**
     * Fixed three-slot page store; getCount decides how many pages the pager actually shows.
     */
    class SimplePageAdapter extends FragmentPagerAdapter {

        private IPageFragmentOperation[] mPages;

        public SimplePageAdapter(FragmentManager fm) {
            super(fm);
            mPages = new IPageFragmentOperation[3];
        }

        @Override
        public Fragment getItem(int position) {
            // Records the created fragment so getFragment can reach it. FragmentPagerAdapter calls
            // getItem only when the fragment manager has no fragment for the position, so a slot
            // stays null if a fragment was restored instead.
            mPages[position] = PageFragment.newInstance(mDefArgs[position]);
            return (Fragment) mPages[position];
        }

        @Override
        public int getCount() {
            // Only the full library state shows all three pages; otherwise only the all-books page
            // is shown.
            return mLibraryState == LibraryState.FULL_STATE ? 3 : 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from PAGE_TITLES and are upper-cased in the default locale.
            return mActivity.getText(PAGE_TITLES[position]).toString().toUpperCase(Locale.getDefault());
        }

        public IPageFragmentOperation getFragment(int position) {
            return mPages[position];
        }
    }

    @Override
    public boolean setSizeAdapter(int size, ContentContext contentContext, boolean waitSelect) {
        // Walks all three slots regardless of getCount, skipping slots that were never filled,
        // which are null. The return value is false in every case.
        for (int i = 0; i < 3; ++i) {
            IPageFragmentOperation frag = mPageAdapter.getFragment(i);
            if (frag != null) {
                frag.setSize(size, contentContext, waitSelect);
            }
        }
        return false;
    }

    public ViewGroup getBottomCustomMenuPanel() {
        return mBottomCustomMenuPanel;
    }

    private void showScanPanel() {
        // Starts the refresh animation with an empty sublabel before the first text update.
        mRefreshLayout.startRefresh();
        mRefreshLayout.setUpdatingSublabel("");
        updateShowingScanPanel();
    }

    private void updateShowingScanPanel() {
        IScanInfoClient scanClient = mUiHandler.getScanInfoClient();
        if (scanClient == null) {
            mRefreshLayout.setUpdatingSublabel("");
        } else {
            try {
                String scanStateStr = scanClient.getScannerState();
                ScannerState ss = ScannerState.valueOf(scanStateStr);
                // The file-system phase shows found files. The book phase shows progress: for
                // example, 45 scanned of 120 total is formatted with current 45 and total 120.
                if (ss == ScannerState.WORK_FS_SCAN) {
                    int fsFiles = scanClient.getNumFoundFiles();
                    updateScanPanelFoundFiles(fsFiles);
                } else if (ss == ScannerState.WORK_BOOKS_SCAN) {
                    int totalFiles = scanClient.getTotalFiles();
                    int scannedFiles = scanClient.getScannedFilesCount();
                    updateScanPanel(totalFiles, scannedFiles);
                } else if (ss == ScannerState.SCAN_ERROR) {
                    // -78: scan cancelled because of cloud synchronization
                    if (scanClient.getErrCode() == -78) {
                        mRefreshLayout.setUpdatingSublabel("Scan canceled: cloud synchronization");
                    } else {
                        mRefreshLayout.setUpdatingSublabel("Error");
                    }
                } else {
                    mRefreshLayout.setUpdatingSublabel("");
                }
            } catch (Exception e) {
                // Any failure, including an unknown state string, leaves an empty sublabel.
                Log.e(TAG, e, "showScanPanel");
                mRefreshLayout.setUpdatingSublabel("");
            }
        }
    }

    private void hideScanPanel() {
        mRefreshLayout.completeRefresh(500);
    }

    private void updateScanPanel(int total, int current) {
        mRefreshLayout.setUpdatingSublabel(mActivity.getString(R.string.scan_panel_message, current, total));
    }

    private void updateScanPanelFoundFiles(int total) {
        mRefreshLayout.setUpdatingSublabel(mActivity.getString(R.string.scan_panel_message_found, total));
    }

    @Override
    public void onHandleAction(int what, Bundle args) {
        // Codes 1 and 3 both show the scan panel and start the poll. Code 2 hides the panel and
        // stops the poll. Code 4 asks the current page to reapply its filter or sorting. Other
        // codes are ignored.
        switch (what) {
            case 1:
                showScanPanel();
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                break;
            case 2:
                // scan finished
                hideScanPanel();
                mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
                // The completion toast appears only when the args mark the scan as user-forced;
                // null args mean no toast.
                if (args != null && args.getBoolean("isScanForceUser")) {
                    Toast.makeText(mActivity.getApplicationContext(),
                            mActivity.getText(R.string.scan_complete), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                showScanPanel();
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                break;
            case 4:
                int curItem = mViewPager.getCurrentItem();
                IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
                if (frag != null) {
                    frag.handleFilterOrSorting(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onQuit() {
        // Logs time spent on the final tab in the same format as onPageSelected, without resetting
        // the timer.
        GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedTab, getPageNameForPosition(mCurrentPageIndex), (System.currentTimeMillis() - mTime) / 1000);
    }

    @Override
    public void onStartRefresh(boolean isManual) {
        // Only a refresh that is not manual starts a forced scan; both start and completion
        // rebuild the options menu.
        if (!isManual)
            mUiHandler.scanForce();
        ((SherlockFragmentActivity) mActivity).supportInvalidateOptionsMenu();
    }

    @Override
    public void onRefreshCompleted() {
        ((SherlockFragmentActivity) mActivity).supportInvalidateOptionsMenu();
    }

    @Override
    public void onCancelRefreshClick() {
        // Cancelling from the refresh panel stops the running scan.
        mUiHandler.stopScan();
    }

    public boolean isScanPanelShown() {
        return mRefreshLayout != null && mRefreshLayout.isRefreshing();
    }

    /**
     * Re-binds the refresh layout to the current page's controller after the view type changes;
     * does nothing before the pager and adapter exist.
     */
    public void onTypeViewContentChanged() {
        if (mViewPager != null && mPageAdapter != null) {
            int curItem = mViewPager.getCurrentItem();
            IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
            IRefreshController controller = null;
            if (frag != null) {
                controller = frag.getRefreshController();
            }
            mRefreshLayout.setRefreshController(controller);
        }
    }

    @Override
    public boolean onBackPressed() {
        int item = mViewPager.getCurrentItem();
        IPageFragmentOperation page = mPageAdapter.getFragment(item);
        // The current page may consume the back press; when it does not, the read-rate state is
        // cleared and false lets the caller handle it.
        boolean result = page != null && page.onBackPressed();
        if (!result) ReadRateModel.getInstance().setState(null);
        return result;
    }

    public void onSearchStateChanged(boolean isStart, String msgSearch) {
        // Search hides the tab strip, shows the result text and locks swiping, and a null message
        // keeps the previous text. Ending search reverses this and clears the text.
        if (isStart && mCurrentPageIndex < 3) {
            mPagerTab.setVisibility(View.GONE);
            mSearchResultText.setVisibility(View.VISIBLE);
            if (msgSearch != null)
                mSearchResultText.setText(msgSearch);
            mViewPager.setSwipeEnabled(false);
        } else {
            mPagerTab.setVisibility(View.VISIBLE);
            mSearchResultText.setVisibility(View.GONE);
            mSearchResultText.setText(null);
            mViewPager.setSwipeEnabled(true);
        }
    }

    @Override
    public void onNewIntent(FragmentManager fm, Intent intent) {
        if (intent != null) {
            // Error extras are routed by source. PBDRM shows a dialog, deletes an expired file:
            // book, rescans and restarts the UI. ADOBE_RMSDK shows a toast.
            String errSrc = intent.getStringExtra("error-source"), errMsg = intent.getStringExtra("error-message");
            if ("PBDRM".equals(errSrc)) {
                showErrToastDialog(fm, errMsg);
                Uri uri = null;
                try {
                    // Only an expired-book error with a file: URI deletes the file; failures are
                    // logged and the restart still runs.
                    if ("E_BOOK_EXPIRED".equalsIgnoreCase(errMsg)) {
                        uri = intent.getData();
                        if ("file".equals(uri.getScheme())) {
                            boolean ok = new File(uri.getPath()).delete();
                            Log.i(TAG, "Removing expired book returns " + ok + " for file: " + uri);
                            mUiHandler.scanForce();
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e, "Cannot delete expired file: " + uri);
                }
                mUiHandler.restart();

            } else if ("ADOBE_RMSDK".equals(errSrc)) {
                AdobeDrmError.toastErrorMessage(mActivity, errMsg);
            }
            // Removing the extras keeps the same intent from triggering the error handling again.
            intent.removeExtra("error-source");
            intent.removeExtra("error-message");
        }
    }

    private void showErrToastDialog(FragmentManager fm, String errMsg) {
        if (!TextUtils.isEmpty(errMsg)) {
            // Maps the message to a string resource name, lowercased with a fixed English locale;
            // for example, E_BOOK_EXPIRED becomes pbdrm_e_book_expired. getIdentifier returns 0
            // for unknown names, so unknown messages show no dialog.
            int resId = mActivity.getResources().getIdentifier("pbdrm_" + errMsg.toLowerCase(Locale.ENGLISH), "string", mActivity.getPackageName());
            if (resId > 0) ToastDialog
                    .newInstance(1000, mActivity.getString(R.string.pbdrm_e_title), mActivity.getString(resId), android.R.string.ok, 0, 0L)
                    .show(fm, "dlg.err.pbdrm");
        }
    }

}
