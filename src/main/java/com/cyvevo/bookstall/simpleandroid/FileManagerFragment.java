/*
 * Fragment that browses folders, opens a tapped book file, and deletes a batch of files with an
 * undo step. In normal mode a tap opens a folder or launches a reader. A long press starts an
 * action mode and rebuilds the adapter in multiple choice, where taps toggle checks. Delete puts
 * the checked paths in mDeleteFileList, which hides them from listings. The files are removed when
 * the undo popup is dismissed without undo. Each change of choice mode goes through setAdapter,
 * which builds a fresh adapter and keeps the scroll position, and the folder callback saves the
 * current folder in preferences.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.ActionMode.Callback;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.FileManagerAdapter.OnFolderOperationCallback;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class FileManagerFragment extends SherlockListFragment implements
		IPageFragmentOperation, OnItemClickListener, OnItemLongClickListener, OnClickListener {

	private static final String CLASS_NAME = "FileManagerFragment::";
	private static final String KEY_CURRENT_FOLDER = "currentFolder";

	private static final String TAG = "BookStall";

	public static FileManagerFragment newInstance(Bundle b) {
		FileManagerFragment fragment = new FileManagerFragment();
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public boolean setSize(int selected_page, ContentContext cont_context, boolean scroll_to_top) {
		return false;
	}

	/**
	 * Finishing the action mode reaches onDestroyActionMode, which rebuilds the list itself;
	 * otherwise the list is rebuilt here directly, so both paths end in CHOICE_MODE_NONE.
	 */
	@Override
	public void handleFilterOrSorting(boolean forceLoad) {
		if (mActionMode != null) {
			mActionMode.finish();
		} else {
			setAdapter(ListView.CHOICE_MODE_NONE);
		}
	}
	
	private View mUpPanel;
	private View mBackView;
	private TextView mBackTitle;
	private PopupWindow mUndoPopup;
	/**
	 * Paths waiting for deletion behind the undo popup; they are passed to each new adapter so
	 * they stay hidden.
	 */
	private ArrayList<String> mDeleteFileList;
    private SharedPreferences mPrefs;
	private FileManagerAdapter mAdapter;
	private ActionMode mActionMode;
	private String[] mSupportedExtensions;

	/**
	 * Saves the folder. At the filesystem root, where getParent is null, it hides the up panel and
	 * shows the full path. For example, "/sdcard/Books" gives the title "Books" with the panel
	 * visible, while "/" hides the panel and shows "/".
	 */
	private OnFolderOperationCallback mFolderOperationCallback = new OnFolderOperationCallback() {
		@Override
		public void onFolderOpened(String absolutPath) {
			mPrefs.edit().putString(KEY_CURRENT_FOLDER, absolutPath).commit();
			File file = new File(absolutPath);
			String parentPath = file.getParent();
			mUpPanel.setVisibility(parentPath == null ? View.GONE : View.VISIBLE);
			String backTitle = parentPath == null ? absolutPath : file.getName();
			mBackTitle.setText(backTitle);
		}
	};

	private Callback mActionModeCallback = new Callback() {
		// Set by the undo button and read by the dismiss listener, to tell undo apart from any
		// other dismissal, such as an outside touch.
		private boolean mUndoClicked;

		// Called when the action mode is created; startActionMode() was called
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.sa_menu_file_mngr_context, menu);
			setActionModeTitle(mode);
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Clears any pending deletion each time the mode is shown, so a new selection starts
			// with nothing hidden.
			mDeleteFileList = null;
			return true;
		}

		// Called when the user selects a contextual menu item
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:
					// Absolute paths of the checked file rows.
					final ArrayList<String> checkedFilePathes = mAdapter.getCheckedItemList();
					if (!checkedFilePathes.isEmpty()) {
						mDeleteFileList = checkedFilePathes;
						final LayoutInflater inflater = getSherlockActivity().getLayoutInflater();
						final View popupView = inflater.inflate(R.layout.sa_file_mngr_undo_panel, null);
						final TextView undoTitle = (TextView) popupView.findViewById(android.R.id.text1);
						final int size = checkedFilePathes.size();
						undoTitle.setText(getString(R.string.items_deleted, size));
						final View undoButton = popupView.findViewById(android.R.id.button1);
						undoButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mUndoPopup != null) {
									mUndoClicked = true; // must be set before dismiss(), which calls onDismiss
									mUndoPopup.dismiss();
									mUndoPopup = null;
								}
							}
						});
						mUndoPopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						mUndoPopup.setOutsideTouchable(true);
						// A background drawable, even an empty one, is set so that
						// setOutsideTouchable can dismiss the popup on outside touches.
						mUndoPopup.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(),
								(Bitmap) null));
						mUndoPopup.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss() {
								// Undo clears the pending list and rebuilds the adapter, so the
								// hidden files appear again.
								if (mUndoClicked) {
									mDeleteFileList = null;
									mUndoClicked = false;
									setAdapter(ListView.CHOICE_MODE_NONE);
								} else {
									// delete
									ArrayList<String> files = mAdapter.getDeleteFileList();
									int deletedCount = deleteFiles(files);
									if (deletedCount > 0) {
										GlobalUtils.relaunchBookscannerServiceForce(GlobalUtils.getApplication());
									}
									final String deletedMsg = getString(R.string.deleted_files, deletedCount,
											(files == null ? 0 : files.size()));
									Toast.makeText(getSherlockActivity(), deletedMsg, Toast.LENGTH_SHORT).show();
									mDeleteFileList = null;
									setAdapter(ListView.CHOICE_MODE_NONE);
								}
							}
						});
						// Shown at the bottom centre of the window; mBackView only supplies the
						// window to attach to.
						mUndoPopup.showAtLocation(mBackView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					}
					break;
				default:
					break;
			}
			// Action picked, so close the CAB
			mode.finish();
			return true;
		}
		
		// Counts only successful File.delete calls; a null list deletes nothing, returns 0 and
		// sends no tracking event.
		private int deleteFiles(ArrayList<String> paths) {
			int deletedCount = 0;
			if (paths != null) {
				GA_TrackerCommands.buttonPress(GA_TrackerName.Library_DeleteBooks);
				for (String path : paths) {
					File file = new File(path);
					if (file.delete()) {
						deletedCount ++;
					}
				}
			}
			return deletedCount;
		}

		// Called when the user exits the action mode
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared before the rebuild so that the next long press can start a new action mode.
			mActionMode = null;
			setAdapter(ListView.CHOICE_MODE_NONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = getSherlockActivity().getPreferences(Context.MODE_PRIVATE);
		initSupportedExtensions();
	}

	/**
	 * Prefixes each global extension with a dot and adds ".acsm" last; for example {"epub","fb2"}
	 * becomes {".epub",".fb2",".acsm"}.
	 */
	private void initSupportedExtensions() {
		String[] supportedExtentions = GlobalUtils.getSupportedExtentions();
		String[] supportedExtentions2 = new String[supportedExtentions.length + 1];
		for (int index = supportedExtentions.length - 1; index >= 0; --index) {
			supportedExtentions2[index] = "." + supportedExtentions[index];
		}
		supportedExtentions2[supportedExtentions.length] = ".acsm";
		mSupportedExtensions = supportedExtentions2;
	}

	@Override
	public void onFragmentSelected() {
	}

	@Override
	public IRefreshController getRefreshController() {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.sa_file_mngr_fragment, null);
		mUpPanel = view.findViewById(R.id.sa_file_mngr_up_panel);
		mBackView = view.findViewById(R.id.sa_file_mngr_up_btn);
		mBackView.setOnClickListener(this);
		mBackTitle = (TextView) view.findViewById(R.id.sa_file_mngr_up_title);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Invalidate the options menu
		getActivity().supportInvalidateOptionsMenu();
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		setAdapter(ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Does nothing before the view exists. The folder comes from the old adapter, else from
	 * preferences, else from the external storage root. A folder that no longer exists falls back
	 * to that root. A new adapter is needed because the choice mode is fixed at construction.
	 */
	void setAdapter(int choiceMode) {
		if (getView() != null) {
			String currentFolder;
			if (mAdapter != null) { // already was set adapter
				currentFolder = mAdapter.getCurrentFolder();
			} else {
				currentFolder = mPrefs.getString(KEY_CURRENT_FOLDER, Environment.getExternalStorageDirectory()
						.getAbsolutePath());
			}
			if (!new File(currentFolder).exists()) {
				currentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			mAdapter = new FileManagerAdapter(getSherlockActivity(), choiceMode, mSupportedExtensions,
					mFolderOperationCallback);
			// Saved before the adapter swap and restored after openFolder fills the rows, so the
			// scroll position survives a mode change.
			final Parcelable listState = getListView().onSaveInstanceState();
			setListAdapter(mAdapter);
			mAdapter.openFolder(currentFolder, mDeleteFileList);
			getListView().onRestoreInstanceState(listState);
			// Going up is allowed only in normal mode, so a selection keeps its folder.
			mBackView.setEnabled(choiceMode == ListView.CHOICE_MODE_NONE);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Order matters: the mode starts with a null title, the list switches to multiple choice,
		// then the pressed row is toggled and the title updated. A long press on a folder checks
		// nothing, so the mode ends at once.
		if (mActionMode == null) {
			// Start the CAB using the ActionMode.Callback defined above
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			setAdapter(ListView.CHOICE_MODE_MULTIPLE);
			performItemClick(position);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		performItemClick(position);
	}

	/**
	 * The adapter returns a path only for a file tapped outside multiple mode. ".acsm" files go to
	 * openAcsm and all others to the reader. During an action mode, zero checked rows end the
	 * mode; otherwise the title shows the new count.
	 */
	private void performItemClick(int position) {
		String openFilePath = mAdapter.performItemClick(position);
		if (!TextUtils.isEmpty(openFilePath)) {
			if (openFilePath.toLowerCase().endsWith(".acsm")) {
				openAcsm(openFilePath);
			} else {
				Utils.launchReader(openFilePath, getSherlockActivity(), "folder", null);
			}
		}
		if (mActionMode != null) {
			if (mAdapter.getCheckedItemCount() == 0) {
				mActionMode.finish();
			} else {
				setActionModeTitle(mActionMode);
			}
		}
	}
	
	/**
	 * Targets an activity by class name and starts it with the file URI. Any failure to start is
	 * caught and printed, so a missing target does not crash the browser.
	 */
	private void openAcsm(String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setComponent(new ComponentName(getSherlockActivity(), "com.cyvevo.reader.StartActivity"));
		Uri fileUri = Uri.fromFile(file);
		intent.setData(fileUri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("launch.reader.from", "folder");
		try {
			getSherlockActivity().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sa_file_mngr_up_btn:
				if (mAdapter != null) {
					final String currentFolder = mAdapter.getCurrentFolder();
					if (currentFolder != null) {
						// At the root getParent returns null and the tap does nothing.
						String upPath = new File(currentFolder).getParent();
						if (upPath != null)
							mAdapter.openFolder(upPath, null);
					}
				}
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void closeActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}
	
	private void setActionModeTitle(ActionMode mode) {
		final int count = mAdapter.getCheckedItemCount();
		// A null title is shown when no row is checked.
		mode.setTitle(count > 0 ? getString(R.string.items_selected, count) : null);
		
	}
}
