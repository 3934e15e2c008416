/*
 * Wraps a native thumbnail renderer and keeps at most one instance per ThumbKind in a static
 * cache. getBookThumbnail builds an instance on first request, and its constructor gets an integer
 * native handle sized to that kind's width and height. getThumbnail and flash pass the handle to
 * native code. destroyAll releases every handle and empties the cache, so later requests build
 * fresh instances.
 */
package com.cyvevo.bookshelf.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.util.HashMap;

public class JniBookThumbnail {
	private static final String TAG = "JniBookThumbnail::";

	public static final boolean DBG = false;

	/**
	 * Cache keyed by kind, filled lazily by getBookThumbnail and emptied only by destroyAll.
	 */
	private static final HashMap<ThumbKind, JniBookThumbnail> jniWrappers = new HashMap<ThumbKind, JniBookThumbnail>();

	/**
	 * Native handle; it stays 0 if the native library failed to link and is reset to 0 after
	 * destroy.
	 */
	private int book_thumbnail_ptr;

	private ThumbKind mThumbKind;

	private JniBookThumbnail(final ThumbKind kind) {
		mThumbKind = kind;
		try {
			book_thumbnail_ptr = newThumbnail0(book_thumbnail_ptr, kind.width, kind.height,
					new String[] {GlobalUtils.getResourcesDir()});
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, ule, "JniBookThumbnail - exception");
		}
	}

	public static JniBookThumbnail getBookThumbnail(final ThumbKind kind) {
		JniBookThumbnail jbt = jniWrappers.get(kind);
		if (jbt == null) {
			jniWrappers.put(kind, jbt = new JniBookThumbnail(kind));
		}
		return jbt;
	}
	public ThumbKind getThumbKind() {
		return mThumbKind;
	}

	/**
	 * Fallback image: a 250 by 250 square filled with color, with text drawn in white 20-pixel
	 * type at x 0 and baseline y 30, near the top-left corner.
	 */
	public static Bitmap getDefColorBitmap(int color, String text) {
		Bitmap bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(color);
		
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(20);
		canvas.drawText(text, 0, 30, p);

		return bitmap;
	}

	/**
	 * Returns null when native code yields no bytes or the bytes don't decode, and logs and
	 * returns null when an exception is thrown.
	 */
	public synchronized Bitmap getThumbnail(String bookPath) {
		Bitmap bm = null;
		try {
			byte[] ba = getThumbnail0(book_thumbnail_ptr, bookPath);
			if (ba != null)
				bm = BitmapFactory.decodeByteArray(ba, 0, ba.length);
		} catch (Exception e) {
			Log.e(TAG, e, "getThumnail - exception");
		}
		return bm;
	}

	public void flash() {
		try {
			flash0(book_thumbnail_ptr);
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, ule, "flash - exception");
		}
	}

	public static void destroyAll() {
		for (JniBookThumbnail jbt : jniWrappers.values()) {
			jbt.destroy();
		}
		jniWrappers.clear();
	}

	private void destroy() {
		deleteThumbnail0(book_thumbnail_ptr);
		book_thumbnail_ptr = 0;
	}

	private native int newThumbnail0(int ptr, int widht, int height, String[] resourcesDirs);

	private native byte[] getThumbnail0(int ptr, String book_path);

	private native void flash0(int ptr);

	private native void deleteThumbnail0(int ptr);

}
