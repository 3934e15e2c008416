package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.fentaria.reader.AppStart;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A long press on a shelf book selects it and shows the action bar of the selection; its
 * "Favourite" puts the book into Favorites. (A wide screen, so the action shows in the bar.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h600dp")
public class ShelfMenuTest {

	@Test
	public void longPressMenuMarksTheBookFavourite() throws Exception {
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		ListView all = LibraryStart.page(shelf, "SIMPLE_PAGE_ALL");
		all.getChildAt(LibraryStart.row(all, "The Time Machine")).performLongClick();
		LibraryStart.settle();
		shelf.getWindow().getDecorView().findViewById(R.id.menu_favorite).performClick();
		LibraryStart.settle();

		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		LibraryStart.settle();
		assertEquals(Arrays.asList("The Time Machine"), LibraryStart.shownTitles(shelf, "SIMPLE_PAGE_FAVORITES"));
	}
}
