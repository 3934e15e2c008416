package com.cyvevo.bookstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.widget.PreferenceListFragment;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The library tests' part of a start: books on the device, the library started in its own process,
 * the shelf pulled down, pages, rows and preferences found and clicked.
 */
final class LibraryStart {

	private LibraryStart() {
	}

	static File book(String path, String text) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(text.getBytes("UTF-8"));
		}
		return f;
	}

	/**
	 * Starts the app in the library's process of a device on which it was started before, and
	 * lets StartActivity dispatch the launch (the launcher's when null).
	 * @return the intent StartActivity started
	 */
	static Intent start(Intent launch) {
		AppStart.start(AppStart.processOf(LibraryActivity.class));
		return AppStart.route(launch);
	}

	/** Runs the app's loopers, with time going on, until the work of the screens is done. */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			AppStart.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		AppStart.idle();
	}

	/** Pulls the shelf down, as a finger does, which starts a search for books. */
	static void pull(Activity library) {
		View refresher = library.findViewById(R.id.sa_refresher);
		long t = SystemClock.uptimeMillis();
		refresher.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		refresher.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
		settle();
	}

	static File fb2(String path, String first, String last, String title) throws Exception {
		return book(path, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
				+ "<author><first-name>" + first + "</first-name><last-name>" + last + "</last-name></author>"
				+ "<book-title>" + title + "</book-title></title-info></description>"
				+ "<body><section><p>" + title + "</p></section></body></FictionBook>");
	}

	/** The list of the pager page that shows the content context. */
	static ListView page(LibraryActivity a, String contentContext) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f != null && contentContext.equals(f.getArguments().getString("contentContext")))
				return (ListView) f.getView().findViewById(R.id.sa_list);
		throw new AssertionError("no page " + contentContext);
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.book_title)).getText().toString());
		return titles;
	}

	/** The titles a page shows once the shelf has filled it (the list fills after its query). */
	static List<String> shownTitles(LibraryActivity a, String contentContext) {
		for (int i = 0; i < 5 && titles(page(a, contentContext)).isEmpty(); i++)
			settle();
		return titles(page(a, contentContext));
	}

	static int row(ListView list, String title) {
		return titles(list).indexOf(title);
	}

	static void clickPreference(PreferenceListFragment fragment, String key) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == fragment.getPreferenceManager().findPreference(key))
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		LibraryStart.settle();
	}
}
