/*
 * Opens a book in the reader and runs its OpenReadRate command. The command must start
 * ReadRateActivity with its bundle extra. Once that activity shows ReadRateFragment, the
 * fragment's WebView must have loaded the server's page for the book.
 */
package com.cyvevo.readrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity;
import com.cyvevo.bookstall.simpleandroid.readrate.ReadRateFragment;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.reader.appwidgets.LastReadWidgetsTest;
import com.cyvevo.settings.AppSettings;
import com.fentaria.reader.AppStart;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The reader's OpenReadRate command: the book open in the reader is looked up on ReadRate and
 * ReadRateActivity shows the page whose address the server gave for it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadRateBookPageTest {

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

	@Test
	public void readerCommandOpensTheBookPage() throws Exception {
		LastReadWidgetsTest.startReader();
		// The host is stored after the reader process exists and before the book opens, so the
		// lookup goes to this server.
		GlobalUtils.getSharedPreference().edit().putString(AppSettings.ReadRate.HOST, mServer.getHost()).commit();
		ReaderActivity reader = LastReadWidgetsTest.read(
				LastReadWidgetsTest.book("The Time Machine.txt", "The Time Traveller was expounding a recondite matter to us.\n"));
		// The command runs on the open document and starts the next screen through the reader.
		reader.onAction(Cmd.OpenReadRate);

		Intent toReadRate = shadowOf(reader).getNextStartedActivity();
		assertEquals(ReadRateActivity.class.getName(), toReadRate.getComponent().getClassName());
		// The command passes its request in this bundle.
		assertNotNull(toReadRate.getBundleExtra("rr.extra.bundle1"));
		final ReadRateActivity rr = AppStart.open(toReadRate);
		// Waits up to 200 idle rounds for the lookup to finish and the fragment to replace
		// whatever the frame showed first.
		ReadRateTests.waitUntil(() -> rr.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame) instanceof ReadRateFragment);
		WebView page = ReadRateTests.webView(rr.getSupportFragmentManager().findFragmentById(R.id.content_frame));
		// The page address is the server's host plus the book path the server assigned.
		assertEquals(mServer.getHost() + "/books/rr-1002", shadowOf(page).getLastLoadedUrl());
	}
}
