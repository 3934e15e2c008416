package com.cyvevo.books.dataholder;

import com.cyvevo.books.dataholder.RpcErrorState;

/** ReaderDataService: the library database's socket server, which the scanner and the reader join. */
interface DbSocketServer {
    boolean createSocketServer(inout RpcErrorState err);
    void addClient();
    void removeClient();
}
