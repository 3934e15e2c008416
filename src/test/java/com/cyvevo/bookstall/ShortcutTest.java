/*
 * Routes an ACTION_CREATE_SHORTCUT intent through StartActivity, which must land on
 * ShortcutLibraryActivity, opened here as a LibraryActivity. After a pull, clicking the only book
 * must set an OK result. Its extras carry the title as the shortcut name and an intent with the
 * book's file URI. Routing that intent through StartActivity again must start the reader on the
 * same file path.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.fentaria.reader.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * A launcher's "create shortcut" reaches the library through StartActivity; the book tapped there
 * comes back as a shortcut named after it, whose intent opens the book in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShortcutTest {

	@Test
	public void shortcutOfTheChosenBookOpensIt() throws Exception {
		File machine = LibraryStart.fb2("Books/machine.fb2", "H. G.", "Wells", "The Time Machine");
		Intent next = LibraryStart.start(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		assertEquals(ShortcutLibraryActivity.class.getName(), next.getComponent().getClassName());
		// ShortcutLibraryActivity is assigned to a LibraryActivity, so LibraryStart's pull and
		// page work on it.
		LibraryActivity picker = AppStart.open(next);
		LibraryStart.pull(picker);
		ListView list = LibraryStart.page(picker, "SIMPLE_PAGE_ALL");
		// Only one book exists, so row 0 is The Time Machine.
		list.performItemClick(list.getChildAt(0), 0, 0);
		LibraryStart.settle();

		ShadowActivity result = shadowOf((Activity) picker);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals("The Time Machine", result.getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Uri.fromFile(machine), shortcut.getData());
		Intent read = AppStart.route(shortcut);
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", read.getComponent().getClassName());
		// Paths are compared rather than whole URIs, so the reader intent may carry the file in
		// another URI form.
		assertEquals(machine.getPath(), read.getData().getPath());
	}
}
