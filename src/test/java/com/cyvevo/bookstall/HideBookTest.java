/*
 * Writes two books and pulls the shelf so both are found, then opens the card of the first cached
 * book while the shelf is paused and stopped, as it would be behind another screen. Hide must
 * finish the card. Restarting, starting and resuming the shelf must then leave only the other book
 * on its All page.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.BookInfoActivity;
import com.fentaria.reader.AppStart;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * "Hide" on a book's card closes the card, and back on the shelf the book is no longer listed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HideBookTest {

	@Test
	public void hiddenBookLeavesTheShelf() throws Exception {
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		BookT book = shelf.getUiHandler().getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 0);
		// Pins which book is hidden, so the last check can expect the other title.
		assertEquals("Pride and Prejudice", book.getTitle());
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// The shelf is stopped before the card opens, so the restart, start and resume below
		// follow the path of a return from the card.
		in.callActivityOnPause(shelf);
		in.callActivityOnStop(shelf);

		BookInfoActivity card = AppStart.open(new Intent(shelf, BookInfoActivity.class).putExtra("book", book));
		LibraryStart.settle();
		shadowOf(card).clickMenuItem(R.id.menu_hide_books);
		// settle runs the loopers with time moving on, so the finish that Hide causes has happened
		// before isFinishing is checked.
		LibraryStart.settle();
		assertTrue(card.isFinishing());

		in.callActivityOnRestart(shelf);
		in.callActivityOnStart(shelf);
		in.callActivityOnResume(shelf);
		LibraryStart.settle();
		assertEquals(Arrays.asList("The Time Machine"), LibraryStart.titles(LibraryStart.page(shelf, "SIMPLE_PAGE_ALL")));
	}
}
