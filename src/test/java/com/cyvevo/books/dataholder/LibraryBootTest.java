/*
 * Checks that a boot-completed broadcast alone leads to a library scan. After first-run setup and
 * the sample books, Library.scanAfter sends the system intent and waits for the scan-complete
 * broadcast, and the test then reads the books sorted by title.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.reader.FirstRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryBootTest {

    @Test
    public void bootIsFollowedByAScan() throws Exception {
        FirstRun.complete();
        Library.fill();

        // the system's broadcast reaches LightReceiver, which hands it to the scanner's receiver
        Library.scanAfter(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The plain-text book carries no metadata title, so it is listed under its file name,
        // sea-story, between the other two.
        SortFilterState byTitle = new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC));
        assertEquals("Alice in Wonderland | sea-story | War and Peace", Library.titles(Library.select(Library.books(), byTitle)));
    }
}
