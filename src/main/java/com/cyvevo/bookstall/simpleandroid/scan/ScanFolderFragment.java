/*
 * A folder browser for picking which directories the book scanner includes or excludes. At the top
 * level it lists custom mount points, or the system mount points when there are none, plus a
 * footer row that opens a folder picker. Inside a directory it lists only its subdirectories. Each
 * row's StateButton shows the directory's scan type from the host activity's preference manager,
 * and clicks write white or black entries back to that manager. The current directory is kept in
 * the fragment arguments across view recreation, and the static Model handles the folder picker's
 * result.
 */
package com.cyvevo.bookstall.simpleandroid.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.scanpreference.IScanDirectoryPreference;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference.ScanDirectoryType;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookstall.simpleandroid.scan.StateButton.OnStateButtonStateChangeListener;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.FolderSelectDialogFragment;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.FolderSelectDialogFragment.OnFolderSelectDialogFragmentCallback;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class ScanFolderFragment extends SherlockFragment implements android.view.View.OnClickListener, OnItemClickListener {
	@SuppressLint("SdCardPath")
	private static final String SD = "/sdcard";
	/**
	 * Argument key under which onDestroyView stores the current directory path so that
	 * onCreateView can reopen the same directory.
	 */
	private static final String STATE_START_FILE = "state.start.file";
	/**
	 * Passed as the caller tag to the folder picker opened from the footer row.
	 */
	public static final String WHO = "frag.scan_folder";
	private static final String TAG = ScanFolderFragment.class.getSimpleName();
	/**
	 * Computed once when the class loads; getFolderTitle replaces it with SD, so
	 * "/storage/emulated/0/Books" displays as "/sdcard/Books" when that is the storage path.
	 */
	private static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	private View mParentDirView;
	private TextView mParentText;
	private View mCurentDirView;
	private TextView mCurentText;
	private StateButton mCurentStateView;
	private View mCurentDirDividerView;
	private View mAddRootFooterView;
	private ListView mList;
	private DirectoryAdapter mAdapter;
	
	private IScanDirectoryPreferenceManager mPreferenceManager;
	/**
	 * Preferences can change from outside this fragment, so list rows and the header button are
	 * re-bound. The null check skips events that arrive before onCreateView has built the adapter.
	 */
	private IScanDirectoryPreferenceChangeListener mPreferenceChangeListener = new IScanDirectoryPreferenceChangeListener() {
		
		@Override
		public void onScanDirectoryPreferenceChanged(File path, ScanDirectoryType state) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
				setCurentView();
			}
		}
	};
	
	private OnStateButtonStateChangeListener mOnListStateChangeListener = new OnStateButtonStateChangeListener() {
		
		@Override
		public int onStateButtonStateClicked(View view, int newState) {
			ScanDirectoryType newStateType = StateButtonUtil.toScanDirectoryType(newState);
			switch (newStateType) {
				case WHITE:
					return StateButtonUtil.toStateButtonState(ScanDirectoryType.BLACK);
				case BLACK:
					return StateButtonUtil.toStateButtonState(ScanDirectoryType.WHITE);
				// LIGHT with no white subdirectory under the tagged File is returned as BLACK
				// without asking.
				case LIGHT:
					if (!mPreferenceManager.getScanDirectoryPreference().containsWhiteSubdirectory((File) view.getTag()))
						return StateButtonUtil.toStateButtonState(ScanDirectoryType.BLACK);
					break;
				// DARK with no black subdirectory is returned as WHITE without asking.
				case DARK:
					if (!mPreferenceManager.getScanDirectoryPreference().containsBlackSubdirectory((File) view.getTag()))
						return StateButtonUtil.toStateButtonState(ScanDirectoryType.WHITE);
					break;
				default:
					break;
			}
			// Subdirectories carry their own settings: ask whether to reset them
			Bundle data = new Bundle();
			// The dialog receives the directory's absolute path under "directory" so its handler
			// knows which subtree to reset.
			data.putString("directory", ((File) view.getTag()).getAbsolutePath());
			ToastDialog.newInstance(500, null, getText(R.string.scan_settings_reset_subdirs),
					android.R.string.cancel, android.R.string.ok, 0, data).show(getFragmentManager(), TAG);
			return newState;
		}
		
		@Override
		public void onStatesButtonStateChanged(View view, int newState) {
			File path = (File) view.getTag();
			if (path != null) {
				ScanDirectoryType st = StateButtonUtil.toScanDirectoryType(newState);
				switch (st) {
					case WHITE:
						mPreferenceManager.getScanDirectoryPreference().addWhiteDirectory(path);
						mAdapter.notifyDataSetChanged();
						break;
					case BLACK:
						mPreferenceManager.getScanDirectoryPreference().addBlackDirectory(path);
						mAdapter.notifyDataSetChanged();
						break;
						default:
							break;
				}
				setCurentView();
			}
		}
	};
	
	/**
	 * Handles the second button, shown only on custom mount point rows, which removes that mount
	 * point. White and black entries for the path are dropped only if the removal succeeded.
	 */
	private OnStateButtonStateChangeListener mOnListStateChangeListener2 = new OnStateButtonStateChangeListener() {
		@Override
		public int onStateButtonStateClicked(View view, int newState) {
			File path = (File) view.getTag();
			if (path != null) {
				if (AppSettings.Scanner.removeCustomMountPoint(path)) {
					mPreferenceManager.getScanDirectoryPreference().removeWhiteDirectory(path);
					mPreferenceManager.getScanDirectoryPreference().removeBlackDirectory(path);
				}
				// Re-running setCurentDir on the same directory reloads the mount point list. If
				// the last custom one is gone, the root view falls back to the system mount
				// points.
				mAdapter.setCurentDir(mAdapter.getCurentDir());
			}
			return 0;
		}
		@Override
		public void onStatesButtonStateChanged(View view, int newState) {
		}
	
	};
	
	public static ScanFolderFragment newInstance() {
		ScanFolderFragment fragment = new ScanFolderFragment();
		// An empty Bundle is set so that getArguments is non-null in onCreateView and
		// onDestroyView.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement IScanDirectoryPreferenceManager, or this cast throws
		// ClassCastException.
		mPreferenceManager = (IScanDirectoryPreferenceManager) activity;
		mPreferenceManager.registerScanDirectoryPreferenceChangeListener(mPreferenceChangeListener);
	}
	
	@Override
	public void onDetach() {
		// Pairs with the registration in onAttach, so the manager stops calling into a detached
		// fragment.
		mPreferenceManager.unregisterScanDirectoryPreferenceChangeListener(mPreferenceChangeListener);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String startDirectory = getArguments().getString(STATE_START_FILE);
		// A missing or empty saved path gives null, which setCurentDir treats as the top level of
		// mount points.
		File startFile = !TextUtils.isEmpty(startDirectory) ? new File(startDirectory) : null;
		
		final View v = inflater.inflate(R.layout.sa_dlg_scan_folder, null);
		mParentDirView = v.findViewById(R.id.sa_parent_dir);
		mParentDirView.setBackgroundResource(R.drawable.sa_main_light_selector);
		mParentDirView.setOnClickListener(this);
		((ImageView) mParentDirView.findViewById(android.R.id.icon)).setImageResource(R.drawable.sa_arrow_top);
		((StateButton) mParentDirView.findViewById(R.id.state)).setVisibility(View.INVISIBLE);
		mParentText = (TextView) mParentDirView.findViewById(android.R.id.title);
		mCurentDirView = v.findViewById(R.id.sa_curent_dir);
		mCurentDirDividerView = v.findViewById(R.id.sa_curent_dir_divider);
		mCurentText = (TextView) mCurentDirView.findViewById(android.R.id.title);
		// The header shows the full path, ellipsized at the start so the deepest folder names stay
		// visible.
		mCurentText.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		mCurentText.setSingleLine();
		mCurentText.setEllipsize(TruncateAt.START);
		mCurentStateView = (StateButton) mCurentDirView.findViewById(R.id.state);
		mCurentStateView.setOnStateButtonStateChangeListener(mOnListStateChangeListener);
		mList = (ListView) v.findViewById(android.R.id.list);
		mAddRootFooterView = inflater.inflate(R.layout.sa_dlg_scan_list_item, null);
		((TextView) mAddRootFooterView.findViewById(android.R.id.title))
			.setText(R.string.dlg_scandir_manual);
		((ImageView) mAddRootFooterView.findViewById(android.R.id.icon))
			.setImageResource(R.drawable.sa_ic_folder_add);
		mAddRootFooterView.findViewById(R.id.state).setVisibility(View.GONE);
		// The footer is added before setAdapter, because ListView on older platform versions
		// rejects footers added after an adapter is set.
		mList.addFooterView(mAddRootFooterView);
		mAdapter = new DirectoryAdapter();
		mList.setAdapter(mAdapter);
		// This builds the first listing and also fills the parent and header rows, so the view
		// must be fully wired before this call.
		mAdapter.setCurentDir(startFile);
		mList.setOnItemClickListener(this);

		return v;
	}
	
	@Override
	public void onDestroyView() {
		// A null directory is stored as null, so the next view opens at the top level.
		String startFile = ((mAdapter != null) && (mAdapter.getCurentDir() != null)) ? mAdapter.getCurentDir().getAbsolutePath() : null;
		getArguments().putString(STATE_START_FILE, startFile);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if ((R.id.sa_parent_dir == id) && (mAdapter != null))
			mAdapter.setCurentDir(mAdapter.getParentDir());
	}

	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		// With no header views, positions below getCount are directory rows. The only position at
		// or past it is the footer, which opens the folder picker at external storage. The scan
		// dialog is dismissed here, and Model shows it again when the picker closes.
		if (position < mAdapter.getCount())
			mAdapter.setCurentDir(mAdapter.getItemByPosition(position));
		else {
			FolderSelectDialogFragment.newInstance(
					Environment.getExternalStorageDirectory().getAbsolutePath(), WHO, null)
					.show(getSherlockActivity().getSupportFragmentManager(), "dlg.folder_select");
			ScanDirectoryDialog.dismissIfShown();
		}
		
	}
	
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			setCurentView();
		}
	}
	
	/**
	 * The ".." row stays visible whenever a directory is open, even one without a parent, so the
	 * top level can always be reached. It is hidden only at the top level itself.
	 */
	private void setParentView() {
		if (mAdapter != null) {
			File f = mAdapter.getParentDir();
			mParentText.setText("..");
			if (f != null) {
				mParentDirView.setVisibility(View.VISIBLE);
				mParentDirView.setClickable(true);
			} else if (mAdapter.getCurentDir() != null) {
				mParentDirView.setVisibility(View.VISIBLE);
				mParentDirView.setClickable(true);
			} else {
				mParentDirView.setVisibility(View.GONE);
				mParentDirView.setClickable(false);
			}
		}
	}
	
	private void setCurentView() {
		if (mAdapter != null) {
			File f = mAdapter.getCurentDir();
			mCurentText.setText(getFolderTitle(f, true, false));
			// The File tag is what mOnListStateChangeListener reads when this header button is
			// clicked.
			mCurentStateView.setTag(f);
			if (f != null) {
				mCurentDirView.setVisibility(View.VISIBLE);
				mCurentDirDividerView.setVisibility(View.VISIBLE);
				mCurentStateView.setTag(f);
				ScanDirectoryType st = mPreferenceManager.getScanDirectoryPreference().getType(f);
				mCurentStateView.setState(StateButtonUtil.toStateButtonState(st));
			} else {
				mCurentDirView.setVisibility(View.GONE);
				mCurentDirDividerView.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Returns null for system directories and an empty string for a null path. Otherwise it
	 * returns the absolute path or the bare name, depending on full.
	 */
	private String getFolderTitle(File path, boolean full, boolean systemDir) {
		if (systemDir)
			return null;
		StringBuilder sb = new StringBuilder();
		if (path != null) {
			String s = full ? path.getAbsolutePath() : path.getName();
			s = s.replace(ScanFolderFragment.SD_PATH, SD);
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * Cached in each row view's tag to avoid repeated findViewById calls. state2 is set only for
	 * custom mount point rows.
	 */
	private static class ViewHolder {
		TextView title;
		StateButton state;
		StateButton state2;
	}
	
	/**
	 * Holds at most one of three listings at a time: subdirectories of curDir, custom mount points
	 * or system mount points. getCount and getItemByPosition check them in that order.
	 */
	private class DirectoryAdapter extends BaseAdapter {
		private File[] systemDirs;
		private File[] customDirs;
		private File[] selectDirs;
		private File curDir;
		
		private static final int TYPE_SYSTEM_DIR = 0;
		private static final int TYPE_CUSTOM_DIR = 1;
		private static final int TYPE_MAX = 2;
		
		DirectoryAdapter() {
			super();
		}
		
		
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Every row in one listing has the same type. Custom mount point rows need the layout
			// with the extra remove button, and the declared type count keeps recycled views from
			// crossing layouts.
			return ((selectDirs == null) && (customDirs != null)) ? TYPE_CUSTOM_DIR: TYPE_SYSTEM_DIR;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public int getCount() {
			// Returns 0 when all arrays are null, as when listFiles fails for an unreadable
			// directory.
			return (selectDirs != null) ? selectDirs.length
					: (customDirs != null) ? customDirs.length : (systemDirs != null) ? systemDirs.length : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return getItemByPosition(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled convertView already holds a ViewHolder from the same type, so only its
			// contents are rebound below.
			int type = getItemViewType(position);
			View view = convertView;
			ViewHolder holder = null;
			if (view == null) {
				switch (type) {
					case TYPE_SYSTEM_DIR:
						view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.sa_dlg_scan_dir_list_item, null);
						holder = new ViewHolder();
						holder.title = (TextView) view.findViewById(android.R.id.title);
						holder.state = (StateButton) view.findViewById(R.id.state);
						holder.state.setOnStateButtonStateChangeListener(mOnListStateChangeListener);
						break;
					case TYPE_CUSTOM_DIR:
						view = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.sa_dlg_scan_dir_list_item, null);
						holder = new ViewHolder();
						holder.title = (TextView) view.findViewById(android.R.id.title);
						holder.state = (StateButton) view.findViewById(R.id.state);
						holder.state.setOnStateButtonStateChangeListener(mOnListStateChangeListener);
						holder.state2 = (StateButton) view.findViewById(R.id.state2);
						holder.state2.setVisibility(View.VISIBLE);
						holder.state2.setOnStateButtonStateChangeListener(mOnListStateChangeListener2);
						break;
					default:
						view = new View(getSherlockActivity());
						view.setLayoutParams(new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 2));
						view.setBackgroundColor(0x35ffffff);
						break;
				}
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			switch (type) {
				case TYPE_SYSTEM_DIR:
					// Top-level rows show full paths, since mount points are only distinguishable
					// that way; rows inside a directory show just the folder name.
					holder.title.setText(getFolderTitle(getItemByPosition(position), curDir == null, false));
					File f = getItemByPosition(position);
					ScanDirectoryType st = mPreferenceManager.getScanDirectoryPreference().getType(f);
					holder.state.setState(StateButtonUtil.toStateButtonState(st));
					// Tagging the button with its File lets the shared listeners know which row
					// was clicked.
					holder.state.setTag(f);
					break;
				case TYPE_CUSTOM_DIR:
					holder.title.setText(getFolderTitle(getItemByPosition(position), curDir == null, false));
					f = getItemByPosition(position);
					st = mPreferenceManager.getScanDirectoryPreference().getType(f);
					holder.state.setState(StateButtonUtil.toStateButtonState(st));
					holder.state.setTag(f);
					holder.state2.setTag(f);
					break;
			}
			return view;
		}
		
		/**
		 * Rebuilds the arrays, then refreshes the parent and header rows, then notifies the list.
		 * The footer is shown only at the top level, labeled for manual entry over system mount
		 * points or for adding another directory over custom ones.
		 */
		void setCurentDir(File dir) {
			curDir = dir;
			if (curDir != null) {
				// listFiles returns null if curDir cannot be read, which leaves an empty listing.
				selectDirs = curDir.listFiles(mDirectoryFilter);
				systemDirs = null;
				customDirs = null;
				mAddRootFooterView.setVisibility(View.GONE);
			}
			else {
				selectDirs = null;
				systemDirs = null;
				customDirs = AppSettings.Scanner.getCustomMountPoints().toArray(new File[0]);
				// An empty custom list becomes null so that the system mount points take over in
				// getCount and getItemByPosition.
				if (customDirs.length == 0) {
					customDirs = null;
					systemDirs = AppSettings.Scanner.getSystemMountPoints().toArray(new File[0]);
				}
				TextView lbl = (TextView) mAddRootFooterView.findViewById(android.R.id.title);
				lbl.setText((systemDirs != null) ? R.string.dlg_scandir_manual : R.string.dlg_scandir_add_dir);
				mAddRootFooterView.setVisibility(View.VISIBLE);
			}
			ScanFolderFragment.this.setParentView();
			ScanFolderFragment.this.setCurentView();
			notifyDataSetChanged();
		}
		
		File getCurentDir() {
			return curDir;
		}
		
		File getParentDir() {
			return ScanDirectoryPreference.getParent(curDir);
		}
		
		/**
		 * Out-of-range positions, such as the footer's, give null instead of throwing.
		 */
		File getItemByPosition(int position) {
			File f = null;
			if (selectDirs != null) {
				if ((position >= 0) && (position < selectDirs.length))
					f = selectDirs[position];
			} else if (customDirs != null) {
				if ((position >= 0) && (position < customDirs.length))
					f = customDirs[position];
			} else if (systemDirs != null) {
				if ((position >= 0) && (position < systemDirs.length))
					f = systemDirs[position];
			}
			return f;
		}
	}
	
	/**
	 * Keeps only entries that are directories, so files never appear in the listing.
	 */
	private FilenameFilter mDirectoryFilter = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			File file = new File(dir, filename);
			return file.isDirectory();
		}
		
	};
	

	/**
	 * Receives the folder picker's result apart from any fragment view, using the given
	 * FragmentManager to reopen the scan directory dialog after OK or cancel.
	 */
	public static class Model implements OnFolderSelectDialogFragmentCallback {
		private final FragmentManager fragmentManager;
		private final IScanDirectoryPreferenceManager preferenceManager;
		
		public Model(FragmentManager fragmentManager, IScanDirectoryPreferenceManager preferenceManager) {
			this.fragmentManager = fragmentManager;
			this.preferenceManager = preferenceManager;
		}
		
		@Override
		public boolean onFolderSelectDialogFragmentOk(String fileName, String tag, Bundle data) {
			File newClustom = new File(fileName);
			// A non-null result names the conflicting mount point. The toast then shows both
			// paths, and no preference is changed.
			String confl = AppSettings.Scanner.tryCustomMountPoint(newClustom);
			if (confl != null) {
				String message = GlobalUtils.getApplication().getString(R.string.dlg_scandir_add_dir_error, fileName, confl);
				Toast.makeText(GlobalUtils.getApplication(), message, Toast.LENGTH_LONG).show();
			} else {
				preferenceManager.createScanDirectoryPreference();
				IScanDirectoryPreference p = preferenceManager.getScanDirectoryPreference();
				Set<File> customDirs = AppSettings.Scanner.getCustomMountPoints();
				// When the set holds a single mount point, every white and black entry is cleared
				// first. Each list is copied before removal so the collection being iterated is
				// not modified during the loop.
				if (customDirs.size() == 1) {
					if (p.getWhiteList() != null) {
						for (File f: new ArrayList<File>(p.getWhiteList()))
							p.removeWhiteDirectory(f);
					}
					if (p.getBlackList() != null) {
						for (File f: new ArrayList<File>(p.getBlackList()))
							p.removeBlackDirectory(f);
					}
				}
				try {
					// The canonical form is stored. If it cannot be resolved, the stack trace is
					// printed and nothing is added.
					p.addWhiteDirectory(newClustom.getCanonicalFile());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ScanDirectoryDialog.newInstance(0).show(fragmentManager, "dlg.scan_directory");
			return true;
		}
		
		@Override
		public boolean onFolderSelectDialogFragmentCancel(String who, String tag, Bundle data) {
			ScanDirectoryDialog.newInstance(0).show(fragmentManager, "dlg.scan_directory");
			return true;
		}
	};
}
