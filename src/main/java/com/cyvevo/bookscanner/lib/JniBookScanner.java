/*
 * Wraps one native scanner handle, kept as an int, and guards it with a busy flag so the handle is
 * not freed while scan or scanFile runs. createScanner must succeed first. releaseScanner frees
 * the handle at once when idle; otherwise it asks the native side to stop and lets the running
 * call free it in its finally block.
 */
package com.cyvevo.bookscanner.lib;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.NativeServiceException;

public class JniBookScanner
{	
	private static final String TAG = "JniBookScanner";
	private volatile int book_scanner_ptr = 0;
	private volatile boolean busy;
	private volatile boolean release_on_complete;
	
	/**
	 * Throws if a handle already exists; returns false when the native side returned 0.
	 */
	public boolean createScanner(String[] whitelist, String[] blacklist, String[] resourceDirs, String socketPath) throws ScannerWasCreatedException
	{
		if (book_scanner_ptr != 0)
			throw new ScannerWasCreatedException("pointer not 0 book_scanner_ptr=" + book_scanner_ptr);
		book_scanner_ptr = newScanner0(book_scanner_ptr, whitelist, blacklist, GlobalUtils.getProfileDir(), resourceDirs, socketPath);
		return book_scanner_ptr != 0;
	}
	
	public void releaseScanner() {
		if (book_scanner_ptr != 0) {
			if (busy) {
				release_on_complete = true;
				stop();
			} else {
				release_on_complete = false;
				book_scanner_ptr = delScanner0(book_scanner_ptr);
			}
		}
	}
	
	public void scan(String fails_file_path, OnScanProgressCallback callback)
	{
		if (busy)
			throw new IllegalStateException();
		busy = true;
		try {
			scan0(book_scanner_ptr, fails_file_path, callback);
		} catch (NativeServiceException e) {
			// Native failures reach the caller through the callback rather than as an exception.
			callback.onScanError(e.err_code);
		} finally {
			busy = false;
			if (release_on_complete)
				releaseScanner();
		}
	}
	
	public long scanFile(String file_path)
	{
		if (busy)
			throw new IllegalStateException();
		busy = true;
		try {
			return scanFile0(book_scanner_ptr, file_path);
		} finally {
			busy = false;
			if (release_on_complete)
				releaseScanner();
		}
	}
	
	public boolean stop()
	{
		stop0(book_scanner_ptr);
		return busy;
	}
	
	private static native int newScanner0(int ptr, String[] whitelist, String[] blacklist, String profileDirectory,
									String[] resourceDirs, String socketPath);
	private native long scanFile0(int ptr, String file_path);
	private native void scan0(int ptr, String fails_file_path, OnScanProgressCallback callback) throws NativeServiceException;
	private native void stop0(int ptr);
	private static native int delScanner0(int ptr);
}
