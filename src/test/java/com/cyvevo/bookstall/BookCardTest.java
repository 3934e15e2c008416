/*
 * Opens the shelf on one FB2 book, takes that book from the shelf's cache and passes it to the
 * card activity in the intent's "book" extra. The texts of the card are joined and checked for the
 * title, the author and the file path, and a screenshot is saved. Then the delete-files menu item
 * is clicked and confirmed, after which the file must be gone and the card finishing.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.BookInfoActivity;
import com.fentaria.reader.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The book card of a book on the shelf shows its title, author and file, and its "delete files"
 * deletes the book's file once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookCardTest {

	@Test
	public void cardShowsTheBookAndDeletesItsFile() throws Exception {
		File pride = LibraryStart.fb2("Books/pride.fb2", "Jane", "Austen", "Pride and Prejudice");
		LibraryActivity shelf = AppStart.open(LibraryStart.start(null));
		LibraryStart.pull(shelf);
		// Only one book is on the shelf, so position 0 of the all-books page is the pride book.
		BookT book = shelf.getUiHandler().getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 0);

		BookInfoActivity card = AppStart.open(new Intent(shelf, BookInfoActivity.class).putExtra("book", book));
		LibraryStart.settle();
		StringBuilder text = new StringBuilder();
		ViewGroup content = (ViewGroup) card.findViewById(R.id.book_data_content);
		// Only the direct TextView children of the content group are read, and text in nested
		// groups is not collected. The joined text is used as the assertion message, so a failure
		// shows what the card displayed.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof TextView)
				text.append(((TextView) content.getChildAt(i)).getText()).append('\n');
		assertTrue(text.toString(), text.toString().contains("Title: Pride and Prejudice"));
		assertTrue(text.toString(), text.toString().contains("Author: Jane Austen"));
		assertTrue(text.toString(), text.toString().contains("Books/pride.fb2"));
		AppStart.shot(card, "library-card");

		shadowOf(card).clickMenuItem(R.id.menu_delete_files);
		LibraryStart.settle();
		DialogFragment confirm = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("del_dialog");
		((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		LibraryStart.settle();
		assertFalse(pride.exists());
		assertTrue(card.isFinishing());
	}
}
