/*
 * Starts the app in the process that hosts OpdsSettingsActivity, launches the screen through
 * GlobalUtils and picks up the intent that call started, then finds the cover-load ListPreference
 * inside the PreferenceListFragment. It clicks that preference's row to open its choice dialog and
 * picks the third entry. It then checks both the value a new SettingsManager reads back and the
 * summary the preference shows.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity;
import com.cyvevo.opds.manager.SettingsManager;
import com.cyvevo.widget.PreferenceListFragment;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The OPDS settings screen: choosing "Never" for covers is what the OPDS code then reads, and the
 * preference shows the choice as its summary.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OpdsSettingsTest {

	@Test
	public void coverLoadChoiceReachesTheOpdsCode() throws Exception {
		AppStart.start(AppStart.processOf(OpdsSettingsActivity.class));
		GlobalUtils.startOpdsSettingsActivity(RuntimeEnvironment.getApplication());
		OpdsSettingsActivity settings = AppStart.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		PreferenceListFragment fragment = (PreferenceListFragment) settings.getSupportFragmentManager()
				.findFragmentById(android.R.id.content);
		ListPreference coverLoad = (ListPreference) fragment.getPreferenceManager().findPreference("opds_pref_cover_load");
		// The summary before any choice is made.
		assertEquals("Over Wi-Fi only", coverLoad.getSummary());

		// The preference's row is found by identity among the adapter items. The child index
		// subtracts the first visible position because child views count from the top of what is
		// laid out, not from the start of the adapter.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == coverLoad)
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		}
		// idle lets the click's dialog appear before getLatestAlertDialog reads it.
		AppStart.idle();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Item index 2 must map to both PREF_COVER_LOAD_NONE and the summary "Never", as the two
		// assertions below check.
		shadowOf(choice).clickOnItem(2);
		AppStart.idle();

		// A fresh SettingsManager reads the stored choice, so the check goes through the reader
		// the OPDS code uses rather than through the preference object.
		assertEquals(SettingsManager.PREF_COVER_LOAD_NONE, new SettingsManager(settings, null).getCoverLoadPermission());
		assertEquals("Never", coverLoad.getSummary());
	}
}
