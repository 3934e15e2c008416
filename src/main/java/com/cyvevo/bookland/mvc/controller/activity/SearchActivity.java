/*
 * Shows search results for a query that arrives in a search intent, using the search,
 * content-settings and start-page models obtained from ModelsFactory. handleIntent stores the
 * query in recent suggestions, tries to pick a search language from the keyboard's input locale,
 * and asks the search model for the first pack. The model reports back through searchListener, and
 * setUIBymodelState then shows one of three screens: a full-screen spinner, a full-screen error,
 * or the results list or grid with a loading or error footer. When the adapters reach the end of
 * their data, adapterListener requests the next pack, but only after a clean load. Listeners added
 * in onCreate are removed in onDestroy, and the query is kept across recreation in the saved
 * bundle.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.mvc.controller.adapter.BooksGridAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.BooksListAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LangSpinnerAdapter;
import com.cyvevo.bookland.mvc.controller.adapter.LoadableAdapter.AdapterListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.ContentSettingsListener;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel.DisplayMode;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.SearchModel;
import com.cyvevo.bookland.mvc.model.SearchModel.ModelState;
import com.cyvevo.bookland.mvc.model.SearchModel.ModelState.State;
import com.cyvevo.bookland.mvc.model.SearchModel.SearchModelListener;
import com.cyvevo.bookland.mvc.model.StartPageModel;
import com.cyvevo.bookland.mvc.model.StartPageState;
import com.cyvevo.bookland.mvc.model.StartPageState.StartPageStateListener;
import com.cyvevo.bookland.mvc.view.FlowGridViewWithNumColumnsDemand;
import com.cyvevo.bookland.network.CommunicationManager.SortDirection;
import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends OptionsMenuActivity {

    /**
     * Bundle key for the current query, so a recreated activity can restore its title without
     * starting a new search.
     */
    private static final String QUERY_KEY = "SearchActivity.query";
    /**
     * Obtained from ModelsFactory. onCreate adds a listener to this model and to the two below,
     * and onDestroy removes all three.
     */
    private ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();
    private SearchModel searchModel = ModelsFactory.getSearchModel();
    private StartPageModel startPageModel = ModelsFactory.getStartPageModel();
    /**
     * Search text taken from the search intent or restored from saved state. It is reused by the
     * reload buttons and by next-page requests, and stays null if no search intent was ever
     * handled.
     */
    private String query;
    // ui elements
    private LinearLayout contentLL;
    private View errorV;
    private ProgressBar progressBP;
    private TextView errorVTv;
    /**
     * Footer appended to the list. It holds a spinner for page loading and an error row with a
     * reload button, and setUIBymodelState switches which of them is visible.
     */
    private View listFooterV;
    private ProgressBar listFooterBP;
    private TextView listFooterErrVTv;
    private ViewGroup listFooterErrLL;
    /**
     * The grid's copy of the same footer layout, with its own spinner and error row.
     */
    private View gridFooterV;
    private ProgressBar gridFooterBP;
    private TextView gridFooterErrVTv;
    private ViewGroup gridFooterErrLL;
    /**
     * Checked means ascending sort. The button is hidden in onCreate but is still kept in sync
     * with the settings model.
     */
    private CheckBox sortOrderBtnCxb;
    /**
     * Checked means DisplayMode.LIST and unchecked means DisplayMode.FRAME.
     */
    private CheckBox displatyModeBtnCxb;
    private Spinner contentLangVSp;
    private TextView searchResultVTv;
    private ListView booksListVLv;
    private FlowGridViewWithNumColumnsDemand booksGridVGv;
    // adapters
    private BooksListAdapter listAdapter;
    /**
     * Both adapters get the same item list from the model; setListsVisibility decides which one
     * the user sees.
     */
    private BooksGridAdapter gridAdapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActionBar actionBar = getSupportActionBar();
        // The custom action-bar layout replaces the home icon and the title. Its title view later
        // shows the query.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        findViewById(R.id.actionbar_app_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom icon goes through onBackPressed, so the search model is reset just as
                // it is for the back key.
                onBackPressed();
            }
        });

        contentLL = (LinearLayout) findViewById(R.id.ll_content_lay);
        errorV = findViewById(R.id.v_error_description);
        progressBP = (ProgressBar) findViewById(R.id.bp_progress_indicator);
        errorVTv = (TextView) findViewById(R.id.tv_load_error_description);

        sortOrderBtnCxb = (CheckBox) findViewById(R.id.checkbox_sort_order);
        displatyModeBtnCxb = (CheckBox) findViewById(R.id.toggle_covers_layout);
        contentLangVSp = (Spinner) findViewById(R.id.spinner_content_lang);
        searchResultVTv = (TextView) findViewById(R.id.tv_search_result_count);
        booksListVLv = (ListView) findViewById(R.id.lv_simple);
        booksGridVGv = (FlowGridViewWithNumColumnsDemand) findViewById(R.id.gv_books_grid);
        // The full-screen reload button and both footer reload buttons share this id and listener,
        // so they all retry the same way.
        findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
        sortOrderBtnCxb.setOnCheckedChangeListener(onCheckedChangeListener);
        displatyModeBtnCxb.setOnCheckedChangeListener(onCheckedChangeListener);

        // Init adapter for list
        listAdapter = new BooksListAdapter(this, new ArrayList<ItemShort>(), adapterListener, ImageLoaderContainer.getImageLoader());
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated against the list so it gets matching layout params, but not attached;
        // addFooterView attaches it.
        listFooterV = inflater.inflate(R.layout.row_list_progress, booksListVLv, false);
        listFooterBP = (ProgressBar) listFooterV.findViewById(R.id.bp_spinner);
        listFooterErrVTv = (TextView) listFooterV.findViewById(R.id.tv_error_message);
        listFooterErrLL = (ViewGroup) listFooterV.findViewById(R.id.ll_error);
        listFooterV.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
        // The header and footer are added before setAdapter, as older ListView versions require.
        // The empty header shifts row positions by one, which is why the click handler asks the
        // parent for the item instead of indexing the adapter.
        booksListVLv.addHeaderView(inflater.inflate(R.layout.books_list_empty_header, booksListVLv, false));
        booksListVLv.addFooterView(listFooterV);
        booksListVLv.setFooterDividersEnabled(false);
        booksListVLv.setFastScrollEnabled(true);
        booksListVLv.setAdapter(listAdapter);
        // The list and the grid share one empty-view TextView.
        booksListVLv.setEmptyView(findViewById(R.id.tv_empty_list));
        booksListVLv.setOnItemClickListener(onItemClickListener);

        // Init adapter for grid
        gridFooterV = inflater.inflate(R.layout.row_list_progress, booksGridVGv, false);
        gridFooterBP = (ProgressBar) gridFooterV.findViewById(R.id.bp_spinner);
        gridFooterErrVTv = (TextView) gridFooterV.findViewById(R.id.tv_error_message);
        gridFooterErrLL = (ViewGroup) gridFooterV.findViewById(R.id.ll_error);
        gridFooterV.findViewById(R.id.btn_reload).setOnClickListener(onClickListener);
        gridAdapter = new BooksGridAdapter(this, new ArrayList<ItemShort>(), adapterListener, ImageLoaderContainer.getImageLoader());
        booksGridVGv.addFooterView(gridFooterV);
        booksGridVGv.setAdapter(gridAdapter);
        booksGridVGv.setEmptyView(findViewById(R.id.tv_empty_list));
        // The grid is a PLA_AdapterView, not an AdapterView, so it needs its own click listener
        // type.
        booksGridVGv.setOnItemClickListener(onItemFGClickListener);

        booksListVLv.setAdapter(listAdapter);
        booksListVLv.setFastScrollEnabled(true);

        // Init models
        searchModel.addListener(searchListener);
        // These listeners are registered before the first setUIBymodelState call below, so model
        // changes made after creation reach the views.
        contentSettingsModel.addListener(contentSettingsListener);
        startPageModel.addListener(startPageListener);

        // The language spinner stays invisible until adjustLangSpinner finds content languages.
        // The sort button is hidden entirely.
        contentLangVSp.setVisibility(View.INVISIBLE);
        sortOrderBtnCxb.setVisibility(View.GONE);
        displatyModeBtnCxb.setVisibility(View.VISIBLE);

        // Set icon for display mode button.
        displatyModeBtnCxb.setChecked(contentSettingsModel.getDisplayMode() == DisplayMode.LIST);

        // Set icon for sort order button .
        sortOrderBtnCxb.setChecked(contentSettingsModel.getSortDirection() == SortDirection.ASC);

        // A fresh start runs the search from the launching intent. On recreation the query is only
        // restored, and the model's existing state is drawn without a new request.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            query = savedInstanceState.getString(QUERY_KEY);
            ((TextView) findViewById(R.id.actionbar_title)).setText(query);
        }

        // Draws whatever state the model already holds, for example results loaded before a
        // rotation.
        setUIBymodelState(searchModel.getState());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search intent delivered to this running instance is handled exactly as in onCreate and
        // starts a new search.
        handleIntent(intent);
    }

    /*recreating the activity, e.g. when rotating the device*/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null when the activity was started without a search intent.
        outState.putString(QUERY_KEY, query);
    }

    @Override
    public void onBackPressed() {
        // Clears the search model before leaving. The back key, the action-bar icon and the home
        // menu item all pass through here.
        searchModel.reset();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Without removing these listeners, the models would keep calling into the views of this
        // destroyed activity.
        searchModel.removeListener(searchListener);
        contentSettingsModel.removeListener(contentSettingsListener);
        startPageModel.removeListener(startPageListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The inherited searchView is left expanded and has no query or suggestion listeners.
        searchView.setOnQueryTextListener(null);
        searchView.setOnSuggestionListener(null);
        searchView.setIconified(false);
        // The current query is filled in only when the field is blank, so text the user is typing
        // is not overwritten. Clearing focus keeps the keyboard closed.
        if (StringUtils.isBlank(searchView.getQuery().toString())) {
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchView.clearFocus();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance. Home is handled here only if the superclass did
        // not handle it.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    handled = true;
                    onBackPressed();
                    break;
            }
        }
        return handled;
    }

    /**
     * Maps a model state to a screen. For example, LOADING with 0 items shows only the spinner,
     * and LOADED with an exception and 0 items shows only the error view. Every other case shows
     * the content, for example LOADING with 20 items (list plus footer spinner) or LOADED with an
     * exception and 20 items (list plus footer error).
     */
    private void setUIBymodelState(ModelState modelState) {
        boolean showProgress = modelState.getState() == State.LOADING && modelState.getItems().size() == 0;
        boolean showError = modelState.getState() == State.LOADED && modelState.getException() != null && modelState.getItems().size() == 0;
        boolean showList = !showProgress && !showError;

        progressBP.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        contentLL.setVisibility(showList ? View.VISIBLE : View.GONE);
        errorV.setVisibility(showError ? View.VISIBLE : View.GONE);

        listFooterV.setVisibility(showList ? View.VISIBLE : View.GONE);
        // The grid footer is made INVISIBLE rather than GONE, so it keeps its space.
        gridFooterV.setVisibility(showList ? View.VISIBLE : View.INVISIBLE);

        if (showError) {
            errorVTv.setText(StringUtils.getErrorMessageId(modelState.getException()));
        }

        if (showList) {
            // Inside this branch a failed load always has items on screen, so the failure is shown
            // in the footer rather than full screen. A state other than LOADING or LOADED shows
            // neither footer indicator.
            boolean nextPackLoaded = modelState.getState() == State.LOADED && modelState.getException() == null;
            boolean showFooterError = modelState.getState() == State.LOADED && modelState.getException() != null;
            boolean showFooterProgress = modelState.getState() == State.LOADING;

            listFooterBP.setVisibility(showFooterProgress ? View.VISIBLE : View.GONE);
            listFooterErrLL.setVisibility(showFooterError ? View.VISIBLE : View.GONE);
            gridFooterBP.findViewById(R.id.bp_spinner).setVisibility(showFooterProgress ? View.VISIBLE : View.INVISIBLE);
            gridFooterErrLL.findViewById(R.id.ll_error).setVisibility(showFooterError ? View.VISIBLE : View.INVISIBLE);

            // The footer divider is drawn only while the footer shows a spinner or an error.
            booksListVLv.setFooterDividersEnabled(!nextPackLoaded);

            if (showFooterError) {
                int stringId = StringUtils.getErrorMessageId(modelState.getException());
                listFooterErrVTv.setText(stringId);
                gridFooterErrVTv.setText(stringId);
            }

            List<ItemShort> items = modelState.getItems();

            // The adapters are refilled after a clean load, or while they are still empty. For
            // example, after a rotation during LOADING with 40 items, the new adapter has 0 items
            // and gets all 40. A later LOADING state or a failed load leaves the shown items
            // unchanged.
            if (nextPackLoaded || listAdapter.getItems().size() == 0) {
                int totalCount = modelState.getTotalCount();
                // The plural form is chosen by totalCount, and the same value is passed again to
                // fill the number into the string.
                String text = getResources().getQuantityString(R.plurals.activity_search_results_count, totalCount, totalCount);
                searchResultVTv.setText(text);

                listAdapter.setItems(items);
                listAdapter.notifyDataSetChanged();

                gridAdapter.setItems(items);
                gridAdapter.notifyDataSetChanged();
            }

            // A view can only be added while it has no parent, so the footer is re-added only when
            // the grid has none and the view is detached.
            if (booksGridVGv.getFooterViewsCount() == 0 && gridFooterV.getParent() == null) {
                booksGridVGv.addFooterView(gridFooterV);
            }

            setListsVisibility();
        } else {
            booksGridVGv.reset();
        }

        // The controls are disabled while the full-screen spinner or the error is shown.
        sortOrderBtnCxb.setEnabled(showList);
        displatyModeBtnCxb.setEnabled(showList);
        contentLangVSp.setEnabled(showList);

        // Run on every state change, because content languages may become available only after the
        // activity starts.
        adjustLangSpinner();
    }

    private void setListsVisibility() {
        setListsVisibility(contentSettingsModel.getDisplayMode());
    }

    private void setListsVisibility(DisplayMode displayMode) {
        // Exactly one of the list and the grid is visible; the other is GONE.
        boolean listVisibility = displayMode == DisplayMode.LIST;
        booksListVLv.setVisibility(listVisibility ? View.VISIBLE : View.GONE);
        booksGridVGv.setVisibility(!listVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the spinner adapter the first time languages are available. Later calls leave the
     * existing adapter alone, and an empty language list only hides the spinner.
     */
    private void adjustLangSpinner() {
        List<Language> langsList = contentSettingsModel.getContentLanguages();
        if (langsList.size() == 0) {
            contentLangVSp.setVisibility(View.INVISIBLE);
        } else {
            if (contentLangVSp.getAdapter() == null) {
                // Fill spinner with languages
                List<Language> contentLanguages = contentSettingsModel.getContentLanguages();
                LangSpinnerAdapter adapterLangs = new LangSpinnerAdapter(ApplicationContainer.getContext(), contentLanguages);
                contentLangVSp.setAdapter(adapterLangs);
                // The selection is set before the listener is attached, and the listener also
                // ignores the current position. So this initial selection never changes the search
                // language.
                contentLangVSp.setSelection(searchModel.getCurrentLangPositionInContentLangList(contentLanguages));
                contentLangVSp.setOnItemSelectedListener(onItemSelectedListener);
                contentLangVSp.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents are handled. Any other intent leaves the query and the model
        // untouched.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // Save the recent search suggestion
            SearchRecentSuggestionsExtended suggestions = new SearchRecentSuggestionsExtended(
                    this,
                    "com.fentaria.reader.bookland.searchSuggestionProvider",
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);
            // Keeps at most the 50 most recent saved queries in the suggestions provider.
            suggestions.truncateHistory(50);

            ((TextView) findViewById(R.id.actionbar_title)).setText(query);

            // A language is chosen from the keyboard only on API 11 and later, where the input
            // method subtype API exists, and only once content languages are loaded. For example,
            // a locale of "de_DE" becomes "de" and is looked up as getIso639_3("de"). If the
            // lookup gives null, the search runs without an explicit language.
            String searchIso639_3 = null;
            ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && (contentSettingsModel.isContentLanguagesLoaded())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodSubtype inputMethSubtype = imm.getCurrentInputMethodSubtype();
                if (inputMethSubtype != null && inputMethSubtype.getLocale() != null) {
                    String inputLocale = inputMethSubtype.getLocale();
                    // Locales shorter than two characters are skipped. For example, "uk_UA" gives
                    // "uk".
                    if (inputLocale.length() >= 2) {
                        // The first two characters of the locale string are used as the language
                        // code.
                        String inputLanguage = inputMethSubtype.getLocale().substring(0, 2);
                        searchIso639_3 = contentSettingsModel.getIso639_3(inputLanguage);
                    }
                }
            }
            if (searchIso639_3 != null) {
                searchModel.loadNextPack(query, searchIso639_3);
                // Moves the spinner to the language the model now searches in.
                contentLangVSp.setSelection(searchModel.getCurrentLangPositionInContentLangList(contentSettingsModel.getContentLanguages()));
            } else {
                searchModel.loadNextPack(query);
            }

            // searchView is null before the options menu exists. In that case onCreateOptionsMenu
            // fills in the query later.
            if (searchView != null) {
                searchView.setQuery(query, false);
                searchView.clearFocus();
            }
        }
    }

    /**
     * Exposes the protected truncateHistory(ContentResolver, int) through a one-argument method,
     * keeping its own context to get the resolver.
     */
    private class SearchRecentSuggestionsExtended extends SearchRecentSuggestions {

        private Context context;

        public SearchRecentSuggestionsExtended(Context context, String authority, int mode) {
            super(context, authority, mode);
            this.context = context;
        }

        public void truncateHistory(int maxEntries) {
            truncateHistory(context.getContentResolver(), maxEntries);
        }
    }

    /**
     * Writes to the settings model only when the value differs. onCreate calls setChecked after
     * attaching this listener, and the guard stops those calls from writing the same value back.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.toggle_covers_layout) {
                DisplayMode displayMode = isChecked ? DisplayMode.LIST : DisplayMode.FRAME;
                if (contentSettingsModel.getDisplayMode() != displayMode) {
                    contentSettingsModel.setDisplayMode(displayMode);
                }
            } else if (id == R.id.checkbox_sort_order) {
                SortDirection sortDirection = isChecked ? SortDirection.ASC : SortDirection.DESC;
                if (contentSettingsModel.getSortDirection() != sortDirection) {
                    contentSettingsModel.setSortDirection(sortDirection);
                }
            }
            // Clearing focus on any toggle keeps the search field from holding the keyboard open.
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    };
    /**
     * A position equal to the model's current search language is ignored, so selections set in
     * code to sync the spinner do not trigger a language change.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != searchModel.getCurrentLangPositionInContentLangList(contentSettingsModel.getContentLanguages())) {
                // The list position is mapped to the language's id before it is handed to the
                // search model.
                String langId = contentSettingsModel.getContentLanguages().get(position).getId();
                searchModel.setSearchLanguage(langId);
                if (searchView != null) {
                    searchView.clearFocus();
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // Header and footer rows give null from getItemAtPosition and are ignored. Details open in
        // the language of the current search.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ItemShort itemShort = (ItemShort) parent.getItemAtPosition(position);
            if (itemShort != null) {
                BookDetailsActivity.start(SearchActivity.this, itemShort.getTitle(), itemShort.getId(), searchModel.getSearchLanguage());
            }
        }
    };
    private PLA_AdapterView.OnItemClickListener onItemFGClickListener = new PLA_AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
            ItemShort itemShort = (ItemShort) parent.getItemAtPosition(position);
            if (itemShort != null) {
                BookDetailsActivity.start(SearchActivity.this, itemShort.getTitle(), itemShort.getId(), searchModel.getSearchLanguage());
            }
        }
    };
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Every reload button retries by asking for the next pack of the current query, with no
        // explicit language.
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_reload) {
                searchModel.loadNextPack(query);
            }
        }
    };
    /**
     * When end of list was reached this will load next page.
     */
    private AdapterListener adapterListener = new AdapterListener() {
        @Override
        public void loadNextPackIfNotLoaded() {
            boolean loadNextPage = false;
            ModelState modelState = searchModel.getState();

            // If end of list reached and not loading data, make it start loading data.
            loadNextPage = !modelState.isListFull() && modelState.getState() == State.LOADED && modelState.getException() == null;

            if (loadNextPage) {
                searchModel.loadNextPack(query);
            }
        }
    };
    /**
     * Keeps the checkboxes, the spinner and the list/grid visibility in step with settings
     * changes, whether they come from this screen or elsewhere.
     */
    private ContentSettingsListener contentSettingsListener = new ContentSettingsListener() {
        @Override
        public void onSortDirectionChanged(SortDirection sortDirection) {
            sortOrderBtnCxb.setChecked(sortDirection == SortDirection.ASC);
        }

        @Override
        public void onDisplayModeChanged(DisplayMode displayMode) {
            displatyModeBtnCxb.setChecked(displayMode == DisplayMode.LIST);
            // Swaps between the list and the grid as well as updating the toggle icon.
            setListsVisibility(displayMode);
        }

        @Override
        public void onContentLanguageChanged(String iso639_3) {
            // Position comes from the settings model's own lookup, not the search model's.
            contentLangVSp.setSelection(contentSettingsModel.getCurrentLangPositionInContentLangList());
        }
    };
    private SearchModelListener searchListener = new SearchModelListener() {
        // Every model state change redraws the screen through setUIBymodelState.
        public void onModelStateChanged(ModelState modelState) {
            setUIBymodelState(modelState);
        }
    };
    private StartPageStateListener startPageListener = new StartPageStateListener() {
        public void onStateChanged(StartPageState startPageState) {
            // Only start page state 2 triggers a new check of the language spinner.
            if (startPageState.getState() == 2) {
                adjustLangSpinner();
            }
        }
    };
}
