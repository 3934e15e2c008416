package com.cyvevo.bookstall.simpleandroid.scan;

import com.cyvevo.books.scanpreference.ScanDirectoryPreference.ScanDirectoryType;

/**
 * StateButton states of the scan folder lists: the ScanDirectoryType ordinals, which are also the
 * levels of the sa_scan_state drawable.
 */
public class StateButtonUtil {

	public static ScanDirectoryType toScanDirectoryType(int state) {
		return ScanDirectoryType.values()[state];
	}

	public static int toStateButtonState(ScanDirectoryType type) {
		return type.ordinal();
	}
}
