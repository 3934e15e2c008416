/*
 * Lists one folder's subfolders and its files with accepted extensions as rows, and tracks which
 * file rows are checked when multiple choice is on. openFolder rebuilds the Data rows from disk,
 * sorts them with FileComparator, reports the folder to the callback and refreshes the list.
 * getView draws either a folder row or a file row with an extension badge and an optional
 * checkbox. Check state is keyed by row position in a SparseBooleanArray, next to a running count
 * of checked rows. Paths passed in as the delete list are left out of every listing.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileManagerAdapter extends BaseAdapter {
	
	private static final String FB2_ZIP_EXT = "FB2.ZIP";
	/**
	 * Two-line badge label that replaces the combined FB2.ZIP extension, so it fits the badge.
	 */
	private static final String FB2_ZIP_TITLE = "FB2\nZIP";
	static interface OnFolderOperationCallback {
		void onFolderOpened(String absolutPath);
	}
	/**
	 * One list row; ext is only filled for files, upper-cased and without its first character.
	 */
	static class Data {
		public static final int TYPE_FOLDER = 0;
		public static final int TYPE_FILE = 1;
		/**
		 * Number of view types; the TYPE_ values double as view type indices, so they must stay
		 * within 0..TYPE_MAX-1.
		 */
		public static final int TYPE_MAX = 2;
		public String ext;
		public String name;
		public String path;
		public int type;
	}
	class ViewHolder {
		public CheckBox check;
		public ImageView icon;
		public TextView icon2;
		public TextView title;
	}
	/**
	 * Number of true entries in mCheckStates; it changes only in setItemChecked, and only when a
	 * row's value actually flips.
	 */
	private int mCheckStatesCount;
	/**
	 * Null when the choice mode is CHOICE_MODE_NONE; getView and performItemClick read it only in
	 * multiple mode.
	 */
	private SparseBooleanArray mCheckStates;
	private int mChoiceMode;
	private String mCurrentFolder;
	private List<Data> mData = new ArrayList<Data>();
	private Comparator<File> mFileComparator;
	private FilenameFilter mFileNameFilter;
	private LayoutInflater mInflater;
	private OnFolderOperationCallback mCallback;
	private String[] mSupportedExtensions;
	private ArrayList<String> mDeleteFileList;
	private int mCheckBackgroundColor;
	private Drawable mFolderDrawable;

	public FileManagerAdapter(Activity activty, int choiceMode, String[] supportedExts, OnFolderOperationCallback callback) {
		super();
		mInflater = (LayoutInflater) activty.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallback = callback;
		mChoiceMode = choiceMode;
		if (mChoiceMode != ListView.CHOICE_MODE_NONE && mCheckStates == null) {
			mCheckStates = new SparseBooleanArray();
		}
		mCheckBackgroundColor = activty.getResources().getColor(R.color.sa_pressed);
		mFolderDrawable = activty.getResources().getDrawable(R.drawable.sa_folder);
		mSupportedExtensions = supportedExts;
		mFileComparator = new FileComparator();
		// Keeps directories, and files whose extension equals one of mSupportedExtensions ignoring
		// case. It then drops any path that is in mDeleteFileList. Extensions are compared whole
		// against the Utils.getFileExtension result, so the supplied list must use the same form;
		// the fragment supplies them with a leading dot.
		mFileNameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				return (file.isDirectory() || isFileExtensionAccept(file)) && !ignoreFile(file);
			}
			private boolean isFileExtensionAccept(File file) {
				String fileExtension = Utils.getFileExtension(file.getAbsolutePath());
				for (String ext : mSupportedExtensions) {
					if (ext.equalsIgnoreCase(fileExtension)) {
						return true;
					}
				}
				return false;
			}
			private boolean ignoreFile(File file) {
				// Read while listFiles runs, so openFolder must assign mDeleteFileList before
				// listing.
				return mDeleteFileList == null ? false : mDeleteFileList.contains(file.getAbsolutePath());
			}
		};
	}
	
	public ArrayList<String> getDeleteFileList() {
		return mDeleteFileList;
	}
	
	/**
	 * Replaces all rows. A missing folder, or a null listFiles result, leaves the list empty, yet
	 * the callback and refresh still run. Passing null hides nothing.
	 */
	void openFolder(String path, ArrayList<String> deleteFileList) {
		this.mDeleteFileList = deleteFileList;
		mCurrentFolder = path;
		mData.clear();
		File currFile = new File(mCurrentFolder);
		if(currFile.exists()) {
			File[] files = currFile.listFiles(mFileNameFilter);
			if(files != null) {
				Arrays.sort(files, mFileComparator);
				for (File file : files) {
					Data data = new Data();
					data.path = file.getAbsolutePath();
					data.name = file.getName();
					if(file.isFile()) {
						// Drops the first character and upper-cases with a fixed locale, so the
						// badge does not depend on the device language; for example ".epub"
						// becomes "EPUB".
						data.ext = Utils.getFileExtension(file.getAbsolutePath()).substring(1).toUpperCase(Locale.ENGLISH);
						if (FB2_ZIP_EXT.equals(data.ext)) { // if zipped fb2 file
							data.ext = FB2_ZIP_TITLE;
						}
						data.type = Data.TYPE_FILE;
					} else {
						data.type = Data.TYPE_FOLDER;
					}
					mData.add(data);
				}
			}
		}
		// Fires even when the folder does not exist, so the caller's header always matches
		// mCurrentFolder.
		mCallback.onFolderOpened(mCurrentFolder);
		notifyDataSetChanged();
	}

	/**
	 * Works only in multiple mode and only on file rows. The count moves, and the list redraws,
	 * only when the stored value changes. For example, checking row 3 twice raises the count once.
	 */
	public void setItemChecked(int position, boolean value) {
		if (position != AdapterView.INVALID_ROW_ID
				&& mChoiceMode == ListView.CHOICE_MODE_MULTIPLE
				&& !mData.isEmpty() && getItemViewCheckable(position)) {
			boolean prevValue = mCheckStates.get(position, false);
			mCheckStates.put(position, value);
			if (prevValue != value) {
				if (value) {
					mCheckStatesCount ++;
				} else {
					mCheckStatesCount --;
				}	
				notifyDataSetChanged();
			}
		}
	}

	public int getCheckedItemCount() {
		return mCheckStatesCount;
	}

	public boolean getItemChecked(int position) {
		// A missing key reads as false, so rows never touched count as unchecked.
		return mCheckStates == null ? false : mCheckStates.get(position);
	}

	public ArrayList<String> getCheckedItemList() {
		ArrayList<String> checked = new ArrayList<String>();
		if (mCheckStates != null) {
			// Walks from the last entry to the first, so paths come out in descending row order;
			// each key is a row index into mData.
			for (int i = mCheckStates.size() - 1; i >= 0; --i) {
				if (mCheckStates.valueAt(i)) {
					int key = mCheckStates.keyAt(i);
					checked.add(mData.get(key).path);
				}
			}
		}
		return checked;
	}

	public String getCurrentFolder() {
		return mCurrentFolder;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public int getViewTypeCount() {
		return Data.TYPE_MAX;
	}

	@Override
	public int getItemViewType(int position) {
		return mData.get(position).type;
	}
	
	boolean getItemViewCheckable(int position) {
		return mData.get(position).type == Data.TYPE_FILE;
	}

	/** 
	 * @return always return data object
	 * */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids change whenever openFolder rebuilds the rows.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder; 
		final int type = getItemViewType(position);
		// Recycled views always come back with the same view type, so the holder fields set here
		// match the row being bound.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (type) {
				case Data.TYPE_FOLDER:
					convertView = mInflater.inflate(R.layout.sa_file_mngr_list_item_checked, null);
					viewHolder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
					viewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
					break;
				case Data.TYPE_FILE:
					convertView = mInflater.inflate(R.layout.sa_file_mngr_list_item2_checked, null);
					viewHolder.icon2 = (TextView) convertView.findViewById(android.R.id.icon);
					viewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
					viewHolder.check = (CheckBox) convertView.findViewById(android.R.id.checkbox);
					// The checkbox is shown only in multiple mode; in the other modes the layout's
					// own visibility stands.
					switch (mChoiceMode) {
						case ListView.CHOICE_MODE_NONE:
							break;
						case ListView.CHOICE_MODE_SINGLE:
							break;
						case ListView.CHOICE_MODE_MULTIPLE:
							viewHolder.check.setVisibility(View.VISIBLE);
							break;
					}
					break;
					
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Data data = mData.get(position);
		switch (type) {
			case Data.TYPE_FOLDER:
				viewHolder.icon.setImageDrawable(mFolderDrawable);
				viewHolder.title.setText(data.name);
				break;
			case Data.TYPE_FILE:
				viewHolder.icon2.setText(data.ext);
				viewHolder.title.setText(data.name);
				switch (mChoiceMode) {
					case ListView.CHOICE_MODE_NONE:
						break;
					case ListView.CHOICE_MODE_SINGLE:
						break;
					case ListView.CHOICE_MODE_MULTIPLE:
						final boolean isCheck = mCheckStates.get(position);
						viewHolder.check.setChecked(isCheck);
						// The background is set on every bind because recycled rows keep the
						// highlight from their last use.
						convertView.setBackgroundColor(isCheck ? mCheckBackgroundColor : Color.TRANSPARENT);
						break;
				}
				break;
		}
		return convertView;
	}
	

	/**
	 * @param position
	 * 
	 * @return return path if open file, else null
	 */
	public String performItemClick(int position) {
		// Folders open only in CHOICE_MODE_NONE. In multiple mode a file toggles its check; in any
		// other mode the file's path is returned for opening.
		Data data = mData.get(position);
		switch (data.type) {
			case Data.TYPE_FOLDER:
				if (mChoiceMode == ListView.CHOICE_MODE_NONE) {
					openFolder(data.path, null);
				}
				break;
			case Data.TYPE_FILE:
				if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
					final boolean isChecked = mCheckStates.get(position);
					setItemChecked(position, !isChecked);
				} else {
					return mData.get(position).path;
				}
				break;
		}
		return null;
	}
}
