/*
 * Opens a book in the reader and renders it until a page is drawn. A long press on its text
 * selects a word, and the context dialog's share button starts a chooser. The chooser's send
 * intent goes to RRShareQuoteActivity, which signs in through the local server and posts the quote
 * from its menu. The server must receive exactly the selected text under its book id, and the
 * reader's open document must then hold a bookmark with that text.
 */
package com.cyvevo.readrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.readrateshare.RRLoginWebFragment;
import com.cyvevo.bookstall.simpleandroid.readrateshare.RRQuoteFragment;
import com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.reader.appwidgets.LastReadWidgetsTest;
import com.cyvevo.settings.AppSettings;
import com.fentaria.reader.AppStart;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * A word selected in the reader is shared from its context menu and "Quote to ReadRate" is chosen:
 * after signing in the quote is posted to ReadRate, and the reader keeps it as a bookmark.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareQuoteFromReaderTest {

	/**
	 * One local server per test, started in setUp and stopped in tearDown.
	 */
	private ReadRateServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = ReadRateServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Advances the main looper in 10 ms steps and runs AppStart.idle after each, so pass(1000) is
	 * 100 steps and 1 s of looper time.
	 */
	private static void pass(long ms) {
		for (long t = 0; t < ms; t += 10) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			AppStart.idle();
		}
	}

	/**
	 * Depth-first and parent before children, it returns the first view that is an instance of
	 * cls, or null.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void selectedQuoteIsPostedAndBecomesABookmark() throws Exception {
		Application app = LastReadWidgetsTest.startReader();
		GlobalUtils.getSharedPreference().edit().putString(AppSettings.ReadRate.HOST, mServer.getHost()).commit();
		ReaderActivity reader = LastReadWidgetsTest.read(LastReadWidgetsTest.book("The Time Machine.txt",
				"Paragraph one of the book, long enough to wrap over a line or two.\n"));
		// Twenty rounds of 100 ms plus a draw, about 2 s in all, let the reader lay out and paint
		// its page. Math.max keeps the bitmap at least 1×1 while the decor view still has zero
		// size, because createBitmap rejects a zero width or height.
		for (int i = 0; i < 20; i++) {
			pass(100);
			View d = reader.getWindow().getDecorView();
			d.draw(new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888)));
		}
		// Touches go to the ReaderFrame, the view that shows the page.
		View page = find(reader.getWindow().getDecorView(), ReaderFrame.class);
		float x = 40, y = 24;
		long t = SystemClock.uptimeMillis();
		// The down and up share one down time and are 1 s apart, so the reader sees a long press
		// at one point.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pass(1000);
		page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		pass(300);
		// The selection made by the long press is kept here, and its text is the quote.
		assertNotNull(ReaderContext.ctx_dlg_ssel);
		String quote = ReaderContext.ctx_dlg_ssel.getText();
		// The context dialog is looked up by its fragment tag.
		AndroidDialog ctx = (AndroidDialog) reader.getFragment("context_dialog");
		((View) ctx.getContentView().findViewById(com.cyvevo.bookviewer.R.id.ctx_btn_share).getParent()).performClick();
		pass(200);

		// The share button starts a chooser, whose EXTRA_INTENT holds the send intent.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Aiming the send intent at RRShareQuoteActivity stands for choosing "Quote to ReadRate"
		// in the chooser.
		send.setClassName(AppStart.PACKAGE, RRShareQuoteActivity.class.getName());
		final RRShareQuoteActivity share = AppStart.open(send);
		ReadRateTests.waitUntil(() -> ReadRateTests.top(share) instanceof RRLoginWebFragment);
		android.webkit.WebView login = ReadRateTests.webView(ReadRateTests.top(share));
		// With the right password the server redirects, so next is the Location the login leads
		// to.
		String next = ReadRateTests.submitLogin(shadowOf(login).getLastLoadedUrl(), "reader@example.com", "secret", new StringBuilder());
		shadowOf(login).performSuccessfulPageLoadClientCallbacks();
		login.loadUrl(next);
		ReadRateTests.waitUntil(() -> ReadRateTests.top(share) instanceof RRQuoteFragment);
		// The share menu item posts the quote. clickMenuItem returns false if the item was not
		// found.
		assertTrue(shadowOf(share).clickMenuItem(R.id.menu_readrate_share));
		ReadRateTests.waitUntil(() -> !mServer.getQuotes().isEmpty());
		// The book id must be the one the server assigned, and the quote the exact selected text.
		assertEquals("rr-1002", mServer.getQuotes().get(0).bookId);
		assertEquals(quote, mServer.getQuotes().get(0).quote);

		// Gives the reader time to store the bookmark after the post.
		pass(300);
		boolean kept = false;
		// Any bookmark whose text equals the quote counts.
		for (BookmarkItem bm : ReaderContext.getDocument().getBookmarks())
			kept |= quote.equals(bm.getText());
		assertTrue("no bookmark of the quote", kept);
	}
}
