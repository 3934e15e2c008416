/*
 * Shows the start page: a tabbed pager of start page content with a bottom bar for the list/grid
 * toggle and the content language spinner, or an offline page when there is no connection.
 * onCreate decides whether the offline page is needed. onCreateView wires the views, renders the
 * current StartPageState, subscribes to the shared models and starts loading when the model is
 * still empty. Later state changes reach setUIbyState through startPageListener. Widget changes
 * are written to ContentSettingsModel, and its listener syncs the widgets back, with equality
 * checks that stop the writes from looping.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.models.StartPage;
import com.cyvevo.bookland.mvc.controller.adapter.LangSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.StartPagePagerAdapter;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.ContentSettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.StartPageModel;
import com.cyvevo.bookland.mvc.model.StartPageState;
import com.cyvevo.bookland.network.CommunicationManager.SortDirection;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.util.ApplicationContainer;

import java.util.List;

public class StartPageFragment extends Fragment {

    /**
     * Bundle key under which onSaveInstanceState stores showNoInternetPage, so a recreated
     * fragment remembers whether it was showing the offline page.
     */
    private static final String SHOW_NO_INTERNET_PAGE_KEY = "showNoInternetPage_key";

    private BroadcastReceiver inetStateReceiver;
    /**
     * Also serves as the record that inetStateReceiver is registered, because it is true only
     * between showNoInternetPage() plus registerInternetStateReceiver() and the next
     * setUIbyState().
     */
    private boolean showNoInternetPage;

    private StartPageModel startPageModel;
    private CategoryTreeModel categoryTreeModel;
    private ContentSettingsModel contentSettingsModel;

    private ViewPager viewPagerVVP;
    private PagerSlidingTabStrip viewPagerTabsViewExtLib;
    private StartPagePagerAdapter fragmentAdapter;

    private View viewPagerAndTabsContainerV;
    private View noInetLayV;
    private View reloadLayV;
    private View bottomControlsLayoutV;
    private ProgressBar progressBP;
    private CheckBox listGridSwitcherBtnCxb;
    private Spinner langVSp;

    /**
     * Set only when the view is built without saved state, so the pager jumps to page 1 on a fresh
     * start but keeps the restored page after recreation.
     */
    private boolean isFirstStart;
    private NetworkManager networkManager = ManagersFactory.getNetworkManager();

    /**
     * Cached by adjustLangSpinner so that itemSelectedListener can map a spinner position back to
     * a language id.
     */
    private List<Language> langsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPageModel = ModelsFactory.getStartPageModel();
        categoryTreeModel = ModelsFactory.getCategoryTreeModel();
        contentSettingsModel = ModelsFactory.getContentSettingsModel();
        // With no saved state the offline page is assumed by default, and the next check clears it
        // if a connection exists. It therefore stays on only when there is currently no internet.
        showNoInternetPage = savedInstanceState == null ? true
                : savedInstanceState.getBoolean(SHOW_NO_INTERNET_PAGE_KEY);
        if (showNoInternetPage && networkManager.isInternetAvailable()) {
            showNoInternetPage = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_page, container, false);

        if (savedInstanceState == null) {
            isFirstStart = true;
        }

        progressBP = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);

        reloadLayV = view.findViewById(R.id.v_error_description);

        viewPagerAndTabsContainerV = view.findViewById(R.id.linear_view_pager_plus_tabs_container);

        viewPagerVVP = (ViewPager) view.findViewById(R.id.view_pager);
        viewPagerTabsViewExtLib = (PagerSlidingTabStrip) view.findViewById(R.id.view_pager_tabs);
        // Style 0 passed with the default typeface gives the tab titles normal weight.
        viewPagerTabsViewExtLib.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), 0);
        // Adding 0.5 before the int cast rounds the dimension to the nearest pixel, for example
        // 13.6 becomes 14.1 and then 14.
        viewPagerTabsViewExtLib.setTextSize((int) (getResources().getDimension(R.dimen.text_size_pager_sliding_tab) + 0.5f));

        bottomControlsLayoutV = view.findViewById(R.id.lay_bottom_panel);
        listGridSwitcherBtnCxb = (CheckBox) view.findViewById(R.id.toggle_covers_layout);
        langVSp = (Spinner) view.findViewById(R.id.spinner_content_lang);

        noInetLayV = view.findViewById(R.id.startpage_noinet_layout);

        view.findViewById(R.id.checkbox_sort_order).setVisibility(View.GONE);
        view.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
        // The listener is attached before setChecked, so the initial check can fire it.
        // onCheckedChanged then sees the mode already equals the model's and writes nothing.
        listGridSwitcherBtnCxb.setOnCheckedChangeListener(onCheckChangedListener);
        listGridSwitcherBtnCxb.setChecked(contentSettingsModel.getDisplayMode() == DisplayMode.LIST);

        // The spinner is filled only once the start page has loaded, because the content language
        // list is read from the model at that point.
        if (startPageModel.getState().isLoadedSuccessfully()) {
            adjustLangSpinner();
        }

        contentSettingsModel.addListener(contentSettingsListener);
        StartPageState modelState = startPageModel.getState();
        // The view is first rendered from whatever state the model already holds, for example
        // after recreation. The listener added below then covers later changes.
        if (!showNoInternetPage) {
            setUIbyState(modelState);
        } else {
            showNoInternetPage();
            registerInternetStateReceiver();
        }

        // Registered after the initial render, so the load calls below report their progress
        // through setUIbyState.
        startPageModel.addListener(startPageListener);

        /*
        Load start page on start application if there is no any data in the model and when internet exists
        */
        if (modelState.getState() == 0 && networkManager.isInternetAvailable()) {
            startPageModel.loadStartPage();
        }

        if (modelState.getState() == 0 && networkManager.isInternetAvailable()) {
            categoryTreeModel.loadCategoryTree();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        int currentLangPosition = contentSettingsModel.getCurrentLangPositionInContentLangList();
        langVSp.setSelection(currentLangPosition);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed here because the models outlive this view and would otherwise keep
        // updating detached widgets. Nulling fragmentAdapter makes the next onCreateView build a
        // fresh adapter for its new ViewPager.
        startPageModel.removeListener(startPageListener);
        contentSettingsModel.removeListener(contentSettingsListener);
        fragmentAdapter = null;
        unregisterInternetStateReceiver();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_NO_INTERNET_PAGE_KEY, showNoInternetPage);
    }

    private void showNoInternetPage() {
        // The offline page hides the progress bar, the error panel, the pager and the bottom bar,
        // leaving only the Wi-Fi settings button active.
        noInetLayV.setVisibility(View.VISIBLE);

        progressBP.setVisibility(View.GONE);
        reloadLayV.setVisibility(View.GONE);
        viewPagerAndTabsContainerV.setVisibility(View.GONE);
        bottomControlsLayoutV.setVisibility(View.GONE);
        Button btnShowWiFiSettings = (Button) noInetLayV.findViewById(R.id.btn_wifi_settings);
        btnShowWiFiSettings.setOnClickListener(onClickListener);
    }

    /**
     * Takes the screen out of offline mode and chooses which panels to show. Unregistering must
     * come before showNoInternetPage is cleared, because unregisterInternetStateReceiver only acts
     * while that flag is true.
     */
    private void setUIbyState(StartPageState state) {
        unregisterInternetStateReceiver();
        showNoInternetPage = false;
        noInetLayV.setVisibility(View.GONE);

        // While the state is 1 the progress bar shows and the bottom controls are disabled. Any
        // other state hides the bar and enables them.
        progressBP.setVisibility(state.getState() == 1 ? View.VISIBLE : View.GONE);
        reloadLayV.setVisibility(state.getException() == null ? View.GONE : View.VISIBLE);
        setLayBottomPanelState(state.getState() != 1);

        viewPagerAndTabsContainerV.setVisibility(state.isLoadedSuccessfully() ? View.VISIBLE : View.GONE);
        bottomControlsLayoutV.setVisibility(state.getException() != null ? View.GONE : View.VISIBLE);
        if (state.isLoadedSuccessfully()) {
            adjustViewPager(state.getStartPage());
            adjustLangSpinner();
        }

        if (state.getException() != null) {
            TextView startPageLoadingErrorVTv = (TextView) reloadLayV.findViewById(R.id.tv_load_error_description);
            // An exception whose message is exactly "no internet" gets the no-internet text. Any
            // other exception, including one with a null message, gets the generic network error.
            startPageLoadingErrorVTv.setText("no internet".equals(state.getException().getMessage()) ? R.string.error_no_internet
                    : R.string.error_network_error);
        }
    }

    /**
     * On the first call for a view, creates the adapter, links the tab strip and sets the initial
     * page. Later calls only swap the data and refresh the pager and the tabs.
     */
    private void adjustViewPager(StartPage startPage) {
        String categoryTitle = getString(R.string.categories_title_name);
        if (fragmentAdapter == null) {
            fragmentAdapter = new StartPagePagerAdapter(getChildFragmentManager(), startPage, categoryTitle);
            viewPagerVVP.setAdapter(fragmentAdapter);

            setLayoutTypeAndSortOrderCheckBoxesVisibility(viewPagerVVP.getCurrentItem() != 0);

            viewPagerTabsViewExtLib.setViewPager(viewPagerVVP);
            viewPagerTabsViewExtLib.setOnPageChangeListener(onPageChangeListener);

            if (isFirstStart) {
                // A fresh start opens page 1 rather than page 0.
                viewPagerVVP.setCurrentItem(1);
            }

            SlidingMenu slidingMenu = ((SlidingFragmentActivity) getActivity()).getSlidingMenu();
            // Page 0 lets the sliding menu open from a swipe anywhere on screen. Other pages allow
            // it only from the margin, so horizontal swipes go to the pager.
            slidingMenu.setTouchModeAbove(viewPagerVVP.getCurrentItem() != 0 ? SlidingMenu.TOUCHMODE_MARGIN : SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            fragmentAdapter.setAdapterData(startPage, categoryTitle);
            fragmentAdapter.notifyDataSetChanged();
            viewPagerTabsViewExtLib.notifyDataSetChanged();
        }
    }

    private void adjustLangSpinner() {
        langsList = contentSettingsModel.getContentLanguages();
        // An empty language list makes the spinner INVISIBLE rather than GONE, so the bottom bar
        // keeps its layout.
        if (langsList.size() == 0) {
            langVSp.setVisibility(View.INVISIBLE);
        } else {
            // The adapter is built only once per view. Later calls refresh langsList but leave the
            // spinner's existing adapter in place.
            if (langVSp.getAdapter() == null) {
                langVSp.setVisibility(View.VISIBLE);
                LangSpinnerAdapter adapterLangs = new LangSpinnerAdapter(ApplicationContainer.getContext(), contentSettingsModel.getContentLanguages());
                langVSp.setAdapter(adapterLangs);
                // The selection is set before the listener is attached, so this initial position
                // is not written back to the model.
                langVSp.setSelection(contentSettingsModel.getCurrentLangPositionInContentLangList());
                langVSp.setOnItemSelectedListener(itemSelectedListener);
            }
        }
    }

    private void setLayBottomPanelState(boolean isEnabled) {
        listGridSwitcherBtnCxb.setEnabled(isEnabled);
        langVSp.setEnabled(isEnabled);
    }

    private void setLayoutTypeAndSortOrderCheckBoxesVisibility(boolean isVisible) {
        // Only the list/grid toggle is affected here. The sort order checkbox is hidden
        // permanently in onCreateView.
        listGridSwitcherBtnCxb.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void registerInternetStateReceiver() {
        inetStateReceiver = new NetworkStateBroadcastReceiver();
        getActivity().registerReceiver(inetStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterInternetStateReceiver() {
        // Guarded by showNoInternetPage because the receiver is registered only together with the
        // offline page. Calling unregisterReceiver for a receiver that is not registered throws
        // IllegalArgumentException.
        if (inetStateReceiver != null && showNoInternetPage) {
            getActivity().unregisterReceiver(inetStateReceiver);
        }
    }

    /*
        Listeners
     */

    private StartPageState.StartPageStateListener startPageListener = new StartPageState.StartPageStateListener() {

        @Override
        public void onStateChanged(StartPageState state) {
            setUIbyState(state);
        }
    };

    private OnItemSelectedListener itemSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
            // setSelection calls from onResume or onContentLanguageChanged select the model's
            // current position. This comparison keeps such calls from setting the language again.
            if (pos != contentSettingsModel.getCurrentLangPositionInContentLangList()) {
                contentSettingsModel.setContentLanguage(langsList.get(pos).getId());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }

    };

    private ContentSettingsListener contentSettingsListener = new ContentSettingsListener() {

        @Override
        public void onSortDirectionChanged(SortDirection sortDirection) {
        }

        @Override
        public void onDisplayModeChanged(DisplayMode displayMode) {
            // If the mode already matches the checkbox, setChecked does not fire onCheckedChanged.
            // Otherwise the listener's equality check ends the round trip.
            listGridSwitcherBtnCxb.setChecked(displayMode == DisplayMode.LIST);
        }

        @Override
        public void onContentLanguageChanged(String iso639_3) {
            // The position is looked up again from the model, so the spinner follows language
            // changes made elsewhere.
            int currentLangPosition = contentSettingsModel.getCurrentLangPositionInContentLangList();
            langVSp.setSelection(currentLangPosition);
        }
    };

    private OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            boolean isFirstItem = position == 0;
            // Page 0 hides the list/grid toggle. The same rule is applied in adjustViewPager when
            // the adapter is first set.
            setLayoutTypeAndSortOrderCheckBoxesVisibility(!isFirstItem);
            SlidingMenu slidingMenu = ((SlidingFragmentActivity) getActivity()).getSlidingMenu();
            slidingMenu.setTouchModeAbove(!isFirstItem ? SlidingMenu.TOUCHMODE_MARGIN : SlidingMenu.TOUCHMODE_FULLSCREEN);

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.btn_reload) {
                startPageModel.loadStartPage();
            } else if (viewId == R.id.btn_wifi_settings) {
                // Opens the system Wi-Fi picker by its intent action. Once a network connects,
                // NetworkStateBroadcastReceiver picks it up.
                getActivity().startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
            }
        }
    };

    private OnCheckedChangeListener onCheckChangedListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            int viewId = button.getId();
            // The display-mode branch maps checked to LIST and unchecked to FRAME, the same
            // mapping used when the checkbox is initialised in onCreateView.
            if (viewId == R.id.checkbox_sort_order) {
                SortDirection direction = checked ? SortDirection.ASC : SortDirection.DESC;
                if (contentSettingsModel.getSortDirection() != direction) {
                    contentSettingsModel.setSortDirection(direction);
                }
            } else if (viewId == R.id.toggle_covers_layout) {
                DisplayMode mode = checked ? DisplayMode.LIST : DisplayMode.FRAME;
                // Writing only on a real change stops the model from notifying listeners again
                // when the checkbox merely mirrors the model.
                if (contentSettingsModel.getDisplayMode() != mode) {
                    contentSettingsModel.setDisplayMode(mode);
                }
            }
        }
    };

    /**
     * Registered only while the offline page is shown. It reacts to every connectivity broadcast
     * but loads only once a connection is available.
     */
    private class NetworkStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (networkManager.isInternetAvailable()) {
                // The loads change the model state, startPageListener then calls setUIbyState, and
                // that call hides the offline page and unregisters this receiver.
                startPageModel.loadStartPage();
                categoryTreeModel.loadCategoryTree();
            }
        }
    }

}
