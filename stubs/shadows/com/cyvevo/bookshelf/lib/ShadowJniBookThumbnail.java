package com.cyvevo.bookshelf.lib;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the natives of JniBookThumbnail (libpbbookshelf_jni): the cover of a book at the
 * thumbnailer's size, here a plain placeholder (PlaceholderCover).
 */
@Implements(JniBookThumbnail.class)
public class ShadowJniBookThumbnail {

    private int mWidth, mHeight;

    @Implementation
    protected int newThumbnail0(int ptr, int width, int height, String[] resourcesDirs) {
        mWidth = width;
        mHeight = height;
        return width > 0 && height > 0 ? 1 : 0;
    }

    @Implementation
    protected byte[] getThumbnail0(int ptr, String bookPath) {
        return ptr == 0 || bookPath == null || !new File(bookPath).isFile() ? null
                : PlaceholderCover.png(bookPath, mWidth, mHeight);
    }

    @Implementation
    protected void flash0(int ptr) {
    }

    @Implementation
    protected void deleteThumbnail0(int ptr) {
    }
}
