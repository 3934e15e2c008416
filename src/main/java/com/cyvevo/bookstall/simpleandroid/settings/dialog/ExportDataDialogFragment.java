/*
 * Shows a dialog where the user names a backup file and sees its target folder. OK and
 * folder-selection clicks go to the host activity, which must implement the callback interface.
 * The nested Model rebuilds this dialog after the folder picker closes, reading the typed name
 * back from the picker's data bundle. The folder and the name travel in the fragment arguments,
 * and the typed name survives recreation through the saved state.
 */
package com.cyvevo.bookstall.simpleandroid.settings.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.settings.Util;
import com.cyvevo.settings.AppSettings;

public class ExportDataDialogFragment extends SherlockDialogFragment implements View.OnClickListener,
        TextWatcher {

    public interface OnExportDataDialogFragmentCallback {

        void onExportDataDialogFragmentOkClicked(Dialog dialog, String path /* folder path */,
                String filename);

        void onExportDataDialogFragmentSelectFolderClicked(Dialog dialog, String path /* folder path */,
                String filename);
    }

    /**
     * Handles the folder picker's result by showing a fresh export dialog. The picker's data
     * bundle must hold the typed name under "export.filename". Both methods return true so the
     * picker dismisses itself.
     */
    public static class Model implements FolderSelectDialogFragment.OnFolderSelectDialogFragmentCallback {

        private FragmentManager manager;

        public Model(FragmentManager manager) {
            this.manager = manager;
        }

        @Override
        public boolean onFolderSelectDialogFragmentOk(String dirpath, String who, Bundle data) {
            // The chosen folder is stored as the new default before the dialog reopens.
            AppSettings.ExportImport.putFolder(dirpath);
            String filename = data.getString("export.filename");
            ExportDataDialogFragment dlg = ExportDataDialogFragment.newInstance(dirpath, filename);
            dlg.show(manager, ExportDataDialogFragment.WHO);
            return true;
        }

        @Override
        public boolean onFolderSelectDialogFragmentCancel(String dirpath, String who, Bundle data) {
            // On cancel the last stored folder is used, not the path the picker reports.
            String folder = AppSettings.ExportImport.getFolder();
            String filename = data.getString("export.filename");
            ExportDataDialogFragment dlg = ExportDataDialogFragment.newInstance(folder, filename);
            dlg.show(manager, ExportDataDialogFragment.WHO);
            return true;
        }
    }

    /**
     * Rejects a whole inserted chunk if any character is not a letter, a digit, '-' or '_'.
     * Pasting "my book" inserts nothing, while typing "my_book" is kept. Returning null accepts
     * the input unchanged.
     */
    private static class FilenameInputFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                if (Character.isLetterOrDigit(ch) || ch == CH1 || ch == CH2) {
                    continue;
                }
                return EMPTY;
            }
            return null;
        }
    }

    private static final String ARG_FILENAME = "arg.filename";

    private static final String ARG_PATH = "arg.path";
    private static final char CH1 = '-', CH2 = '_';
    private static final String EMPTY = "";

    public static ExportDataDialogFragment newInstance(String path, String filename) {
        ExportDataDialogFragment frag = new ExportDataDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_FILENAME, filename);
        frag.setArguments(args);
        return frag;
    }

    public static final String WHO = "dlg.export";

    private OnExportDataDialogFragmentCallback mCallback;
    private EditText mFilenameEdit;
    private View mOkButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the callback.
        mCallback = (OnExportDataDialogFragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Cyvevo_Theme_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sa_dlg_export_data, null);

        TextView titleTextView = (TextView) v.findViewById(R.id.sa_include_dlg_title);
        titleTextView.setText(R.string.dlg_export_data_title);

        // The label shows the shortened path, while the callbacks receive the raw argument path.
        String path = Util.getFormatedPath(getArguments().getString(ARG_PATH));

        TextView filenameTextView = (TextView) v.findViewById(R.id.sa_include_title);
        filenameTextView.setText(path);

        mFilenameEdit = (EditText) v.findViewById(R.id.sa_dlg_export_filename);

        mOkButton = v.findViewById(R.id.sa_include_btn_ok);
        mOkButton.setOnClickListener(this);
        v.findViewById(R.id.sa_dlg_export_select_folder_btn).setOnClickListener(this);
        v.findViewById(R.id.sa_include_btn_cancel).setOnClickListener(this);
        // The filter and the watcher are attached before setText below. The initial name therefore
        // passes through the filter too, and the OK button's enabled state matches it.
        mFilenameEdit.setFilters(new InputFilter[] {
                new FilenameInputFilter()
        });
        mFilenameEdit.addTextChangedListener(this);

        String filename = null;
        // A name saved on recreation wins over the one passed at creation.
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString(ARG_FILENAME);
        }
        if (filename == null) {
            filename = getArguments().getString(ARG_FILENAME);
        }

        mFilenameEdit.setText(filename);
        // Places the cursor after the last character.
        mFilenameEdit.setSelection(mFilenameEdit.getText().length());
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_FILENAME, mFilenameEdit.getText().toString());
    }

    @Override
    public void onClick(View v) {
        final int id1 = v.getId();
        // OK and select-folder do not dismiss; the dialog is passed so the host can close it. Any
        // other registered view, which is the cancel button, dismisses.
        if (R.id.sa_include_btn_ok == id1) {
            mCallback.onExportDataDialogFragmentOkClicked(getDialog(), getArguments().getString(ARG_PATH),
                    mFilenameEdit.getText().toString());
        } else if (R.id.sa_dlg_export_select_folder_btn == id1) {
            mCallback.onExportDataDialogFragmentSelectFolderClicked(getDialog(),
                    getArguments().getString(ARG_PATH),
                    mFilenameEdit.getText().toString());
        } else {
            dismiss();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty name disables OK.
        mOkButton.setEnabled(!TextUtils.isEmpty(s.toString()));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
