/*
 * Creates both last-read widgets before any book has been read. It delivers their pending alarms
 * so they draw, then taps each widget's empty view and checks that the library starts.
 */
package com.cyvevo.reader.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Before any book was read, both widgets show their empty view, and a tap on it opens the library.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EmptyWidgetTest {

	@Test
	public void emptyWidgetsOpenTheLibrary() throws Exception {
		// Uses the reader process as LastReadWidgetsTest starts it, after the app's first run.
		Application app = LastReadWidgetsTest.startReader();
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int one = shadowOf(awm).createWidget(OneCoverLastReadProvider.class, R.layout.appwidget_one_cover_last_read);
		int stack = shadowOf(awm).createWidget(LastReadStackScrollableProvider.class, R.layout.stack_widget_last_read);
		// The alarms pending so far are delivered, so the widget updates run before their views
		// are read.
		LastReadWidgetsTest.fireAlarms(app);

		View oneView = shadowOf(awm).getViewFor(one);
		// With no book, the cover's click area is hidden.
		assertEquals(View.GONE, oneView.findViewById(R.id.click_cover_id).getVisibility());
		// tap performs the click, idles, and returns the intent the click started.
		Intent library = LastReadWidgetsTest.tap(app, oneView.findViewById(R.id.one_cover_lastread_none_id));
		assertEquals("com.cyvevo.bookstall.LibraryActivity", library.getComponent().getClassName());

		View stackView = shadowOf(awm).getViewFor(stack);
		// The stack list is hidden while there is nothing to list.
		assertEquals(View.GONE, stackView.findViewById(R.id.appwidget_stack_view).getVisibility());
		library = LastReadWidgetsTest.tap(app, stackView.findViewById(R.id.stack_widget_lastread_none_id));
		assertEquals("com.cyvevo.bookstall.LibraryActivity", library.getComponent().getClassName());
	}
}
