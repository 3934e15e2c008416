/*
 * Starts the app in AboutActivity's process, launches About through GlobalUtils and opens the
 * intent that call started. It checks that the version label reads 1.0, then clicks the licence
 * button, idles the app and checks that the licence text contains "Apache License". The licence
 * text is passed as the assertion message, so a failure shows what was there.
 */
package com.cyvevo.bookutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cyvevo.bookstall.R;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookutils.activities.AboutActivity;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * "About" (sliding menu) shows the app's version, and its licence button shows the licence text.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AboutTest {

	@Test
	public void showsVersionAndLicence() throws Exception {
		AppStart.start(AppStart.processOf(AboutActivity.class));
		GlobalUtils.startAboutActivity(RuntimeEnvironment.getApplication());
		// Reads the intent that the application context was asked to start.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AboutActivity about = AppStart.open(started);
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_name_id)).getText().toString());

		about.findViewById(R.id.about_lic_id).performClick();
		// idle lets the click's work finish before the licence text is read.
		AppStart.idle();
		String licence = ((TextView) about.findViewById(R.id.about_lic_tv_id)).getText().toString();
		assertTrue(licence, licence.contains("Apache License"));
	}
}
