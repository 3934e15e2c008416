/*
 * Tracks the client processes of a native socket server and owns its handle. startListen creates
 * the server once and reports failure by returning false after logging. removeClient releases the
 * server when the last client is removed. Client names are kept in a set, so adding one name twice
 * and removing it once leaves no client.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.Log;

import java.util.HashSet;
import java.util.Set;

public class JniDbSocketServer {
	private static final String TAG = "dataholder";

	private final Set<String> mProcessNameSocketClients = new HashSet<String>();
	/**
	 * Native server handle; 0 means not listening.
	 */
	private int db_socket_ptr;

	public void addClient(String processName) {
		mProcessNameSocketClients.add(processName);
	}

	public void removeClient(String processName) {
		mProcessNameSocketClients.remove(processName);
		if (mProcessNameSocketClients.isEmpty()) {
			release();
		}
	}

	public boolean serverWork() {
		return db_socket_ptr != 0;
	}

	public synchronized void release() {
		// A failing native release is logged, and the handle is cleared either way.
		if (db_socket_ptr != 0) {
			try {
				releseSocketServer0(db_socket_ptr);
			} catch (Throwable e) {
				Log.e(TAG, e, "releseSocketServer0() error");
			}
		}
		db_socket_ptr = 0;
	}

	public synchronized boolean startListen(String path, String dbPath) throws DbSocketWasCreatedException {
		if (db_socket_ptr != 0) {
			// Only one server per instance; release must run before listening again.
			throw new DbSocketWasCreatedException();
		}
		try {
			db_socket_ptr = startListenFileServer0(path, dbPath);
		} catch (Throwable e) {
			Log.e(TAG, e, "startListenFileServer0() error");
		}

		return db_socket_ptr != 0;
	}

	@SuppressWarnings("unused")
	private native int startListenFileServer0(String path, String dbPath);

	@SuppressWarnings("unused")
	private native void releseSocketServer0(int socketServerPtr);

}
