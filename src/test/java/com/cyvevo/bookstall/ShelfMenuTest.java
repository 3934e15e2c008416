/*
 * Runs with a wide-screen qualifier so the Favourite action shows as a view in the action bar and
 * can be found from the decor view by its id. It long-presses one book and presses Favourite, then
 * checks the Favorites page. It then long-presses the other book and invokes Open with on the
 * ActionMode menu of the All page's fragment, read by reflection from its mActionMode field. From
 * the dialog's list of resolved activities it clicks the reader's entry and checks that the
 * started intent carries the file URI.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.cyvevo.bookviewer.ReaderActivity;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * A long press on a shelf book selects it and shows the action bar of the selection; its
 * "Favourite" puts the book into Favorites (a wide screen, so the action shows in the bar), and its
 * "Open with" lists the apps that open the file, this reader among them, which then opens it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h600dp")
public class ShelfMenuTest {

	@Test
	public void longPressMenuMarksTheBookFavourite() throws Exception {
		File pride = LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		ListView all = LibraryStart.page(shelf, "SIMPLE_PAGE_ALL");
		// row gives the child index of the title among the laid-out rows.
		all.getChildAt(LibraryStart.row(all, "The Time Machine")).performLongClick();
		LibraryStart.settle();
		// The search starts at the decor view so the views of the selection's action bar are
		// included.
		shelf.getWindow().getDecorView().findViewById(R.id.menu_favorite).performClick();
		LibraryStart.settle();

		ViewPager pager = (ViewPager) shelf.findViewById(R.id.pager);
		// Pager index 2 is the Favorites page, matching the indices ShelfTest uses.
		pager.setCurrentItem(2);
		LibraryStart.settle();
		// shownTitles settles up to five more times while the list is still empty, because
		// Favorites fills only after its query.
		assertEquals(Arrays.asList("The Time Machine"), LibraryStart.shownTitles(shelf, "SIMPLE_PAGE_FAVORITES"));

		pager.setCurrentItem(0);
		LibraryStart.settle();
		// all still holds the All page's list view fetched before the page switches.
		all.getChildAt(LibraryStart.row(all, "Pride and Prejudice")).performLongClick();
		LibraryStart.settle();
		// Open with is performed on the menu held by the All fragment's action mode, so no view
		// for it has to be found.
		for (Fragment f : shelf.getSupportFragmentManager().getFragments())
			if (f != null && "SIMPLE_PAGE_ALL".equals(f.getArguments().getString("contentContext")))
				((ActionMode) ReflectionHelpers.getField(f, "mActionMode")).getMenu().performIdentifierAction(R.id.menu_open_with, 0);
		LibraryStart.settle();
		DialogFragment openWith = (DialogFragment) shelf.getSupportFragmentManager().findFragmentByTag("OpenBookWithDialogFragment");
		ListView apps = (ListView) openWith.getDialog().findViewById(android.R.id.list);
		// Stays -1 unless the reader's activity is among the resolved entries. If several match,
		// the last one wins.
		int reader = -1;
		for (int i = 0; i < apps.getCount(); i++)
			if (ReaderActivity.class.getName().equals(((ResolveInfo) apps.getItemAtPosition(i)).activityInfo.name))
				reader = i;
		apps.performItemClick(apps.getChildAt(reader), reader, reader);
		LibraryStart.settle();
		Intent read = shadowOf(shelf).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
		// Pride and Prejudice was the book selected last, so its file is the one the reader
		// receives.
		assertEquals(Uri.fromFile(pride), read.getData());
	}
}
