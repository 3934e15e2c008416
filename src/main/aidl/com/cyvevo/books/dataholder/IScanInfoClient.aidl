package com.cyvevo.books.dataholder;

import android.os.Bundle;

/** ReaderDataService's scan state and scan commands for the library screens. */
interface IScanInfoClient {
    int getTotalDirs();
    int getTotalFiles();
    int getScannedDirs();
    int getScannedFilesCount();
    void stopScan();
    String getScannerState();
    int getNumFoundFiles();
    boolean isScannerWork();
    void scanFile(String file, in Bundle args);
    int getErrCode();
}
