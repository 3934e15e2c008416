package com.cyvevo.readrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.readrateshare.RRLoginWebFragment;
import com.cyvevo.bookstall.simpleandroid.readrateshare.RRQuoteFragment;
import com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity;
import com.cyvevo.bookstall.simpleandroid.readrateshare.socnet.RRSocNet;
import com.cyvevo.settings.AppSettings;
import com.fentaria.reader.AppStart;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * A sign-in with a wrong password: the login page answers with its message and the share flow
 * goes no further (no token, no quote).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RRLoginFailedTest {

	/**
	 * One server per test, started in setUp and stopped in tearDown.
	 */
	private ReadRateServer mServer;

	@Before
	public void setUp() throws Exception {
		// The server starts first so its host is known when it is stored below.
		mServer = ReadRateServer.start();
		AppStart.start(AppStart.processOf(RRShareQuoteActivity.class));
		// The app takes the ReadRate host from this preference. It is set after AppStart.start,
		// once the process's shared preferences exist.
		GlobalUtils.getSharedPreference().edit().putString(AppSettings.ReadRate.HOST, mServer.getHost()).commit();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void failedLoginStaysOnTheLoginPageWithItsMessage() throws Exception {
		// With no result PendingIntent, the share has no one to call back.
		final RRShareQuoteActivity a = AppStart.open(ReadRateTests.shareIntent(null));
		ReadRateTests.waitUntil(() -> ReadRateTests.top(a) instanceof RRLoginWebFragment);
		WebView login = ReadRateTests.webView(ReadRateTests.top(a));
		String loginUrl = shadowOf(login).getLastLoadedUrl();

		StringBuilder page = new StringBuilder();
		// submitLogin posts the fields over HTTP. Without a redirect it appends the answered HTML
		// to page and returns loginUrl, so next stays on the login page.
		String next = ReadRateTests.submitLogin(loginUrl, "reader@example.com", "wrong", page);
		// Then the WebView is told the page loaded and is sent to next, as a browser would be
		// after submitting.
		shadowOf(login).performSuccessfulPageLoadClientCallbacks();
		login.loadUrl(next);
		AppStart.idle();

		assertTrue(page.toString().contains("Wrong e-mail or password."));
		assertTrue(ReadRateTests.top(a) instanceof RRLoginWebFragment);
		// No token means no session was set up.
		assertNull(RRUtil.getAccessTokenFromCookie());
		// The server holds no quote, so nothing was posted.
		assertTrue(mServer.getQuotes().isEmpty());
	}
}
