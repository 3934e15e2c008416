/*
 * Starts the ReadRateActivity process with no active network. It launches a book lookup through
 * GlobalUtils and opens the activity that launch started. The content frame must hold
 * NoInternetFragment, and its button must start the Wi-Fi picker.
 */
package com.cyvevo.readrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.readrate.NoInternetFragment;
import com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Without a network ReadRateActivity shows its no-internet page, whose button opens the Wi-Fi picker.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadRateNoInternetTest {

	@Test
	public void offlineShowsTheNoInternetPage() throws Exception {
		Application app = AppStart.start(AppStart.processOf(ReadRateActivity.class));
		// A null active network info makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The launch goes through the application, so the started intent is read from the
		// application's shadow and then opened.
		GlobalUtils.launchReadRateBook(app, new RRBookIdRequest("The Time Machine", "H. G. Wells", "The Time Machine.txt", null, null));
		ReadRateActivity a = AppStart.open(shadowOf(app).getNextStartedActivity());

		Fragment page = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The message names the fragment actually shown if the check fails.
		assertTrue(String.valueOf(page), page instanceof NoInternetFragment);
		page.getView().findViewById(R.id.btn_wifi_settings).performClick();
		Intent wifi = shadowOf(app).getNextStartedActivity();
		// Only the action is checked, since the picker is a system screen.
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, wifi.getAction());
	}
}
