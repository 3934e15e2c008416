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
import android.view.View;
import android.view.ViewGroup;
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
 * Sharing a quote to ReadRate: the reader's share intent (as ContextDialog.shareText builds it)
 * reaches RRShareQuoteActivity, which signs in through the ReadRate login page, finds the book,
 * lists the networks and posts the quote; the bookmark data goes back through bookmark.pi.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareQuoteTest {

	private ReadRateServer mServer;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mServer = ReadRateServer.start();
		mApp = AppStart.start(AppStart.processOf(RRShareQuoteActivity.class));
		GlobalUtils.getSharedPreference().edit().putString(AppSettings.ReadRate.HOST, mServer.getHost()).commit();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			AppStart.idle();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The WebView a fragment shows (the support library wraps a fragment's view in a frame). */
	static WebView webView(Fragment f) {
		View v = f.getView();
		return (WebView) (v instanceof WebView ? v : ((ViewGroup) v).getChildAt(0));
	}

	static Fragment top(RRShareQuoteActivity a) {
		return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** What the login page's form does in the browser: posts the fields and answers the page it ends on. */
	static String submitLogin(String loginUrl, String email, String password, StringBuilder page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(loginUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("email=" + email + "&password=" + password).getBytes("UTF-8"));
		}
		if (c.getResponseCode() == 302)
			return c.getHeaderField("Location");
		page.append(new String(c.getInputStream().readAllBytes(), "UTF-8"));
		return loginUrl;
	}

	static Intent shareIntent(PendingIntent result) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain")
				.setClassName(AppStart.PACKAGE, RRShareQuoteActivity.class.getName())
				.putExtra("title", "The Time Machine").putExtra("author", "H. G. Wells")
				.putExtra("filename", "The Time Machine.txt").putExtra("isbn", (String) null)
				.putExtra("meta_id", (String) null).putExtra("comment", (String) null)
				.putExtra("text", "The Time Traveller\u2029was expounding")
				.putExtra(Intent.EXTRA_TEXT, "The Time Traveller\u2029was expounding")
				.putExtra("bookmark.anchor", "#p1").putExtra("bookmark.sel_start", "#p1.0")
				.putExtra("bookmark.sel_end", "#p2.15").putExtra("bookmark.pi", result);
	}

	@Test
	public void quoteIsPostedAndTheBookmarkComesBack() throws Exception {
		PendingIntent result = PendingIntent.getBroadcast(mApp, 3, new Intent("test.readrate.bookmark"),
				PendingIntent.FLAG_MUTABLE);
		final RRShareQuoteActivity a = AppStart.open(shareIntent(result));
		waitUntil(() -> top(a) instanceof RRLoginWebFragment);
		WebView login = webView(top(a));
		String loginUrl = shadowOf(login).getLastLoadedUrl();
		assertEquals(mServer.getHost() + "/login", loginUrl);

		String next = submitLogin(loginUrl, "reader@example.com", "secret", new StringBuilder());
		shadowOf(login).performSuccessfulPageLoadClientCallbacks();
		login.loadUrl(next);
		waitUntil(() -> top(a) instanceof RRQuoteFragment);

		List<RRSocNet> networks = new java.util.ArrayList<RRSocNet>();
		for (int i = 0; i < a.getSocNetAdapter().getCount(); i++)
			networks.add((RRSocNet) a.getSocNetAdapter().getItem(i));
		int twitter = -1;
		for (int i = 0; i < networks.size(); i++)
			if ("twitter".equals(networks.get(i).id))
				twitter = i;
		a.onItemClick(null, null, twitter, twitter);
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_readrate_share));
		waitUntil(() -> !mServer.getQuotes().isEmpty());

		ReadRateServer.Quote q = mServer.getQuotes().get(0);
		assertEquals("rr-1002", q.bookId);
		assertEquals("The Time Traveller\nwas expounding", q.quote);
		assertEquals("twitter", q.socialNetworks);
		assertEquals("reader@example.com", q.user);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.rr_send_quote_success), ShadowToast.getTextOfLatestToast());

		Intent bookmark = null;
		for (Intent i : shadowOf(mApp).getBroadcastIntents())
			if ("test.readrate.bookmark".equals(i.getAction()))
				bookmark = i;
		assertNotNull(bookmark);
		assertEquals("#p1", bookmark.getStringExtra("bookmark.anchor"));
		assertEquals("#p2.15", bookmark.getStringExtra("bookmark.sel_end"));
		assertEquals("The Time Traveller\u2029was expounding", bookmark.getStringExtra("text"));
	}
}
