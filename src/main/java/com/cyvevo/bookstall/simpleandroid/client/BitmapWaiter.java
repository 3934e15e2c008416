/*
 * Receives a book's generated cover bitmap, which may be null.
 */
package com.cyvevo.bookstall.simpleandroid.client;

import android.graphics.Bitmap;

public interface BitmapWaiter {
    void onBitmapGenerated(final String bookPath, final Bitmap bitmap);
}
