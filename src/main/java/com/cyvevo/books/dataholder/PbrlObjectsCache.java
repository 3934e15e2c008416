/*
 * Holds a native object cache keyed by hash strings and backed by a file of the given size in
 * megabytes. init creates the native object once and may be called again to reinitialise it. put,
 * get, exist and delete go straight to the native side. Every native failure is caught and logged,
 * and the method returns false or null.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.Log;

public class PbrlObjectsCache {
	private static final String TAG = "dataholder";

	private int cache_ptr = 0;
	private boolean init;

	public boolean init(String filePath, int fileSizeMb) {
		boolean result = false;
		try {
			// An existing native object is reused on re-init rather than created again.
			if (cache_ptr == 0) {
				cache_ptr = create0();
			}
			init = init0(cache_ptr, filePath, fileSizeMb);
			result = init;
		} catch (Throwable e) {
			Log.e(TAG, e, "thumbs cache init error");
		}
		return result;
	}

	public boolean put(String hash, byte[] data, int priority) {
		boolean put = false;
		try {
			put = put0(cache_ptr, hash, data, priority);
		} catch (Throwable e) {
			Log.e(TAG, e, "put a thumb error");
		}
		return put;
	}

	public byte[] get(String hash) {
		try {
			return get0(cache_ptr, hash);
		} catch (Throwable e) {
			Log.e(TAG, e, "get a thumb error");
		}
		return null;
	}

	public boolean exist(String hash) {
		boolean result = false;
		try {
			result = exist0(cache_ptr, hash);
		} catch (Throwable e) {
			Log.e(TAG, e, "check a thumb exists error");
		}
		return result;
	}

	public boolean delete(String hash) {
		boolean result = false;
		try {
			result = delete0(cache_ptr, hash);
		} catch (Throwable e) {
			Log.e(TAG, e, "delete a thumb error");
		}
		return result;
	}

	public boolean isInit() {
		return init;
	}

	/**
	 * Does nothing and returns false unless the last init succeeded.
	 */
	public boolean flash() {
		boolean result = false;
		if (init) {
			try {
				result = flash0(cache_ptr);
			} catch (Throwable e) {
				Log.e(TAG, e, "flash thumbs error");
			}
		}
		return result;
	}

	public void release() {

		if (cache_ptr != 0) {
			try {
				release0(cache_ptr);
				// The handle is cleared only after a successful native release; init is reset in
				// every case.
				cache_ptr = 0;
			} catch (Throwable e) {
				Log.e(TAG, e, "release thumbs error");
			}
		}
		init = false;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			release0(cache_ptr);
		} catch (Throwable e) {
			Log.e(TAG, e, "release thumbs error");
		}
	}

	private native int create0();

	private native boolean init0(int cachePtr, String path, int fileSizeMb);

	private native byte[] get0(int cachePtr, String hash);

	private native boolean put0(int cachePtr, String hash, byte[] data, int priority);

	private native boolean exist0(int cachePtr, String hash);

	private native boolean delete0(int cachePtr, String hash);

	private native boolean flash0(int cachePtr);

	private native void release0(int cachePtr);

}
