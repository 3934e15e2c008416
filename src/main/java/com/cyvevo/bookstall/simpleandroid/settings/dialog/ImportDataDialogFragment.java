/*
 * Shows the backup files found in a folder as a single-choice list of names without their
 * extension. OK and folder-selection clicks go to the host activity, which must implement the
 * callback. A data bundle from the caller carries the title resource id and the selected name.
 * Each click and each save updates it, so the choice survives recreation and the trip through the
 * folder picker. The nested Model rebuilds this dialog from the picker's result by listing the
 * chosen or stored folder.
 */
package com.cyvevo.bookstall.simpleandroid.settings.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.settings.Util;
import com.cyvevo.settings.AppSettings;

import java.io.File;

public class ImportDataDialogFragment extends SherlockDialogFragment implements View.OnClickListener {

    public interface OnImportDataDialogFragmentCallback {

        void onImportDataDialogFragmentOkClicked(Dialog dialog, String path /* folder path */,
                String fileNameWithoutExtension, Bundle addData);

        void onImportDataDialogFragmentSelectFolderClicked(Dialog dialog, String path /* folder path */,
                Bundle addData);
    }

    /**
     * Each picker outcome lists the backups again and shows this dialog with the same data bundle.
     * A previously selected name is therefore checked again if it is still present. Both methods
     * return true so the picker dismisses.
     */
    public static class Model implements FolderSelectDialogFragment.OnFolderSelectDialogFragmentCallback {

        private FragmentManager manager;

        public Model(FragmentManager manager) {
            this.manager = manager;
        }

        @Override
        public boolean onFolderSelectDialogFragmentOk(String dirpath, String who, Bundle data) {
            // The chosen folder becomes the stored default.
            AppSettings.ExportImport.putFolder(dirpath);
            File[] files = Util.listFiles(dirpath);
            String[] filenames = Util.cutExtensionFilenameList(files);
            ImportDataDialogFragment dlg = ImportDataDialogFragment.newInstance(dirpath, filenames, data);
            dlg.show(manager, WHO);
            return true;
        }

        @Override
        public boolean onFolderSelectDialogFragmentCancel(String dirpath, String who, Bundle data) {
            // Cancel falls back to the stored folder rather than the path the picker reports.
            String folder = AppSettings.ExportImport.getFolder();
            File[] files = Util.listFiles(folder);
            String[] filenames = Util.cutExtensionFilenameList(files);
            ImportDataDialogFragment dlg = ImportDataDialogFragment.newInstance(folder, filenames, data);
            dlg.show(manager, WHO);
            return true;
        }
    }

    public static final String ARG_DATA_ACTION = "arg.data.import_action";
    /**
     * param R.string
     */
    public static final String ARG_DATA_TITLE = "arg.data.import_title";

    /**
     * get selected filename
     */
    public static final String ARG__DATA_SELECTED_FILENAME = "arg.data.selected_filename";

    private static final String ARG_DATA = "arg.data";

    private static final String ARG_FILENAMES = "arg.filenames";

    /**
     * On OK, the folder path is also copied into the data bundle under this key.
     */
    public static final String ARG_PATH = "arg.path";

    public static ImportDataDialogFragment newInstance(String path, String[] filenames, Bundle data) {
        ImportDataDialogFragment frag = new ImportDataDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putStringArray(ARG_FILENAMES, filenames);
        // A missing data bundle is replaced by an empty one, so later reads of it from the
        // arguments are non-null.
        args.putBundle(ARG_DATA, data != null ? data : (data = new Bundle()));
        frag.setArguments(args);
        return frag;
    }

    public static final String WHO = "dlg.import";

    private OnImportDataDialogFragmentCallback mCallback;
    private ListView mListView;
    private View mOkButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (OnImportDataDialogFragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Cyvevo_Theme_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle data;
        // Saved state holds the data bundle with the last selection, so it wins over the
        // arguments.
        if (savedInstanceState != null) {
            data = savedInstanceState.getBundle(ARG_DATA);
        } else {
            data = getArguments().getBundle(ARG_DATA);
        }
        View v = inflater.inflate(R.layout.sa_dlg_import_data, null);

        TextView titleTextView = (TextView) v.findViewById(R.id.sa_include_dlg_title);
        // The data bundle must hold a string resource id under the title key; getInt yields 0 when
        // the key is absent.
        titleTextView.setText(data.getInt(ARG_DATA_TITLE));

        // The path is shortened for display only; the callbacks receive the raw argument path.
        String path = Util.getFormatedPath(getArguments().getString(ARG_PATH));

        TextView filenameTextView = (TextView) v.findViewById(R.id.sa_include_title);
        filenameTextView.setText(path);

        v.findViewById(R.id.sa_dlg_import_select_folder_btn).setOnClickListener(this);
        v.findViewById(R.id.sa_include_btn_cancel).setOnClickListener(this);

        mOkButton = v.findViewById(R.id.sa_include_btn_ok);
        mOkButton.setOnClickListener(this);

        View emptyView = v.findViewById(android.R.id.empty);
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        String[] filenames = getArguments().getStringArray(ARG_FILENAMES);
        // With no backups the empty view shows and mListView stays null, so getSelectedFilename
        // returns null.
        if (filenames == null || filenames.length == 0) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(),
                    R.layout.sa_dlg_import_list_item,
                    android.R.id.text1, filenames);
            listView.setAdapter(adapter);

            String selectedFilename = data.getString(ARG__DATA_SELECTED_FILENAME);

            // Checks the entry whose name equals the remembered one. With names {"a","b"} and "b"
            // remembered, position 1 is checked.
            if (selectedFilename != null) {
                for (int i = filenames.length - 1; i >= 0; i--) {
                    if (filenames[i].equals(selectedFilename)) {
                        listView.setItemChecked(i, true);
                        break;
                    }
                }
            }
            mListView = listView;
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current selection into the argument data bundle, then saves that bundle so
        // onCreateView can restore the choice.
        Bundle data = getArguments().getBundle(ARG_DATA);
        data.putString(ARG__DATA_SELECTED_FILENAME, getSelectedFilename());
        outState.putBundle(ARG_DATA, data);
    }

    @Override
    public void onClick(View v) {
        final int id1 = v.getId();
        if (R.id.sa_include_btn_ok == id1) {
            // The selected name is null when nothing is checked. OK does not dismiss and leaves
            // that to the host, which receives the dialog.
            String selectedFileName = getSelectedFilename();
            Bundle data = getArguments().getBundle(ARG_DATA);
            data.putString(ARG_PATH, getArguments().getString(ARG_PATH));
            data.putString(ARG__DATA_SELECTED_FILENAME, selectedFileName);

            mCallback.onImportDataDialogFragmentOkClicked(getDialog(), getArguments().getString(ARG_PATH),
                    selectedFileName, data);
        } else if (R.id.sa_dlg_import_select_folder_btn == id1) {
            // Remembers the selection so it can be checked again when the Model rebuilds the
            // dialog.
            Bundle data = getArguments().getBundle(ARG_DATA);
            data.putString(ARG__DATA_SELECTED_FILENAME, getSelectedFilename());
            mCallback.onImportDataDialogFragmentSelectFolderClicked(getDialog(),
                    getArguments().getString(ARG_PATH),
                    data);
        } else {
            // Any other registered view, which is the cancel button, just dismisses.
            dismiss();
        }
    }

    /**
     * Returns the name at the checked position. It returns null if the list is absent, nothing is
     * checked (position -1), or the position falls outside the array.
     */
    private String getSelectedFilename() {
        String selectedFileName;
        String[] filenames = getArguments().getStringArray(ARG_FILENAMES);
        int pos = mListView != null ? mListView.getCheckedItemPosition() : -1;
        selectedFileName = pos >= 0 && filenames != null && pos < filenames.length ? filenames[pos] : null;
        return selectedFileName;
    }

}
