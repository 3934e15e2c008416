/*
 * Checks that a forced rescan removes the book of a file deleted since the first scan. The folder
 * is filled and scanned, war.fb2 is deleted, and Library.scan runs again before the books are
 * listed by title.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryRescanTest {

    @Test
    public void rescanDropsTheBookOfADeletedFile() throws Exception {
        Library.fill();
        Library.startAndScan();
        // The assert makes sure the file is really gone; otherwise the expected list could not
        // hold.
        assertTrue(new File(Library.folder(), "war.fb2").delete());

        Library.scan();

        SortFilterState byTitle = new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC));
        assertEquals("Alice in Wonderland | sea-story", Library.titles(Library.select(Library.books(), byTitle)));
    }
}
