/*
 * Starts the library and lets it settle, writes one book under Books and one under Private, opens
 * library settings and clicks the folder-selection preference. Inside the dialog's
 * ScanFolderFragment it toggles the state of row 0 and opens that row, toggles the Books row found
 * by its title, and saves with button2. A shelf opened afterward must list only the Books title.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookstall.simpleandroid.scan.ScanFolderFragment;
import com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity;
import com.cyvevo.widget.PreferenceListFragment;
import com.fentaria.reader.AppStart;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Library settings, "Folders to scan": the storage is marked skipped (black list) and its Books
 * folder scanned (white list); after saving, the new scan finds the book in Books and leaves out
 * the one in Private.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ScanFoldersTest {

	/**
	 * Finds a row by its android title text among the laid-out children, so the index it returns
	 * can be passed straight to getChildAt. Unlike LibraryStart.row, which returns -1 for a
	 * missing title, this throws.
	 */
	static int row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(android.R.id.title);
			if (t != null && title.equals(t.getText().toString()))
				return i;
		}
		throw new AssertionError("no folder " + title);
	}

	@Test
	public void skippedFolderIsLeftOutAndScannedFolderIsScanned() throws Exception {
		LibraryStart.start(null);
		LibraryStart.settle();
		LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryStart.fb2("Private/diary.fb2", "Jane", "Doe", "My Diary");
		LibrarySettingsActivity settings = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), LibrarySettingsActivity.class));
		LibraryStart.clickPreference((PreferenceListFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content),
				"pref_scan_folder_select");

		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("dlg.scan_directory");
		// The folder list lives in a child fragment of the dialog, so it is searched for in the
		// dialog's child fragment manager. If several match, the last one found is used.
		ScanFolderFragment folders = null;
		for (Fragment f : dialog.getChildFragmentManager().getFragments())
			if (f instanceof ScanFolderFragment)
				folders = (ScanFolderFragment) f;
		ListView list = (ListView) folders.getView().findViewById(android.R.id.list);
		// The state toggle of row 0 marks it first. The item click then opens that row, so after
		// settle its subfolders, Books among them, are the rows of the list.
		list.getChildAt(0).findViewById(R.id.state).performClick();
		list.performItemClick(list.getChildAt(0), 0, 0);
		LibraryStart.settle();
		list.getChildAt(row(list, "Books")).findViewById(R.id.state).performClick();
		// android.R.id.button2 is the dialog's negative-position button, which this dialog uses
		// for saving.
		dialog.getView().findViewById(android.R.id.button2).performClick();
		LibraryStart.settle();

		// The shelf opens without a pull, so what it lists comes from the scan that followed the
		// saved folder choice, and the diary under Private must be absent.
		LibraryActivity shelf = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
		LibraryStart.settle();
		assertEquals(Arrays.asList("Pride and Prejudice"), LibraryStart.titles(LibraryStart.page(shelf, "SIMPLE_PAGE_ALL")));
	}
}
