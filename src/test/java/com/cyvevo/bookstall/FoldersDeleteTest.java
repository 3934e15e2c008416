/*
 * Writes three text books under Books, opens the folders browser and enters Books. It then selects
 * and deletes the first two rows twice. The first time the popup's button1 is clicked: all three
 * names must return and both files must still exist. The second time the popup is dismissed
 * instead: both files must be gone and only tale.txt listed.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvevo.bookstall.simpleandroid.FoldersActivity;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * In the folders browser, two files selected (long press, then a tap) and deleted leave the list
 * at once; "Undo" on the popup brings them back, and once the popup closes without it the files
 * are deleted.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FoldersDeleteTest {

	/**
	 * With the list reading machine.txt, pride.txt, tale.txt, rows 0 and 1 are the two books to
	 * delete. The long press starts selection and the tap adds the second row. The popup returned
	 * is the latest one the app showed, which the callers either use to undo or dismiss.
	 */
	private static PopupWindow deleteTwo(FoldersActivity folders, ListView list) {
		list.getChildAt(0).performLongClick();
		list.performItemClick(list.getChildAt(1), 1, 1);
		LibraryStart.settle();
		folders.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
		LibraryStart.settle();
		assertEquals(Arrays.asList("tale.txt"), FoldersTest.names(list));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void deletedFilesCanBeBroughtBackUntilThePopupCloses() throws Exception {
		// Only machine and pride are kept as files, because those are the two whose existence is
		// checked after undo and after dismissal.
		File machine = LibraryStart.book("Books/machine.txt", "The Time Traveller was expounding.\n");
		File pride = LibraryStart.book("Books/pride.txt", "It is a truth universally acknowledged.\n");
		LibraryStart.book("Books/tale.txt", "It was the best of times.\n");
		LibraryStart.start(null);
		FoldersActivity folders = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), FoldersActivity.class));
		LibraryStart.settle();
		ListView list = (ListView) folders.findViewById(android.R.id.list);
		int books = FoldersTest.names(list).indexOf("Books");
		list.performItemClick(list.getChildAt(books), books, books);
		LibraryStart.settle();

		deleteTwo(folders, list).getContentView().findViewById(android.R.id.button1).performClick();
		LibraryStart.settle();
		assertEquals(Arrays.asList("machine.txt", "pride.txt", "tale.txt"), FoldersTest.names(list));
		assertTrue(machine.exists() && pride.exists());

		deleteTwo(folders, list).dismiss();
		LibraryStart.settle();
		assertFalse(machine.exists() || pride.exists());
		assertEquals(Arrays.asList("tale.txt"), FoldersTest.names(list));
	}
}
