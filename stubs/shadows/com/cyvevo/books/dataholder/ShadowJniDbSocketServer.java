package com.cyvevo.books.dataholder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the natives of JniDbSocketServer: the engine's UNIX-socket server through which
 * other processes (the scanner, the reader) reach the library database. Here the "socket" is a
 * file at the socket path naming the database file while the server listens; LibraryStore.viaSocket
 * connects through it.
 */
@Implements(JniDbSocketServer.class)
public class ShadowJniDbSocketServer {

    private static int sNextHandle = 1;
    private String mSocketPath;

    @Implementation
    protected int startListenFileServer0(String path, String dbPath) {
        if (!new File(dbPath).isFile()) return 0;
        try {
            File socket = new File(path);
            socket.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(socket);
            try {
                out.write(dbPath.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return 0;
        }
        mSocketPath = path;
        synchronized (ShadowJniDbSocketServer.class) {
            return sNextHandle++;
        }
    }

    @Implementation
    protected void releseSocketServer0(int socketServerPtr) {
        if (mSocketPath != null) new File(mSocketPath).delete();
        mSocketPath = null;
    }

    /** The database file a listening server at socketPath serves, or null when none listens. */
    static String databaseOf(String socketPath) {
        File socket = new File(socketPath);
        if (!socket.isFile()) return null;
        try {
            byte[] data = new byte[(int) socket.length()];
            FileInputStream in = new FileInputStream(socket);
            try {
                int off = 0, n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            } finally {
                in.close();
            }
            return new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
