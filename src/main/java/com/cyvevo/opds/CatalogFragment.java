/*
 * Lists the OPDS catalogs stored in CatalogTable, loaded through a CursorLoader into a
 * CursorAdapter. A tap opens a catalog through the host callback. A long press starts an action
 * mode with multi-select for deleting or editing. The search menu item is shown only when at least
 * one catalog row has an openSearch or termSearch value. A submitted query goes to the host along
 * with those catalogs' templates. The host activity must implement four interfaces, which onAttach
 * casts. The loaded cursor is shared by the adapter and the search path, and both references are
 * swapped together whenever the loader delivers or resets.
 */
package com.cyvevo.opds;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.dialog.CatalogEditDialog;
import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDialogManager;
import com.cyvevo.opds.util.Util;
import com.cyvevo.slidingmenu.ICustomActionBarHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CatalogFragment extends SherlockListFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener {

    private static final String TAG = CatalogFragment.class.getSimpleName();
    /**
     * Column positions into DATA_PROJECTION; they must follow the order of that array, or every
     * getString and getLong reads the wrong column.
     */
    private static final int ID_INDEX = 0;
    private static final int URL_INDEX = 1;
    private static final int TITLE_INDEX = 2;
    private static final int ICON_INDEX = 3;
    private static final int OPEN_SEARCH_INDEX = 4;
    private static final int TERM_SEARCH_INDEX = 5;
    /**
     * The only loader id handled by onCreateLoader, onLoadFinished and onLoaderReset; any other id
     * gets a null loader and is ignored.
     */
    private static final int LOADER_DATA = 1 << 8;
    private static final String[] DATA_PROJECTION = {
            "_id",
            "url",
            "title",
            "icon",
            "openSearch",
            "termSearch",
    };

    private ICustomActionBarHelper mActionBar;
    private ICatalogOperationManager mCatalogOperationManager;
    private IDialogManager mDialogManager;

    private OpdsAdapter mAdapter;
    /**
     * Set from the cursor in onLoadFinished and onLoaderReset, and read in onCreateOptionsMenu;
     * the options menu is invalidated after each change so the search item follows it.
     */
    private boolean mHasAtListOneSearchItem;
    private MenuItem mSearchItem;
    private ActionMode mActionMode;

    /**
     * The same cursor the adapter holds; performSearch walks it from the first row, so its
     * position is moved by each search.
     */
    private Cursor mSearchCursor;
    private OnCatalogFragmentCallback mOnCatalogFragmentCallback;
    /**
     * Cancel does nothing, and accept only redraws the rows from the cursor the adapter already
     * holds.
     */
    private CatalogEditDialog.OnCatalogEditDialogCallback mOnCatalogEditDialogCallback = new CatalogEditDialog.OnCatalogEditDialogCallback() {
        @Override
        public void onCatalogEditDialogCanceled(long id) {
        }

        @Override
        public void onCatalogEditDialogAccepted(long id, String oldUrl, String oldTitle, String url, String title) {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The argument bundle is set but left empty.
     */
    public static CatalogFragment newInstance() {
        CatalogFragment fragment = new CatalogFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActionBar = (ICustomActionBarHelper) activity;
        mCatalogOperationManager = (ICatalogOperationManager) activity;
        mOnCatalogFragmentCallback = (OnCatalogFragmentCallback) activity;
        mDialogManager = (IDialogManager) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        // Inflated without a parent, so the layout parameters on the XML root are not applied.
        return inflater.inflate(R.layout.opds_catalog_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rebuilds the menu so the search item's visibility matches the current flag.
        getSherlockActivity().supportInvalidateOptionsMenu();

        getListView().setOnItemLongClickListener(this);
        getListView().setOnItemClickListener(this);


        // Starts with no cursor and no auto requery; onLoadFinished supplies the data.
        mAdapter = new OpdsAdapter(getSherlockActivity(), null, false);
        mAdapter.setChoiceMode(ListView.CHOICE_MODE_NONE);
        setListAdapter(mAdapter);

        mActionBar.setActionbarIcon(R.drawable.ic_launcher);
        mActionBar.setActionbarTitle(R.string.slide_item_networklibraries);
        mActionBar.setActionbarSubtitle(null);

        // Uses the activity's loader manager: if a loader with this id already exists, it is
        // reused and its last result is delivered again to this fragment.
        getSherlockActivity().getSupportLoaderManager().initLoader(LOADER_DATA, null, this);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already in the menu before inflating, so repeated invalidations do not
        // duplicate them.
        menu.clear();
        inflater.inflate(R.menu.opds_catalog_menu, menu);

        mSearchItem = menu.findItem(R.id.opds_menu_search);
        mSearchItem.setVisible(mHasAtListOneSearchItem);
        if (mHasAtListOneSearchItem) {

            mSearchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView) mSearchItem.getActionView();
            // Creates a SearchView if the menu XML did not supply an action view, so the listeners
            // below always have a target.
            if (searchView == null) {
                searchView = new SearchView(getActivity());
                mSearchItem.setActionView(searchView);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getText(R.string.opds_search_books_hint));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (R.id.opds_menu_add == id) {
            // Opens the dialog under the add title with id -1, a prefilled url prefix and no
            // title, whereas the edit path passes a real row id with stored values.
            mDialogManager.showCatalogEditDialog(getString(R.string.opds_add), -1L, "http://", null, mOnCatalogEditDialogCallback);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "onQueryTextSubmit - query: " + query);
        // Collapsing triggers onMenuItemActionCollapse, which clears the query text.
        mSearchItem.collapseActionView();

        // Outside action mode the adapter has no check map, so the array is null and every catalog
        // with a template is searched.
        performSearch(query, mAdapter.getCheckedItemArray());

        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return true;
    }


    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        SearchView searchView = (SearchView) item.getActionView();
        // Clears the field so the next expansion starts empty.
        searchView.setQuery(null, false);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        performItemClick(position, id);
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Only the first long press starts the mode. Returning true consumes the event in every
        // case, so no ordinary click follows the long press.
        if (mActionMode == null) {
            mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
            // Multiple-choice mode must be set before the click, so the press checks the row
            // instead of opening the catalog.
            mAdapter.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            performItemClick(position, id);
        }
        return true;
    }

    /**
     * Unchecking the last row ends the action mode; onDestroyActionMode then returns the adapter
     * to no-choice mode.
     */
    private void performItemClick(int position, long id) {
        mAdapter.performItemClick(position, id);
        if (mActionMode != null) {
            if (mAdapter.getCheckedItemCount() == 0) {
                mActionMode.finish();
            } else {
                setActionModeTitle(mActionMode);
            }
        }
    }
    private void setActionModeTitle(ActionMode mode) {

        int checkedCount = mAdapter.getCheckedItemCount();

        // With nothing checked the title is null; otherwise, for example, 3 checked rows select
        // the plural form for 3.
        String title = (checkedCount > 0) ? getResources().getQuantityString(R.plurals.opds_catalog_selected, checkedCount, checkedCount) : null;
        mode.setTitle(title);

        // invalidate reruns onPrepareActionMode, so the edit item tracks the new count.
        mode.invalidate();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every catalog row with no selection or sort order; an unknown id yields null.
        CursorLoader loader = null;
        switch (id) {
            case LOADER_DATA:
                loader = new CursorLoader(getSherlockActivity(),
                        CatalogTable.CONTENT_URI,
                        DATA_PROJECTION,
                        null,
                        null,
                        null);
                break;
        }
        return loader;
    }
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_DATA:
                // The adapter and mSearchCursor are switched in the same step, so both always
                // refer to the same result set.
                mAdapter.changeCursor(data);
                mSearchCursor = data;
                mHasAtListOneSearchItem = hasAtListOneSearchItem(data);

                SherlockFragmentActivity activity = getSherlockActivity();
                // The fragment may already be detached when the load finishes, leaving no activity
                // to invalidate.
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_DATA:
                mAdapter.changeCursor(null);
                mSearchCursor = null;
                // A null cursor yields false, which hides the search item on the next menu
                // rebuild.
                mHasAtListOneSearchItem = hasAtListOneSearchItem(null);

                SherlockFragmentActivity activity = getSherlockActivity();
                if (activity != null) {
                    activity.supportInvalidateOptionsMenu();
                }
                break;
        }
    }

    /**
     * The cursor comes from getItem(position), so it is already moved to the clicked row.
     */
    private void performCatalogItemClick(long id, Cursor c) {
        if (c != null) {
            String url = c.getString(URL_INDEX);
            String openSearch = c.getString(OPEN_SEARCH_INDEX);
            String termSearch = c.getString(TERM_SEARCH_INDEX);
            mOnCatalogFragmentCallback.onCatalogItemClicked(id, url, openSearch, termSearch);
        }
    }
    /**
     * Builds three parallel arrays in cursor order from the rows that pass both filters. For
     * example, rows 1 (openSearch set), 2 (neither value) and 3 (termSearch set) with a null id
     * array give ids [1,3] and their two template pairs. If no row qualifies, or the cursor is
     * null or empty, the host receives nulls together with the query.
     */
    private void performSearch(String query, long[] catalogIds) {
        Log.d(TAG, "performSearch - query: " + query + " ids: " + Arrays.toString(catalogIds));
        if (mSearchCursor != null && mSearchCursor.moveToFirst()) {
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<String> openSearch = new ArrayList<String>();
            ArrayList<String> termSearch = new ArrayList<String>();
            do {
                long id = mSearchCursor.getLong(ID_INDEX);
                if (arrayIdsContainsId(catalogIds, id)) {
                    String os = mSearchCursor.getString(OPEN_SEARCH_INDEX);
                    String ts = mSearchCursor.getString(TERM_SEARCH_INDEX);
                    // A row is dropped only when both templates are empty; one non-empty value is
                    // enough.
                    if (!(TextUtils.isEmpty(os) && TextUtils.isEmpty(ts))) {
                        ids.add(id);
                        openSearch.add(os);
                        termSearch.add(ts);
                    }
                }
            } while (mSearchCursor.moveToNext());

            int size = ids.size();
            if (size > 0) {
                // Unboxes into a primitive array, because the callback takes long[].
                long[] idsArray = new long[size];
                for (int i = 0; i < size; i++) {
                    idsArray[i] = ids.get(i);
                }

                String[] openSearchArray = openSearch.toArray(new String[0]);
                String[] termSearchArray = termSearch.toArray(new String[0]);

                mOnCatalogFragmentCallback.onCatalogSearch(idsArray, openSearchArray, termSearchArray, query);
            } else {
                mOnCatalogFragmentCallback.onCatalogSearch(null, null, null, query);
            }
        } else {
            mOnCatalogFragmentCallback.onCatalogSearch(null, null, null, query);
        }
    }

    // A null id array means no filter: every catalog matches.
    private boolean arrayIdsContainsId(long[] ids, long id) {
        // For example, ids {3,7}: id 7 gives true and id 5 gives false. An empty array gives false
        // for every id.
        boolean r = true;
        if (ids != null) {
            r = false;
            for (long i : ids) {
                if(i == id) {
                    r = true;
                    break;
                }
            }
        }
        return r;
    }
    /**
     * Stops at the first row that has either template; a null or empty cursor gives false.
     */
    private boolean hasAtListOneSearchItem(Cursor c) {
        boolean result = false;
        if (c != null && c.moveToFirst()) {
            do {
                if (!(TextUtils.isEmpty(c.getString(OPEN_SEARCH_INDEX)) &&
                   TextUtils.isEmpty(c.getString(TERM_SEARCH_INDEX)))) {
                    result = true;
                    break;
                }
            } while (c.moveToNext());
        }
        return result;
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.opds_catalog_menu_context, menu);

            setActionModeTitle(mode);
            return true;
        }
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Edit applies to a single catalog, so it is shown only when exactly one row is
            // checked.
            menu.findItem(R.id.menu_edit).setVisible(mAdapter.getCheckedItemCount() == 1);
            return true;
        }
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            if ( R.id.menu_delete == item.getItemId() ) {
                Set<Long> set = mAdapter.getCheckedItemSet();
                mCatalogOperationManager.deleteOpdsDirectories(set);
            } else if ( R.id.menu_edit == item.getItemId() ) {
                Set<Long> set = mAdapter.getCheckedItemSet();
                if (set.size() == 1) {
                    // The set holds exactly one id here, so the loop leaves catId equal to it.
                    long catId = -1;
                    for (Long id : set) {
                        catId = id.longValue();
                    }

                    final String[] PROJECTION = {
                            "url",
                            "title",
                    };
                    // Fetches the current url and title for that row straight from the provider,
                    // rather than from the list cursor.
                    Uri uri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catId);
                    Cursor cursor = getSherlockActivity().getContentResolver().query(uri, PROJECTION, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            String url = cursor.getString(0);
                            String title = cursor.getString(1);
                            mDialogManager.showCatalogEditDialog(getString(R.string.opds_edit), catId, url, title, mOnCatalogEditDialogCallback);
                        }
                        // Closed whether or not a row was found.
                        cursor.close();
                    }
                }
            }
            // Any action item ends the mode, which returns the adapter to no-choice mode and drops
            // the selection.
            mode.finish();
            return true;
        }
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long press start a new action mode.
            mActionMode = null;
            mAdapter.setChoiceMode(ListView.CHOICE_MODE_NONE);

        }
    };

    /**
     * Keeps selection per row id in mCheckStates. The map exists only outside no-choice mode, and
     * rows toggled off stay in it as false, so the counting methods look only at true values.
     */
    private class OpdsAdapter extends CursorAdapter {

        private Drawable mFolderDrawable;
        private int mChoiceMode;
        private HashMap<Long, Boolean> mCheckStates;
        private int mCheckBackgroundColor;
        public OpdsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mFolderDrawable = context.getResources().getDrawable(R.drawable.opds_ic_folder);
            mCheckBackgroundColor = context.getResources().getColor(R.color.opds_list_item_pressed);
            mChoiceMode = ListView.CHOICE_MODE_NONE;
        }

        public void setChoiceMode(int choiceMode) {

            // Switching to no-choice mode discards every mark; switching between other modes keeps
            // the existing map.
            if (mChoiceMode != choiceMode) {
                mChoiceMode = choiceMode;
                if (mChoiceMode != ListView.CHOICE_MODE_NONE) {
                    if (mCheckStates == null) {
                        mCheckStates = new HashMap<Long, Boolean>();
                    }
                } else {
                    mCheckStates = null;
                }
            }

            // Always redraws, so checkbox visibility and backgrounds follow the mode even when it
            // did not change.
            notifyDataSetChanged();
        }
        public void setItemChecked(long id, boolean value) {
            // Ignored unless in multiple-choice mode with an open, non-empty cursor.
            if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE && getCursor() != null && !getCursor().isClosed() && getCursor().getCount() != 0) {

                Boolean oldValueB = mCheckStates.get(id);
                boolean oldValueb = (oldValueB != null) ? oldValueB.booleanValue() : false;
                mCheckStates.put(id, value);

                // Redraws only when the stored state actually changed; a missing entry counts as
                // false.
                if (oldValueb != value) {
                    notifyDataSetChanged();
                }
            }
        }
        public int getCheckedItemCount() {

            int count = 0;
            if (mCheckStates != null) {

                Collection<Boolean> values = mCheckStates.values();
                for (Boolean checked : values) {
                    if (checked.booleanValue()) {
                        count++;
                    }
                }
            }

            return count;
        }
        public Set<Long> getCheckedItemSet() {
            Set<Long> set = new HashSet<Long>();
            if (mCheckStates != null) {

                for (Long id : mCheckStates.keySet()) {
                    // Values are stored from a primitive boolean, so unboxing here never meets
                    // null.
                    if (mCheckStates.get(id)) {
                        set.add(id);
                    }
                }
            }

            return set;
        }
        long[] getCheckedItemArray() {

            // Returns null instead of an empty array; performSearch treats null as no id filter.
            long[] array = null;
            Set<Long> set = getCheckedItemSet();
            int size = set.size();
            if (size > 0) {
                array = new long[size];
                int i = 0;
                for (Long id : set) {
                    array[i] = id;
                    i++;
                }
            }

            return array;
        }
        public void performItemClick(int position, long id) {
            if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
                // Toggles the row: a missing or false entry becomes true, and true becomes false.
                final Boolean booleanChecked = mCheckStates.get(id);
                setItemChecked(id, booleanChecked != null && booleanChecked ? false : true);
            } else {
                // Outside multiple-choice mode a click opens the catalog instead of toggling it.
                performCatalogItemClick(id, (Cursor)getItem(position));
            }
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {

            // Each view stores its child views in a ViewHolder tag, so bindView avoids repeated
            // lookups.
            View v = getSherlockActivity().getLayoutInflater().inflate(R.layout.opds_list_item_checked, null);
            ViewHolder vh = new ViewHolder();
            vh.icon = (ImageView) v.findViewById(android.R.id.icon);
            vh.title = (TextView) v.findViewById(android.R.id.title);
            vh.summary = (TextView) v.findViewById(android.R.id.summary);
            vh.check = (CheckBox) v.findViewById(android.R.id.checkbox);
            v.setTag(vh);

            return v;
        }
        @Override
        public void bindView(View view, Context context, Cursor c) {

            ViewHolder vh = (ViewHolder) view.getTag();
            String url = c.getString(URL_INDEX);
            String title = c.getString(TITLE_INDEX);
            // Falls back to the url when the row has no title.
            title = title != null ? title : url;
            vh.title.setText(Util.removeHttp(title));
            vh.summary.setText(Util.removeHttp(url));

            byte[] iconArray = c.getBlob(ICON_INDEX);
            if (iconArray != null) {
                // Decodes the stored icon blob. If the bytes cannot be decoded, decodeByteArray
                // returns null and the icon is left empty.
                vh.icon.setImageBitmap(BitmapFactory.decodeByteArray(iconArray, 0, iconArray.length));
            } else {
                vh.icon.setImageDrawable(mFolderDrawable);
            }

            // Both branches set visibility and background, because views are recycled between rows
            // and modes.
            if (mChoiceMode != ListView.CHOICE_MODE_MULTIPLE) {
                vh.check.setVisibility(View.INVISIBLE);
                view.setBackgroundColor(Color.TRANSPARENT);
            } else {
                final Boolean booleanChecked = mCheckStates.get(c.getLong(ID_INDEX));
                boolean checked = booleanChecked != null ? booleanChecked : false;
                vh.check.setVisibility(View.VISIBLE);
                vh.check.setChecked(checked);
                view.setBackgroundColor(checked ? mCheckBackgroundColor : Color.TRANSPARENT);
            }
        }
    }

    private static class ViewHolder {
        TextView title;
        TextView summary;
        ImageView icon;
        CheckBox check;
    }
    /**
     * Implemented by the host activity. A search receives parallel arrays, or nulls when no
     * catalog qualifies.
     */
    public interface OnCatalogFragmentCallback {
        public void onCatalogItemClicked(long catalogId, String url, String openSearch, String termSearch);
        public void onCatalogSearch(long[] catalogIds, String[] openSearch, String[] termSearch, String query);
    }
}
