/*
 * Holds two tests, each of which starts the app in a chosen process. The first starts a local
 * vendor server and stores its host in the default shared preferences before opening the settings
 * screen. It waits for the vendor list, fills the login form, clicks activate and waits for the
 * refusal toast, and stops the server in finally whatever the outcome. The second writes an .acsm
 * file to external storage and routes a VIEW intent for it through StartActivity. It checks that
 * the intent lands on the settings screen with the same data, and that the screen shows the
 * activation button. waitFor polls a condition while idling the app.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cyvevo.adobeDrm.AdobeVendorServer;
import com.cyvevo.bookstall.R;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

/**
 * Adobe DRM: the settings screen with the vendor list from the loopback stand-in, an activation
 * the licence service refuses, and an .acsm file leading to the activation screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdobeDrmTest {

	@Test
	public void settingsListVendorsAndShowTheRefusalOfAnActivation() throws Exception {
		AdobeVendorServer vendors = AdobeVendorServer.start();
		try {
			Application app = AppStart.start(AppStart.processOf(AdobeDrmSettingsActivity.class).replace(AppStart.PACKAGE, ""));
			// commit writes synchronously, so the host is stored before the activity is opened.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(AdobeDrmSettingsActivity.PREF_VENDORS_HOST, vendors.host()).commit();
			final AdobeDrmSettingsActivity a = AppStart.open(new Intent().setClassName(AppStart.PACKAGE,
					"com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity"));

			// The list arrives asynchronously, so the test polls until it is set instead of idling
			// a fixed number of times.
			waitFor("vendor list", () -> a.getVendors() != null);
			// Two vendors are expected, and the second is the one the local server lists.
			assertEquals(2, a.getVendors().size());
			assertEquals("Loopback Library", a.getVendors().get(1).name);

			((EditText) a.findViewById(R.id.adrm_login)).setText("reader@example.com");
			((EditText) a.findViewById(R.id.adrm_password)).setText("secret");
			a.findViewById(R.id.adrm_activate_btn).performClick();
			// Waits for any toast to appear, then checks that its text is auth_failed.
			waitFor("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(a.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
			// still not activated: the form stays
			assertNotNull(a.findViewById(R.id.adrm_activate_btn));
		} finally {
			vendors.stop();
		}
	}

	@Test
	public void acsmFileLeadsToTheActivationScreen() throws Exception {
		AppStart.start(AppStart.processOf("com.cyvevo.reader.StartActivity").replace(AppStart.PACKAGE, ""));
		File acsm = new File(Environment.getExternalStorageDirectory(), "Download/book.acsm");
		acsm.getParentFile().mkdirs();
		FileWriter w = new FileWriter(acsm);
		w.write("<fulfillmentToken/>");
		w.close();

		Intent next = AppStart.route(new Intent(Intent.ACTION_VIEW).setData(Uri.fromFile(acsm)));
		// A null result means route started nothing. The check comes before getComponent is called
		// on it.
		assertNotNull("nothing started", next);
		assertEquals("com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity", next.getComponent().getClassName());
		assertEquals(Uri.fromFile(acsm), next.getData());

		Activity settings = AppStart.open(next);
		assertNotNull(settings.findViewById(R.id.adrm_activate_btn));
	}

	/**
	 * Loops without sleeping: each pass idles the app and tests the condition, and the loop fails
	 * once 20 seconds of wall-clock time have passed.
	 */
	private static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			AppStart.idle();
			if (done.getAsBoolean())
				return;
			// fail throws an AssertionError, which ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
		}
	}
}
