package com.cyvevo.bookstall.info;

import android.graphics.Bitmap;

/**
 * Answer to an ObtainThumbnail; image is null when there is no cover.
 */
public class ResponseThumbnail {
	public ObtainThumbnail obtainThumbnail;
	public Bitmap image;
}
