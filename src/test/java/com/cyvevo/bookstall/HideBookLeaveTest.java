/*
 * Opens a book's card from the shelf, chooses Hide, and then pauses, stops and destroys the card
 * by hand before the loopers run again, so whatever Hide posted still runs after the card is gone.
 * The test passes if nothing throws during the last settle.
 */
package com.cyvevo.bookstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.BookInfoActivity;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Leaving a book's card right after "Hide", before the card closes itself, does not crash. (A class
 * of its own: the library starts once per JVM.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HideBookLeaveTest {

	@Test
	public void leavingTheCardRightAfterHide() throws Exception {
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		// Only one book was written, so row 0 of the all-books cache is that book, and its card is
		// the one opened.
		BookT book = shelf.getUiHandler().getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 0);
		BookInfoActivity card = AppStart.open(new Intent(shelf, BookInfoActivity.class).putExtra("book", book));
		LibraryStart.settle();
		shadowOf(card).clickMenuItem(R.id.menu_hide_books);
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// These lifecycle calls come before any settle, so the card is destroyed while the work
		// Hide queued is still pending. The settle after them runs that work.
		in.callActivityOnPause(card);
		in.callActivityOnStop(card);
		in.callActivityOnDestroy(card);
		LibraryStart.settle();
	}
}
