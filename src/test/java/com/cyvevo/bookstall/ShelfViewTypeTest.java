/*
 * Writes two books, pulls to scan, then finds the All page's list and the grid that shares the
 * list's parent. One click on the view-type button must hide the list and show the grid with both
 * titles in the same order. A second click must show the list again and hide the grid. The same
 * two view objects are checked both times, so the switch works by visibility on one page.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fentaria.reader.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The button beside the sorting switches the shelf from the list to a grid of covers with the
 * titles, and back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShelfViewTypeTest {

	@Test
	public void typeButtonSwitchesBetweenListAndGrid() throws Exception {
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		ListView list = LibraryStart.page(shelf, "SIMPLE_PAGE_ALL");
		// The grid is found through the list's parent because both views sit in the same page
		// layout.
		GridView grid = (GridView) ((View) list.getParent()).findViewById(R.id.sa_grid);

		shelf.findViewById(R.id.sa_type_view_menu).performClick();
		LibraryStart.settle();
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		List<String> titles = new ArrayList<String>();
		// Grid cells hold their title in R.id.title, not in book_title as list rows do, so
		// LibraryStart.titles cannot read them.
		for (int i = 0; i < grid.getChildCount(); i++)
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("Pride and Prejudice", "The Time Machine"), titles);

		shelf.findViewById(R.id.sa_type_view_menu).performClick();
		LibraryStart.settle();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(Arrays.asList("Pride and Prejudice", "The Time Machine"), LibraryStart.titles(list));
	}
}
