package com.cyvevo.bookscanner.lib;

/**
 * Thrown when a native scanner is created on a JniBookScanner that already holds one.
 */
public class ScannerWasCreatedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ScannerWasCreatedException(String message) {
		super(message);
	}
}
