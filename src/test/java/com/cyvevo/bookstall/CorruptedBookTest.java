package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.BookInfoActivity;
import com.fentaria.reader.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A book opened from its card whose opening never came back from the reader (its error count was
 * raised when the reader was started) is not opened straight away on the next tap on the shelf:
 * the corrupted-book warning asks first, and "open anyway" starts the reader with it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CorruptedBookTest {

	private static Intent tap(LibraryActivity shelf, String title) {
		ListView all = LibraryStart.page(shelf, "SIMPLE_PAGE_ALL");
		int pos = LibraryStart.row(all, title);
		all.performItemClick(all.getChildAt(pos), pos, pos);
		LibraryStart.settle();
		return shadowOf(shelf).getNextStartedActivity();
	}

	@Test
	public void bookThatFailedToOpenWarnsBeforeOpening() throws Exception {
		File machine = LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		BookT book = shelf.getUiHandler().getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 0);
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(shelf);
		in.callActivityOnStop(shelf);
		BookInfoActivity card = AppStart.open(new Intent(shelf, BookInfoActivity.class).putExtra("book", book));
		LibraryStart.settle();
		card.findViewById(R.id.sa_open_book).performClick();
		LibraryStart.settle();
		assertEquals(Uri.fromFile(machine), shadowOf(card).getNextStartedActivity().getData());

		// the reader went down with the book; the shelf comes back
		in.callActivityOnRestart(shelf);
		in.callActivityOnStart(shelf);
		in.callActivityOnResume(shelf);
		LibraryStart.settle();

		assertNull(tap(shelf, "The Time Machine"));
		DialogFragment warning = (DialogFragment) shelf.getSupportFragmentManager()
				.findFragmentByTag("OpenBookCorruptedAlertDialogFragment");
		assertNotNull(warning);
		assertEquals("The Time Machine", ((TextView) warning.getDialog().findViewById(android.R.id.title)).getText().toString());
		warning.getDialog().findViewById(android.R.id.button3).performClick();
		LibraryStart.settle();
		Intent read = shadowOf(shelf).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", read.getComponent().getClassName());
		assertEquals(Uri.fromFile(machine), read.getData());
	}
}
