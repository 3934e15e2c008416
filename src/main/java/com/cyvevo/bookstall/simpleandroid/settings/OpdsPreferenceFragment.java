/*
 * Shows the OPDS preference screen and keeps the summaries of six preferences in step with their
 * stored values. onCreate fills every summary once, and onSharedPreferenceChanged, after running
 * the superclass handler, refreshes only the one that changed. Each key is passed with the
 * fallback used when nothing is stored.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.cyvevo.settings.AppSettings;
import com.cyvevo.widget.PreferenceListFragment;

public class OpdsPreferenceFragment extends PreferenceListFragment {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		final SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();
		// These key and default pairs are repeated in onSharedPreferenceChanged, so a change to
		// one copy must also be made in the other.
		updateListPreferenceSummary(prefs,
				"opds_pref_cover_load",
				"wifi_only");
		updateEditPreferenceSummary(prefs,
				"opds_pref_download_directory",
				AppSettings.Opds.PREF_DOWNLOAD_DIRECTORY_DEFAULT);
		updateListPreferenceSummary(prefs,
				"opds_pref_book_after_download",
				"ask");
		updateListPreferenceSummary(prefs,
				"opds_pref_archive_after_download",
				"ask");
		updateListPreferenceSummary(prefs, "opds_pref_proxy_type",
				"direct");
		updateEditPreferenceSummary(prefs, "opds_pref_proxy_address",
				"127.0.0.1:4444");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The superclass handler runs first, then the summary of the changed key is redrawn. Keys
		// outside these six change no summary here.
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if ("opds_pref_cover_load".equals(key)) {
			updateListPreferenceSummary(sharedPreferences,
					"opds_pref_cover_load",
					"wifi_only");
		} else if ("opds_pref_download_directory".equals(key)) {
			updateEditPreferenceSummary(sharedPreferences,
					"opds_pref_download_directory",
					AppSettings.Opds.PREF_DOWNLOAD_DIRECTORY_DEFAULT);
		} else if ("opds_pref_book_after_download".equals(key)) {
			updateListPreferenceSummary(sharedPreferences,
					"opds_pref_book_after_download",
					"ask");
		} else if ("opds_pref_archive_after_download".equals(key)) {
			updateListPreferenceSummary(sharedPreferences,
					"opds_pref_archive_after_download",
					"ask");
		} else if ("opds_pref_proxy_type".equals(key)) {
			updateListPreferenceSummary(sharedPreferences,
					"opds_pref_proxy_type",
					"direct");
		} else if ("opds_pref_proxy_address".equals(key)) {
			updateEditPreferenceSummary(sharedPreferences,
					"opds_pref_proxy_address",
					"127.0.0.1:4444");
		}
	}

}
