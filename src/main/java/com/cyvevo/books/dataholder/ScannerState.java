package com.cyvevo.books.dataholder;

/**
 * State of the book scanner as ReaderDataService sees it. The library reads it by name
 * (IScanInfoClient.getScannerState).
 */
public enum ScannerState {
	NO_INIT, INITIALIZED_BINDER, NO_WORK, SENDED_START_SCAN, WORK_FS_SCAN, WORK_BOOKS_SCAN, WORK_FILE_SCAN, SCAN_ERROR;

	/**
	 * True from the moment a scan is asked for until it ends.
	 */
	public static boolean isWork(ScannerState ss) {
		return ss == SENDED_START_SCAN || ss == WORK_FS_SCAN || ss == WORK_BOOKS_SCAN || ss == WORK_FILE_SCAN;
	}
}
