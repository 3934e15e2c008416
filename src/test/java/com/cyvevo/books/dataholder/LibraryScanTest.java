/*
 * Checks what a full scan records for each sample book. It compares the titles in ascending order,
 * then the author, MIME type, genre and path taken from the EPUB metadata, the FB2 description and
 * the plain-text file.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LibraryScanTest {

    @Test
    public void scanFindsTheBooksInTheFolders() throws Exception {
        Library.fill();
        Library.startAndScan();

        BookT[] books = Library.select(Library.books(),
                new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC)));

        // notes.xyz does not appear, because the file of unknown type yields no book; the three
        // entries below are therefore indexed 0 to 2.
        assertEquals("Alice in Wonderland | sea-story | War and Peace", Library.titles(books));
        assertEquals("Lewis Carroll", books[0].getAuthor());
        assertEquals("application/epub+zip", books[0].getMimeType());
        // The plain-text book has no author, and that comes back as an empty string rather than
        // null.
        assertEquals("", books[1].getAuthor());
        assertEquals("text/plain", books[1].getMimeType());
        assertEquals("Leo Tolstoy", books[2].getAuthor());
        assertEquals("prose_classic", books[2].getGenres());
        assertEquals(Library.folder() + "/war.fb2", books[2].getPaths()[0]);
    }
}
