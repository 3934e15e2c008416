package com.cyvevo.books.scanpreference;

/**
 * Holds the scan folder preference while the scan settings screens edit it, and tells the
 * registered listeners about changes.
 */
public interface IScanDirectoryPreferenceManager {
	public void registerScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener);

	public void unregisterScanDirectoryPreferenceChangeListener(IScanDirectoryPreferenceChangeListener listener);

	public void createScanDirectoryPreference();

	public IScanDirectoryPreference getScanDirectoryPreference();

	public void destroyScanDirectoryPreference();
}
