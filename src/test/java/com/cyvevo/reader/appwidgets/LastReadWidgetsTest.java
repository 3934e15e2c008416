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
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.cyvevo.books.dataholder.LibraryStore;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The home-screen widgets after two books were opened in the reader: the one-cover widget shows
 * the last one, the stack widget lists both newest first, and a tap opens that book in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LastReadWidgetsTest {

	/**
	 * The reader's process on a device where the main process made its first run (resources
	 * version recorded, library database created, first scan started), as the engine's tests set it up.
	 */
	public static Application startReader() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File prefs = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.fentaria.reader-dataDir").toFile(), "shared_prefs");
		prefs.mkdirs();
		Files.write(new File(prefs, "com.fentaria.reader_preferences.xml").toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
				+ "<map><int name=\"app_resources_version\" value=\"1\" /><string name=\"app_resources_name\">1.0</string></map>\n")
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(prefs, "settings.xml").toPath(), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
				+ "<map><boolean name=\"pref.scanner.launch.first\" value=\"true\" /></map>\n").getBytes(StandardCharsets.UTF_8));
		File ext = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache").toFile();
		LibraryStore.create(new File(ext, ".fentaria/allbooks.db").getPath());
		return AppStart.start(AppStart.processOf(ReaderActivity.class));
	}

	/** The book opened in the reader through StartActivity, as a file manager sends it. */
	public static ReaderActivity read(File book) {
		ReaderActivity reader = AppStart.open(AppStart.route(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))));
		for (int i = 0; i < 50 && ReaderContext.getDocument() == null; i++)
			AppStart.idle();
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

	/** The alarms ReaderAppwidgetReceiver set, delivered when they are due. */
	static void fireAlarms(Application app) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarms.getNextScheduledAlarm()) != null) {
			alarms.fireAlarm(alarm);
			AppStart.idle();
		}
	}

	/** The intent a tap on a view of the widget starts, with the fill-in intent of a collection item merged in. */
	static Intent tap(Application app, View view) {
		view.performClick();
		AppStart.idle();
		return shadowOf(app).getNextStartedActivity();
	}

	/** A row of the stack as the launcher's collection adapter shows it. */
	private static View item(Application app, RemoteViewsService.RemoteViewsFactory items, int position) {
		RemoteViews rv = items.getViewAt(position);
		ReflectionHelpers.callInstanceMethod(rv, "setIsWidgetCollectionChild", ClassParameter.from(boolean.class, true));
		return rv.apply(app, null);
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
		fireAlarms(app);

		View oneView = shadowOf(awm).getViewFor(one);
		assertEquals(View.GONE, oneView.findViewById(R.id.one_cover_lastread_none_id).getVisibility());
		TextView title = (TextView) oneView.findViewById(R.id.appw_book_cover_default_id);
		assertTrue(title.getText().toString(), title.getText().toString().contains("The Time Machine"));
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
		View newest = item(app, items, 0);
		View older = item(app, items, 1);
		assertTrue(((TextView) newest.findViewById(R.id.appw_book_cover_default_id)).getText().toString().contains("The Time Machine"));
		assertTrue(((TextView) older.findViewById(R.id.appw_book_cover_default_id)).getText().toString().contains("Pride and Prejudice"));
		int fillInTag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
		Intent fillIn = (Intent) older.findViewById(R.id.click_default_item).getTag(fillInTag);
		assertNotNull(fillIn);
		Intent olderClick = new Intent(app, ClickAppWidgetHelper.class);
		olderClick.fillIn(fillIn, 0);
		AppStart.open(olderClick);
		toReader = shadowOf(app).getNextStartedActivity();
		assertEquals(first.getPath(), toReader.getData().getPath());
	}
}
