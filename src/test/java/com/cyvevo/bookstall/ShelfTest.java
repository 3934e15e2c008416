/*
 * Writes three books, routes a launch with no intent through StartActivity and checks that it
 * lands on LibraryActivity, then pulls to scan. On the All page it checks the title order,
 * switches the sorting spinner to its second entry and checks the new order, stars one row, visits
 * Recent and Favorites by pager index, and finally clicks a row to check the reader's intent. The
 * test runs in native graphics mode, and a screenshot named library-shelf is taken after the first
 * check.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The shelf after a pull found three books: All lists them by title, sorting by author reorders
 * them, Recent (nothing read yet) is empty, a book marked with the star is in Favorites, and a tap
 * on a book starts the reader with its file.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfTest {

	@Test
	public void shelfShowsSortsMarksAndOpensBooks() throws Exception {
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		File machine = LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryStart.fb2("Books/tale.fb2", "Charles", "Dickens", "A Tale of Two Cities");
		Intent next = LibraryStart.start(null);
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		LibraryActivity a = AppStart.open(next);
		LibraryStart.pull(a);

		ListView all = LibraryStart.page(a, "SIMPLE_PAGE_ALL");
		// The default order is alphabetical by title.
		assertEquals(Arrays.asList("A Tale of Two Cities", "Pride and Prejudice", "The Time Machine"), LibraryStart.titles(all));
		AppStart.shot(a, "library-shelf");

		((Spinner) a.findViewById(R.id.sa_sorting_menu)).setSelection(1);
		// With sorting entry 1, the expected order is Charles Dickens, H. G. Wells, Jane Austen,
		// which is alphabetical by the authors' first names.
		LibraryStart.settle();
		assertEquals(Arrays.asList("A Tale of Two Cities", "The Time Machine", "Pride and Prejudice"), LibraryStart.titles(all));

		// The star toggle inside the row marks the book without opening it.
		all.getChildAt(LibraryStart.row(all, "The Time Machine")).findViewById(R.id.favorite_toggle).performClick();
		LibraryStart.settle();
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		// Pager index 0 is All, 1 is Recent and 2 is Favorites.
		pager.setCurrentItem(1);
		LibraryStart.settle();
		// getCount is used because an empty list has no children to read titles from. No book has
		// been read yet, so Recent stays empty.
		assertEquals(0, LibraryStart.page(a, "SIMPLE_PAGE_RECENT").getCount());
		pager.setCurrentItem(2);
		LibraryStart.settle();
		assertEquals(Arrays.asList("The Time Machine"), LibraryStart.shownTitles(a, "SIMPLE_PAGE_FAVORITES"));

		pager.setCurrentItem(0);
		LibraryStart.settle();
		// The same index serves both as the child index and as the adapter position for the click.
		int pos = LibraryStart.row(all, "The Time Machine");
		all.performItemClick(all.getChildAt(pos), pos, pos);
		LibraryStart.settle();
		Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", read.getComponent().getClassName());
		assertEquals(Uri.fromFile(machine), read.getData());
	}
}
