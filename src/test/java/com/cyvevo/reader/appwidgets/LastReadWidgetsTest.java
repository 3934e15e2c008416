package com.cyvevo.reader.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widgets after two books were opened in the reader: the one-cover widget shows
 * the last one, the stack widget lists both newest first, and a tap opens that book in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LastReadWidgetsTest {

	/** The reader's process, after the app's first run. */
	public static Application startReader() throws Exception {
		return AppStart.start(AppStart.processOf(ReaderActivity.class));
	}

	/** The book opened in the reader through StartActivity, as a file manager sends it. */
	public static ReaderActivity read(File book) {
		ReaderActivity reader = AppStart.open(AppStart.route(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))));
		for (int i = 0; i < 100 && ReaderContext.getDocument() == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			AppStart.idle();
		}
		assertNotNull(ReaderContext.getDocument());
		return reader;
	}

	public static File book(String name, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "Fentaria/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/**
	 * The alarms ReaderAppwidgetReceiver has set, delivered as the alarm manager does when they are
	 * due (those set meanwhile wait for the next call).
	 */
	static void fireAlarms(Application app) throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(shadowOf(am).getScheduledAlarms())) {
			am.cancel(alarm.operation);
			alarm.operation.send(app, 0, null);
			AppStart.idle();
		}
	}

	/** The intent a tap on a view of the widget starts, with the fill-in intent of a collection item merged in. */
	static Intent tap(Application app, View view) {
		view.performClick();
		AppStart.idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The fill-in intent that a stack row's click views carry, as the launcher's collection adapter reads it. */
	private static Intent fillIn(RemoteViewsService.RemoteViewsFactory items, int position) {
		RemoteViews rv = items.getViewAt(position);
		for (Object action : (List<?>) ReflectionHelpers.getField(rv, "mActions")) {
			if ("SetOnClickResponse".equals(action.getClass().getSimpleName())) {
				Intent fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
				if (fillIn != null)
					return fillIn;
			}
		}
		return null;
	}

	@Test
	public void widgetsShowTheBooksLastReadAndOpenThem() throws Exception {
		Application app = startReader();
		File first = book("Pride and Prejudice.txt", "It is a truth universally acknowledged.\n");
		File second = book("The Time Machine.txt", "The Time Traveller was expounding.\n");
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		int one = shadowOf(awm).createWidget(OneCoverLastReadProvider.class, R.layout.appwidget_one_cover_last_read);
		int stack = shadowOf(awm).createWidget(LastReadStackScrollableProvider.class, R.layout.stack_widget_last_read);
		AppStart.idle();

		read(first).finish();
		read(second).finish();
		fireAlarms(app);

		View oneView = shadowOf(awm).getViewFor(one);
		assertEquals(View.GONE, oneView.findViewById(R.id.one_cover_lastread_none_id).getVisibility());
		assertEquals(View.VISIBLE, oneView.findViewById(R.id.image_id).getVisibility());
		Intent click = tap(app, oneView.findViewById(R.id.click_cover_id));
		assertEquals(ClickAppWidgetHelper.class.getName(), click.getComponent().getClassName());
		assertEquals(Uri.fromFile(second), click.getData());
		AppStart.open(click);
		Intent toReader = shadowOf(app).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), toReader.getComponent().getClassName());
		assertEquals(second.getPath(), toReader.getData().getPath());

		assertEquals(View.VISIBLE, shadowOf(awm).getViewFor(stack).findViewById(R.id.appwidget_stack_view).getVisibility());
		LastReadScrollableWidgetService service = Robolectric.buildService(LastReadScrollableWidgetService.class).create().get();
		RemoteViewsService.RemoteViewsFactory items = service.onGetViewFactory(new Intent(app, LastReadScrollableWidgetService.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, stack));
		assertEquals(2, items.getCount());
		assertEquals(Uri.fromFile(second), fillIn(items, 0).getData());
		Intent olderClick = new Intent(app, ClickAppWidgetHelper.class);
		olderClick.fillIn(fillIn(items, 1), 0);
		AppStart.open(olderClick);
		toReader = shadowOf(app).getNextStartedActivity();
		assertEquals(first.getPath(), toReader.getData().getPath());
	}
}
