/*
 * Lets the user browse the file system for a directory, with the adapter holding the current
 * directory. Tapping a list entry descends, the parent row ascends, and typing a path in the
 * current-path field jumps to the nearest existing directory. Each move refreshes the path field
 * and the parent row. OK reports the current directory and cancel reports the starting path to the
 * host activity, which must implement the callback. Both pass the caller's tag and data bundle
 * through untouched, and the callback's return value decides whether the dialog dismisses.
 */
package com.cyvevo.bookstall.simpleandroid.settings.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.folder.FolderAdapter;

import java.io.File;

public class FolderSelectDialogFragment extends SherlockDialogFragment implements OnEditorActionListener {

    /**
     * Return true to let the dialog dismiss itself after the button click.
     */
    public interface OnFolderSelectDialogFragmentCallback {

        boolean onFolderSelectDialogFragmentCancel(String filepath, String who, Bundle data);

        boolean onFolderSelectDialogFragmentOk(String filepath, String who, Bundle data);
    }

    private static final String ARG_DATA = "arg.data";

    private static final String ARG_FILEPATH = "arg.filepath";

    private static final String ARG_WHO = "arg.who";

    public static FolderSelectDialogFragment newInstance(String filepath, String who, Bundle data) {
        FolderSelectDialogFragment dlg = new FolderSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILEPATH, filepath);
        args.putString(ARG_WHO, who);
        args.putBundle(ARG_DATA, data);
        dlg.setArguments(args);
        return dlg;
    }

    public static final String WHO = "dlg.folder_select";

    private OnFolderSelectDialogFragmentCallback mCallback;
    private TextView mCurrentTextView1;
    private FolderAdapter mDirAdapter;
    private ListView mDirListView;
    /**
     * Cancel reports the original starting path, and OK reports the directory now shown, falling
     * back to "/" when the adapter has none. Only these two buttons use this listener, and the
     * dialog stays open when the callback returns false.
     */
    private OnClickListener mOnButtonClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final int id1 = v.getId();
            boolean dismiss = true;
            Bundle args = getArguments();
            if (R.id.sa_include_btn_cancel == id1) {
                dismiss = mCallback.onFolderSelectDialogFragmentCancel(args.getString(ARG_FILEPATH),
                        args.getString(ARG_WHO), args.getBundle(ARG_DATA));
            } else if (R.id.sa_include_btn_ok == id1) {
                File dir = mDirAdapter.getCurrentDir();
                if (dir == null) {
                    dir = new File("/");
                }
                dismiss = mCallback.onFolderSelectDialogFragmentOk(dir.getAbsolutePath(),
                        args.getString(ARG_WHO),
                        args.getBundle(ARG_DATA));
            }
            if (dismiss) {
                dismiss();
            }
        }
    };

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            // Adapter items are File objects, and the tapped one becomes the current directory
            // before both views refresh.
            File file = (File) mDirAdapter.getItem(position);
            mDirAdapter.setCurrentDir(file);
            updateCurrentView();
            updateParrentView();
        }
    };
    private OnClickListener mOnParrentClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Moves to the adapter's parent directory, then refreshes the path field and the
            // parent row.
            File parrent = mDirAdapter.getParrentDir();
            mDirAdapter.setCurrentDir(parrent);
            updateCurrentView();
            updateParrentView();
        }
    };
    private View mParrentLayout;
    private View mParrentLayoutDivider;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (OnFolderSelectDialogFragmentCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Cyvevo_Theme_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sa_dlg_folder_select, null);

        TextView titleTextView = (TextView) v.findViewById(R.id.sa_include_dlg_title);
        titleTextView.setText(R.string.dlg_folder_select_title);

        String filename;
        // A path saved on recreation wins over the starting argument. new File throws
        // NullPointerException if neither source supplies one.
        if (savedInstanceState != null) {
            filename = savedInstanceState.getString(ARG_FILEPATH);
        } else {
            filename = getArguments().getString(ARG_FILEPATH);
        }

        mDirAdapter = new FolderAdapter(getSherlockActivity(), new File(filename));
        mDirAdapter.update();

        mDirListView = (ListView) v.findViewById(android.R.id.list);
        mDirListView.setAdapter(mDirAdapter);
        mDirListView.setOnItemClickListener(mOnItemClickListener);

        // The path field sits inside an included layout, hence the nested lookup. Pressing Done in
        // it triggers onEditorAction.
        mCurrentTextView1 = (TextView) v.findViewById(R.id.sa_dlg_folder_select_current).findViewById(
                android.R.id.text1);
        mCurrentTextView1.clearFocus();
        mCurrentTextView1.setOnEditorActionListener(this);
        // updateCurrentView and updateParrentView need the adapter and their views assigned first,
        // so this order in onCreateView matters.
        updateCurrentView();

        mParrentLayout = v.findViewById(R.id.sa_dlg_folder_select_parrent);
        mParrentLayout.setOnClickListener(mOnParrentClickListener);
        mParrentLayout.setClickable(true);

        mParrentLayoutDivider = v.findViewById(R.id.sa_dlg_folder_select_parrent_deliver);
        updateParrentView();

        v.findViewById(R.id.sa_include_btn_ok).setOnClickListener(mOnButtonClickListener);
        v.findViewById(R.id.sa_include_btn_cancel).setOnClickListener(mOnButtonClickListener);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the directory being browsed rather than the starting path, so recreation resumes
        // where the user was.
        outState.putString(ARG_FILEPATH, mDirAdapter.getCurrentDir().getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        setWindowLayoutParams();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setWindowLayoutParams();
    }

    /**
     * Sizes the window as a percentage of the screen taken from integer resources. A
     * 1080-pixel-wide screen with a value of 90 gives 972 pixels, truncated by integer division.
     * It runs on resume and on configuration change, so the size follows rotation.
     */
    private void setWindowLayoutParams() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getSherlockActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int width = (metrics.widthPixels * getResources().getInteger(R.integer.sa_scan_dialog_width)) / 100;
        final int height = (metrics.heightPixels * getResources().getInteger(R.integer.sa_scan_dialog_height)) / 100;
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogWindow.getAttributes());
        lp.width = width;
        lp.height = height;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Shows the current directory's absolute path, or "/" when there is none. When the field is
     * editable, the cursor moves to the end.
     */
    private void updateCurrentView() {
        File file = mDirAdapter.getCurrentDir();
        String filename = "";
        String filepath;
        if (file != null) {
            filename = file.getName();
        }
        if (file != null) {
            filepath = file.getAbsolutePath();
        } else {
            filepath = "/";
        }
        mCurrentTextView1.setText(filepath);
        if (mCurrentTextView1 instanceof EditText) {
            ((EditText) mCurrentTextView1).setSelection(filepath.length(), filepath.length());
        }
    }

    /**
     * The parent row and its divider are hidden together when the adapter reports no parent
     * directory.
     */
    private void updateParrentView() {
        if (mDirAdapter.hasParrentDir()) {
            mParrentLayoutDivider.setVisibility(View.VISIBLE);
            mParrentLayout.setVisibility(View.VISIBLE);
        } else {
            mParrentLayoutDivider.setVisibility(View.GONE);
            mParrentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Bundle args = getArguments();
        mCallback.onFolderSelectDialogFragmentCancel(args.getString(ARG_FILEPATH),
                args.getString(ARG_WHO), args.getBundle(ARG_DATA));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            CharSequence filepath = v.getText();
            // Null or empty input means the root. A path without a leading slash is made absolute,
            // so "sdcard/x" becomes "/sdcard/x".
            if (filepath == null) {
                filepath = "/";
            } else if (filepath.length() == 0) {
                filepath = "/";
            } else if (filepath.charAt(0) != '/') {
                filepath = "/" + filepath;
            }
            // walk up to the nearest existing directory
            File file = new File(filepath.toString());
            // Take input "/sdcard/missing/deeper" where only "/sdcard" exists below the root. The
            // loop tests "/sdcard/missing/deeper", then "/sdcard/missing", and stops at "/sdcard".
            for (; file != null && !(file.exists() && file.isDirectory()); file = file
                    .getParentFile())
                ;

            // The file is null here only if even the root failed the existence and directory
            // check.
            if (file == null) {
                file = new File("/");
            }
            // Focus is cleared and the soft keyboard hidden before the list moves to the new
            // directory.
            v.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            
            mDirAdapter.setCurrentDir(file);
            updateCurrentView();
            updateParrentView();
            // Returning true consumes Done, so the keyboard takes no default action.
            handled = true;
        }

        return handled;
    }

}
