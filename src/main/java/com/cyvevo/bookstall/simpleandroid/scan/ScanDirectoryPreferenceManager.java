/*
 * Holds one shared working copy of the scan-directory preference while the scan dialog is open,
 * reading it from shared preferences on create and dropping it on destroy. Directory queries and
 * edits are passed straight to that copy, so they need create to have been called first. Dialog
 * results for ids 500 and 501 change the copy according to a directory's current type and then
 * notify registered listeners, which are cleared together with the copy.
 */
package com.cyvevo.bookstall.simpleandroid.scan;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.scanpreference.IScanDirectoryPreference;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceChangeListener;
import com.cyvevo.books.scanpreference.IScanDirectoryPreferenceManager;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference.ScanDirectoryType;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class ScanDirectoryPreferenceManager implements IScanDirectoryPreferenceManager, IScanDirectoryPreference,
		BaseDialogFragment.OnBaseDialogCallback {
	private static ScanDirectoryPreferenceManager sInstance;

	/**
	 * Created on the first call and reused afterwards.
	 */
	public static ScanDirectoryPreferenceManager instance() {
		if (sInstance == null)
			sInstance = new ScanDirectoryPreferenceManager();
		return sInstance;
	}

	private IScanDirectoryPreference mIScanDirectoryPreference;
	/**
	 * Notified in registration order; a listener registered twice is called twice.
	 */
	private ArrayList<IScanDirectoryPreferenceChangeListener> mIScanDirectoryPreferenceChangeListenerList = new ArrayList<IScanDirectoryPreferenceChangeListener>();

	private ScanDirectoryPreferenceManager() {
	}

	@Override
	public void registerScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener) {
		mIScanDirectoryPreferenceChangeListenerList.add(listener);
	}

	@Override
	public void unregisterScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener) {
		mIScanDirectoryPreferenceChangeListenerList.remove(listener);
	}

	@Override
	public void createScanDirectoryPreference() {
		// Reads only when no copy exists, so repeated calls keep unsaved edits.
		if (mIScanDirectoryPreference == null)
			mIScanDirectoryPreference = ScanDirectoryPreference.readFrom(GlobalUtils.getSharedPreference());
	}

	@Override
	public IScanDirectoryPreference getScanDirectoryPreference() {
		return mIScanDirectoryPreference;
	}

	@Override
	public void destroyScanDirectoryPreference() {
		// After this, the delegating methods below throw NullPointerException until create is
		// called again.
		mIScanDirectoryPreference = null;
		mIScanDirectoryPreferenceChangeListenerList.clear();
	}

	/**
	 * These methods delegate to the working copy and change only that copy; nothing is written to
	 * storage here.
	 */
	@Override
	public void addWhiteDirectory(File directory) {
		mIScanDirectoryPreference.addWhiteDirectory(directory);
	}

	@Override
	public void addBlackDirectory(File directory) {
		mIScanDirectoryPreference.addBlackDirectory(directory);
	}

	@Override
	public void removeWhiteDirectory(File directory) {
		mIScanDirectoryPreference.removeWhiteDirectory(directory);
	}

	@Override
	public void removeBlackDirectory(File directory) {
		mIScanDirectoryPreference.removeBlackDirectory(directory);
	}

	@Override
	public ScanDirectoryType getType(File directory) {
		return mIScanDirectoryPreference.getType(directory);
	}

	@Override
	public boolean containsWhiteSubdirectory(File directory) {
		return mIScanDirectoryPreference.containsWhiteSubdirectory(directory);
	}

	@Override
	public boolean containsBlackSubdirectory(File directory) {
		return mIScanDirectoryPreference.containsBlackSubdirectory(directory);
	}

	@Override
	public Set<File> getWhiteList() {
		return mIScanDirectoryPreference.getWhiteList();
	}

	@Override
	public Set<File> getBlackList() {
		return mIScanDirectoryPreference.getBlackList();
	}

	private void notifyScanDirectoryPreferenceListeners(File dir, ScanDirectoryType state) {
		for (IScanDirectoryPreferenceChangeListener listener : mIScanDirectoryPreferenceChangeListenerList)
			listener.onScanDirectoryPreferenceChanged(dir, state);
	}

	@Override
	public void onDialogResult(int dlgId, int action, Bundle resultData) {
		// Acts only on the OK action with a non-empty "directory" string inside the "inputData"
		// bundle; other actions or empty input do nothing.
		if (500 == dlgId) {
			if (action == android.R.string.ok) {
				String directory = ((Bundle) resultData.getParcelable("inputData")).getString("directory");
				if (!TextUtils.isEmpty(directory)) {
					File dir = new File(directory);
					ScanDirectoryType type = getType(dir);
					// Switches the directory's type: DARK or BLACK adds it to the white list and
					// reports WHITE, while LIGHT or WHITE adds it to the black list and reports
					// BLACK; any other type is ignored.
					switch (type) {
					case DARK:
					case BLACK:
						addWhiteDirectory(dir);
						notifyScanDirectoryPreferenceListeners(dir, ScanDirectoryType.WHITE);
						break;
					case LIGHT:
					case WHITE:
						addBlackDirectory(dir);
						notifyScanDirectoryPreferenceListeners(dir, ScanDirectoryType.BLACK);
						break;
					default:
						break;
					}
				}
			}
		} else if (501 == dlgId) {
			if (action == android.R.string.ok) {
				String directory = ((Bundle) resultData.getParcelable("inputData")).getString("directory");
				if (!TextUtils.isEmpty(directory)) {
					File dir = new File(directory);
					ScanDirectoryType type = getType(dir);
					// Reverses an entry, and listeners receive a null state in every branch.
					switch (type) {
					case DARK:
					case BLACK:
						// A mount point gets an explicit opposite entry added, while any other
						// directory has its black entry removed instead.
						if (ScanDirectoryPreference.isMountPoint(dir)) {
							addWhiteDirectory(dir);
							notifyScanDirectoryPreferenceListeners(dir, null);
						} else {
							removeBlackDirectory(dir);
							notifyScanDirectoryPreferenceListeners(dir, null);
						}
						break;
					case LIGHT:
					case WHITE:
						// Same rule for white: a mount point is added to the black list, and any
						// other directory is removed from the white list.
						if (ScanDirectoryPreference.isMountPoint(dir)) {
							addBlackDirectory(dir);
							notifyScanDirectoryPreferenceListeners(dir, null);
						} else {
							removeWhiteDirectory(dir);
							notifyScanDirectoryPreferenceListeners(dir, null);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
