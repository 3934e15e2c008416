/*
 * Checks single-file scans of downloads. A new file is scanned with a server book id and a
 * favourite tag, and the library is then queried by the favourite filter, by that tag map and by
 * author. The full scan runs before bought.txt is written, so that file enters only through the
 * single-file scan. The last part queues a scan of a file that is never written ahead of a real
 * one, and it requires the real file's completion broadcast to arrive anyway.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.reader.FirstRun;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryFilterTest {

    @Test
    public void downloadedFileComesInWithItsTagsAndFiltersSelectIt() throws Exception {
        Library.fill();
        Library.startAndScan();
        Library.write("bought.txt", "A book from the store.");

        // a download is scanned on its own, with the tags the store gives it
        Map<BookTags, String> tags = new HashMap<BookTags, String>();
        // Only bought.txt gets this tag, so the favourite filter below must select exactly that
        // book.
        tags.put(BookTags.TAG_IS_FAVORITE, "true");
        GlobalUtils.scanFile(FirstRun.app(), new File(Library.folder(), "bought.txt").getPath(),
                Collections.singletonMap(GlobalUtils.TAG_SERVER_BOOK_ID, "42"), tags);
        // Waits for the completion broadcast whose path ends in this name, so completions for
        // other files do not end the wait.
        Library.waitForScanOf("bought.txt");
        BooksRequest br = Library.books();

        BookT[] favourites = Library.select(br, new SortFilterState()
                .add(new FilterSetting(FilterType.FAVORITE, FilterOp.MATCHES, "")));
        assertEquals("bought", Library.titles(favourites));
        BookT[] fromStore = Library.select(br, new SortFilterState()
                .addTagMap(Collections.singletonMap(GlobalUtils.TAG_SERVER_BOOK_ID, "42")));
        assertEquals("bought", Library.titles(fromStore));
        BookT[] byAuthor = Library.select(br, new SortFilterState()
                .add(new SortingSetting(SortType.AUTHOR, SortDirection.DES)));
        // In descending author order, "Lewis Carroll" comes before "Leo Tolstoy" because 'w'
        // follows 'o' at the third letter; the two text files have empty authors and come last.
        assertEquals("Alice in Wonderland | War and Peace | sea-story | bought", Library.titles(byAuthor));

        // a download queued behind one that was deleted before its turn still comes in
        Library.write("bought2.txt", "Another book from the store.");
        // gone.txt is never written, so this scan finds no file; if that stalls the queue, the
        // wait on bought2.txt fails with "timed out".
        GlobalUtils.scanFile(FirstRun.app(), new File(Library.folder(), "gone.txt").getPath(), null, null);
        GlobalUtils.scanFile(FirstRun.app(), new File(Library.folder(), "bought2.txt").getPath(), null, null);
        Library.waitForScanOf("bought2.txt");
    }
}
