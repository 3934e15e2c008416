/*
 * Callback interface that receives a directory together with its ScanDirectoryType.
 */
package com.cyvevo.books.scanpreference;

import java.io.File;

public interface IScanDirectoryPreferenceChangeListener {
	public void onScanDirectoryPreferenceChanged(File dir, ScanDirectoryPreference.ScanDirectoryType type);
}
