/*
 * Lazily creates a native thumbnail generator from the resources directory and renders book
 * thumbnails through it.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.GlobalUtils;

public class JniThumbnailGenerator {
	private int mGeneratorPtr;

	@Override
	protected void finalize() throws Throwable {
		release();
	}

	public synchronized byte[] generate(String bookPath, int width, int height) {
		if (mGeneratorPtr == 0) {
			 // If creation yields 0 the call returns null and the next call tries again.
			 mGeneratorPtr = createThumbnailGenerator0(GlobalUtils.getResourcesDir());
		}
		return mGeneratorPtr == 0 ? null : createThumbnail0(mGeneratorPtr, bookPath, width, height);
	}

	public synchronized void release() {
		if (mGeneratorPtr != 0) {
			int ptr = mGeneratorPtr;
			// The field is cleared before the native release, so a later generate creates a fresh
			// generator.
			mGeneratorPtr = 0;
			releseThumbnailGenerator0(ptr);
		}
	}

	@SuppressWarnings("unused")
	private native int createThumbnailGenerator0(String resourcePath);

	@SuppressWarnings("unused")
	private native void releseThumbnailGenerator0(int generatorPtr);

	@SuppressWarnings("unused")
	private native byte[] createThumbnail0(int generatorPtr, String bookPath, int width, int height);
}
