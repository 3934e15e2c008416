/*
 * Receives progress events from the native scan; in the code here, Java itself calls only
 * onScanError.
 */
package com.cyvevo.bookscanner.lib;

public interface OnScanProgressCallback
{
	void fsScannerStart();
	void fsFoundFiles(int files);
	void fsScannerEnd();
	
	void onScanError(int err_code);
	void onStartedScan(int dirs, int files);
	void onStartedScanDir(String dir);
	void onStartedScanFile(String file);
	void onFoundNewBooks(int books);
	void onScanFinished();
}
