/*
 * Lists directory paths from either the white list or the black list of a scan-directory
 * preference owned by the host activity, which must implement IScanDirectoryPreferenceManager.
 * onAttach registers a change listener and onDetach removes it; each change rebuilds the adapter
 * from the chosen list, turned into sorted absolute paths. Every row carries a state button whose
 * tag is its path. A click either edits the preference and refreshes the list, or opens a
 * confirmation dialog when the directory has subdirectories of the same kind.
 */
package com.cyvevo.bookstall.simpleandroid.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.ToastDialog;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class ScanListFragment extends SherlockListFragment {

    /**
     * Argument key that picks the list. The listener reads it through getArguments, so the
     * fragment has to be created through newInstance.
     */
    private static final String ARG_WHITE_LIST = "arg.white.list";

    /**
     * A value of true shows the white list and false shows the black list.
     */
    public static ScanListFragment newInstance(boolean whiteList) {

        ScanListFragment frag = new ScanListFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_WHITE_LIST, whiteList);
        frag.setArguments(args);
        return frag;
    }

    private final static String TAG = ScanListFragment.class.getSimpleName();

    /**
     * Collecting into a TreeSet sorts the rows by path and drops duplicate paths. A null source
     * gives an empty set, which shows an empty list.
     */
    private Set<String> convert(Set<File> source) {
        Set<String> set = new TreeSet<String>();
        if (source != null) {
            for (File f : source) {
                set.add(f.getAbsolutePath());
            }
        }
        return set;
    }

    private IScanDirectoryPreferenceManager mPreferenceManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement the manager
        // interface. Registration happens here so that updates only arrive while the fragment is
        // attached.
        mPreferenceManager = (IScanDirectoryPreferenceManager) activity;
        mPreferenceManager.registerScanDirectoryPreferenceChangeListener(mPreferenceListener);
    }

    @Override
    public void onDetach() {
        // Undoes the registration from onAttach before the activity reference goes stale.
        mPreferenceManager.unregisterScanDirectoryPreferenceChangeListener(mPreferenceListener);
        super.onDetach();
    }

    /**
     * Ignores its directory and type arguments and reloads the whole list. It does nothing until
     * onCreateView has made the adapter, or while the manager has no preference.
     */
    private IScanDirectoryPreferenceChangeListener mPreferenceListener = new IScanDirectoryPreferenceChangeListener() {

        @Override
        public void onScanDirectoryPreferenceChanged(File directory, ScanDirectoryPreference.ScanDirectoryType type) {
            if (mAdapter != null && mPreferenceManager.getScanDirectoryPreference() != null) {
                mAdapter.updateData(getArguments().getBoolean(ARG_WHITE_LIST) ? convert(mPreferenceManager.getScanDirectoryPreference().getWhiteList()) : convert(mPreferenceManager.getScanDirectoryPreference().getBlackList()));
            }
        }
    };

    private DirAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter starts empty and fills on the first preference change or the first
        // notifyDataSetChanged call.
        mAdapter = new DirAdapter();
        setListAdapter(mAdapter);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setSelector(R.drawable.sa_main_dark_selector);
        getListView().setScrollingCacheEnabled(false);
        getListView().setAlwaysDrawnWithCacheEnabled(false);
        getListView().setFastScrollEnabled(true);
    }

    /**
     * Refreshes by calling the listener with null arguments, which are safe here only because the
     * listener never reads them.
     */
    public void notifyDataSetChanged() {
        if (mAdapter != null)
            mPreferenceListener.onScanDirectoryPreferenceChanged(null, null);
    }

    /**
     * Click handler for each row's state button. Every path returns the state it was given
     * unchanged; the list refresh is what shows any edit.
     */
    private StateButton.OnStateButtonStateChangeListener mOnStateButtonStateChangeListener = new StateButton.OnStateButtonStateChangeListener() {

        @Override
        public void onStatesButtonStateChanged(View stateButton, int state) {
        }

        @Override
        public int onStateButtonStateClicked(View stateButton, int state) {
            // The path comes from the tag that getView sets on each bind.
            String path = (String) stateButton.getTag();
            ScanDirectoryPreference mScanDirPreference = (ScanDirectoryPreference) mPreferenceManager.getScanDirectoryPreference();
            if (!TextUtils.isEmpty(path) && mScanDirPreference != null) {
                File dir = new File(path);
                // LIGHT is handled like WHITE and DARK like BLACK.
                switch (mScanDirPreference.getType(dir)) {
                case LIGHT:
                case WHITE:
                    // With no white subdirectory, a plain directory is removed from the white
                    // list. A mount point is added to the black list instead.
                    if (!mScanDirPreference.containsWhiteSubdirectory(dir)) {
                        if (!ScanDirectoryPreference.isMountPoint(dir)) {
                            mScanDirPreference.removeWhiteDirectory(dir);
                            notifyDataSetChanged();
                            return state;
                        } else {
                            mScanDirPreference.addBlackDirectory(dir);
                            notifyDataSetChanged();
                            return state;
                        }
                    }
                    break;
                case DARK:
                case BLACK:
                    // Mirrors the white case: a plain directory leaves the black list, and a mount
                    // point is added to the white list.
                    if (!mScanDirPreference.containsBlackSubdirectory(dir)) {
                        if (!ScanDirectoryPreference.isMountPoint(dir)) {
                            mScanDirPreference.removeBlackDirectory(dir);
                            notifyDataSetChanged();
                            return state;
                        } else {
                            mScanDirPreference.addWhiteDirectory(dir);
                            notifyDataSetChanged();
                            return state;
                        }
                    }
                    break;
                default:
                }
                // directory has subdirectories of the same kind: ask before resetting them
                Bundle b = new Bundle();
                // A type that matches no case also reaches this point. The dialog receives the
                // absolute path under the key "directory".
                b.putString("directory", dir.getAbsolutePath());
                ToastDialog.newInstance(501, null, getText(R.string.scan_settings_reset_subdirs), android.R.string.cancel, android.R.string.ok, 0, b).show(getFragmentManager(), TAG);
                if (getArguments().getBoolean(ARG_WHITE_LIST)) {
                }
            }
            return state;
        }
    };

    /**
     * Caches a row's views so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        private TextView title;
        private StateButton state;
    }

    private class DirAdapter extends BaseAdapter {

        /**
         * Root of external storage, used only to shorten the paths shown in rows.
         */
        private final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        @SuppressLint("SdCardPath")
        private final String SDCARD = "/sdcard";

        private final String[] DUMMY_DATA = new String[] {};

        /**
         * Every row's button is set to this white state, whichever list is shown.
         */
        private final int WHITE_STATE = StateButtonUtil.toStateButtonState(ScanDirectoryPreference.ScanDirectoryType.WHITE);

        /**
         * Never null, so getCount is 0 before the first update.
         */
        private String[] mData = DUMMY_DATA;

        private DirAdapter() {
        }

        void updateData(Set<String> data) {
            // Passing the shared zero-length array makes toArray allocate a correctly sized array
            // in TreeSet order; null data falls back to empty.
            mData = data != null ? data.toArray(DUMMY_DATA) : DUMMY_DATA;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.length;
        }

        @Override
        public Object getItem(int position) {
            return mData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.sa_dlg_scan_list_item, null);
                convertView.setBackgroundColor(Color.TRANSPARENT);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.state = (StateButton) convertView.findViewById(R.id.state);
                // The listener is attached once, when the row is inflated, and recycled rows keep
                // it.
                holder.state.setOnStateButtonStateChangeListener(mOnStateButtonStateChangeListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // replace swaps every occurrence. For example, with a root of /storage/emulated/0, the
            // path /storage/emulated/0/Books is shown as /sdcard/Books.
            holder.title.setText(mData[position].replace(SDCARD_PATH, SDCARD));
            holder.state.setState(WHITE_STATE);
            // The tag is reset on every bind so a recycled button reports its current row's path
            // to the click handler.
            holder.state.setTag(mData[position]);
            return convertView;
        }
    }
}
