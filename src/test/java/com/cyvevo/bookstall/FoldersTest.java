/*
 * Writes two text books, one of them in a subfolder, plus a .doc file, then opens the folders
 * browser and enters Books. There, only the Old folder and tale.txt may be listed. It then taps
 * tale.txt and checks that the started intent targets the reader with that file's path.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookstall.simpleandroid.FoldersActivity;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The folders browser lists a folder's subfolders and book files (other files left out) and opens
 * a tapped book in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FoldersTest {

	/**
	 * Reads the title view of each child of the list, so only rows that are laid out count.
	 * FoldersDeleteTest uses it too.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
		return names;
	}

	@Test
	public void browsesAFolderAndOpensABook() throws Exception {
		File tale = LibraryStart.book("Books/tale.txt", "It was the best of times.\n");
		LibraryStart.book("Books/Old/pride.txt", "It is a truth universally acknowledged.\n");
		LibraryStart.book("Books/notes.doc", "not a book");
		LibraryStart.start(null);
		FoldersActivity folders = AppStart.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FoldersActivity.class));
		LibraryStart.settle();
		ListView list = (ListView) folders.findViewById(android.R.id.list);
		int books = names(list).indexOf("Books");
		assertTrue(names(list).toString(), books >= 0);

		list.performItemClick(list.getChildAt(books), books, books);
		LibraryStart.settle();
		assertEquals(Arrays.asList("Old", "tale.txt"), names(list));

		// Row 1 is tale.txt, as the assertion just above fixes the list to Old, tale.txt.
		list.performItemClick(list.getChildAt(1), 1, 1);
		LibraryStart.settle();
		Intent read = shadowOf(folders).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", read.getComponent().getClassName());
		assertEquals(tale.getPath(), read.getData().getPath());
	}
}
