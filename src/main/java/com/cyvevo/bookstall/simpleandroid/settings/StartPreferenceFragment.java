/*
 * Start settings screen that shows the bookstore download directory as its preference summary,
 * falling back to the default directory when nothing is stored.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;

public class StartPreferenceFragment extends PreferenceListFragment {
	/**
	 * Read once when the class loads and reused for every summary update.
	 */
	private static final String DEF_BOOKSTORE_DOWNLOAD_DIR = AppSettings
			.BookStore.getDefaultDownloadDirectory();

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		final SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();
		updateEditPreferenceSummary(prefs,
				"setting.bookstore.download_directory",
				DEF_BOOKSTORE_DOWNLOAD_DIR);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// For the download directory key the summary is refreshed and the superclass handler is
		// skipped. Every other key goes to the superclass.
		if ("setting.bookstore.download_directory".equals(key)) {
			updateEditPreferenceSummary(sharedPreferences,
					"setting.bookstore.download_directory",
					DEF_BOOKSTORE_DOWNLOAD_DIR);
		} else {
			super.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

}
