package com.cyvevo.readrate;

import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity;
import com.fentaria.reader.AppStart;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** What the ReadRate tests share: waiting, the shown WebView, the login form as a browser posts it. */
final class ReadRateTests {

	private ReadRateTests() {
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
}
