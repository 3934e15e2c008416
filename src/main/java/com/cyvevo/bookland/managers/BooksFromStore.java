/*
 * getBookFile with no argument tries the full copy first and falls back to the sample; getPath
 * checks each stored path in order and returns the first that exists, or null for a null book, a
 * null path list or no existing file.
 */
package com.cyvevo.bookland.managers;

import com.cyvevo.bookshelf.lib.BookT;

import java.io.File;

/**
 * Holds the full and sample copies of a store book and finds where their files are stored.
 */

public class BooksFromStore {
    public BookT full;
    public BookT sample;
    
    public File getBookFile(boolean sample) {
        // The parameter shadows the field, so this.sample is needed to reach the stored sample
        // record.
        return getPath(sample ? this.sample : full);
    }
    
    public File getBookFile() {
        File file = getPath(full);
        if (file == null) {
            file = getPath(sample);
        }
        return file;
    }
    
    private File getPath(BookT book) {
        File result = null;
        if (book != null) {
            String[] paths = book.getPaths();
            if (paths != null) {
                for (String filepath : paths) {
                    File file = new File(filepath);
                    if (file.exists()) {
                        result = file;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
