package com.cyvevo.books.dataholder;

import android.os.Bundle;
import com.cyvevo.books.dataholder.DbSocketServer;
import com.cyvevo.books.dataholder.IpcScannerCallback;

/** BookScannerService's commands, called by ReaderDataService. */
interface ScannerServiceCommand {
    void destroy();
    void setDbSocketServer(DbSocketServer dbSocketServer);
    void setIpcScannerCallback(IpcScannerCallback callback);
    void startScan(String failsFilePath);
    void scanFile(String path, in Bundle tags);
    void stopScan();
    void killForce();
}
