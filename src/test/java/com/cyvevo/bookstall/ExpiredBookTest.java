package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyvevo.books.GlobalUtils;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The reader refuses a store rent whose time is over and sends it back to the shelf (PBDRM
 * E_BOOK_EXPIRED): the shelf says so, deletes the book's file and, after the rescan, no longer
 * lists it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExpiredBookTest {

	@Test
	public void expiredBookIsDeletedAndLeavesTheShelf() throws Exception {
		File loan = LibraryStart.fb2("Books/loan.fb2", "Jane", "Austen", "Emma");
		LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		assertEquals(Arrays.asList("Emma", "The Time Machine"), LibraryStart.titles(LibraryStart.page(shelf, "SIMPLE_PAGE_ALL")));

		// The store handed the library a rented book whose rent has ended an hour ago.
		GlobalUtils.scanFile(shelf, loan.getPath(),
				Collections.singletonMap("doc.libronet.expire_at", "" + (System.currentTimeMillis() / 1000 - 3600)), null);
		LibraryStart.settle();

		// Opened in the reader, in the reader's process, it comes back to the shelf, which is on top.
		Intent read = new Intent(Intent.ACTION_VIEW, Uri.fromFile(loan)).setClassName(shelf, "com.cyvevo.bookviewer.ReaderActivity");
		for (Intent back : AppStart.inItsProcess(read)) {
			if (LibraryActivity.class.getName().equals(back.getComponent().getClassName()))
				InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(shelf, back);
		}
		LibraryStart.settle();

		DialogFragment dialog = (DialogFragment) shelf.getSupportFragmentManager().findFragmentByTag("dlg.err.pbdrm");
		assertEquals(shelf.getString(R.string.pbdrm_e_book_expired),
				((TextView) ((AlertDialog) dialog.getDialog()).findViewById(android.R.id.message)).getText().toString());
		assertFalse(loan.exists());
		assertEquals(Arrays.asList("The Time Machine"), LibraryStart.titles(LibraryStart.page(shelf, "SIMPLE_PAGE_ALL")));
	}
}
