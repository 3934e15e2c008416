package com.cyvevo.books.dataholder;

import com.cyvevo.bookshelf.lib.PlaceholderCover;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the natives of JniThumbnailGenerator (libpbbookshelf_jni): the cover image of a book
 * file at a given size, here a plain placeholder (PlaceholderCover); null for a missing file.
 */
@Implements(JniThumbnailGenerator.class)
public class ShadowJniThumbnailGenerator {

    @Implementation
    protected int createThumbnailGenerator0(String resourcePath) {
        return 1;
    }

    @Implementation
    protected void releseThumbnailGenerator0(int generatorPtr) {
    }

    @Implementation
    protected byte[] createThumbnail0(int generatorPtr, String bookPath, int width, int height) {
        return width <= 0 || height <= 0 || !new File(bookPath).isFile() ? null
                : PlaceholderCover.png(bookPath, width, height);
    }
}
