/*
 * Supplies the default sync back end that subclasses override: account and server-file methods do
 * nothing, report unlinked, or throw "Not implemented", while listing local sync files is shared.
 * It also keeps a static abort state. prepareSync stores a handler and clears the flag. postAbort
 * and assertAbort arm and disarm a delayed MSG_ABORT on that handler during transfers. finishSync
 * drops the handler. Because the handler and flag are static, one sync runs at a time, and
 * prepareSync must precede any transfer.
 */
package com.cyvevo.books.sync;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Set;
import java.util.TreeSet;

class BaseSyncManager {

	protected static final String EXT = ".pbsync";
	private static final int MSG_ABORT = 0;
	/**
	 * 1000 * 60 * 2 = 120000 ms, so MSG_ABORT arrives after two minutes without a re-arm.
	 */
	private static final long ABORT_DELAY = 1000L * 60 * 2;

	private static Handler abortHandler;
	private static boolean sIsAborted;

	protected static final FilenameFilter DEFAULT_FILENAME_FILTER = new FilenameFilter() {

		@Override
		public boolean accept(File dir, String filename) {
			return acceptFilename(filename);
		}
	};

	
	/**
	 * The suffix test ignores case, so "Notes.PBSYNC" passes, while a null name is rejected.
	 */
	protected static boolean acceptFilename(String filename) {
		return filename != null && filename.toLowerCase().endsWith(EXT);
	}

	protected void init(boolean enable) {
	}

	public void startAuthentication(Context context) {
	}

	public boolean authenticationSuccessful(Context context) {
		return false;
	}

	public boolean isLinked() {
		return false;
	}

	public void logOut(Context context) {
	}

	public String getServerSyncFolder() {
		return null;
	}

	/**
	 * Returns bare names, not paths, sorted by the TreeSet. A missing or unreadable folder makes
	 * list() return null, which yields an empty set.
	 */
	public Set<String> getLocalFilenames(File localFolder) {
		Set<String> result = new TreeSet<String>();
		String[] list = localFolder.list(DEFAULT_FILENAME_FILTER);
		if (list != null) {
			for (String filename : list)
				result.add(filename);
		}
		return result;
	}

	public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
		throw new Exception("Not implemented");
	}

	public void downloadFile(String serverPath, File localFile) throws Exception {
		throw new Exception("Not implemented");
	}

	public void uploadFile(File localFile, String servicePath) throws Exception {
		throw new Exception("Not implemented");
	}

	public void removeFile(String servicePath) throws Exception {
		throw new Exception("Not implemented");
	}

	public void createFolder(String serverFolder) throws Exception {
		throw new Exception("Not implemented");
	}

	public boolean createFolders(String serverFolder) throws Exception {
		throw new Exception("Not implemented");
	}

	static void prepareSync(Handler handler) throws Exception {
		handler.removeMessages(MSG_ABORT);
		abortHandler = handler;
		setAbort(false);
	}

	static void finishSync(Handler handler) {
		abortHandler.removeMessages(MSG_ABORT);
		abortHandler = null;
		setAbort(false);
	}

	static void setAbort(boolean isAbort) {
		sIsAborted = isAbort;
	}

	static boolean isAborted() {
		return sIsAborted;
	}

	/**
	 * Removing first keeps at most one pending MSG_ABORT, so each call restarts the two-minute
	 * countdown instead of stacking another message.
	 */
	static void postAbort() {
		abortHandler.removeMessages(MSG_ABORT);
		abortHandler.sendEmptyMessageDelayed(MSG_ABORT, ABORT_DELAY);
	}

	/**
	 * Disarms the timer before checking, so a finished step cannot time out afterwards. It throws
	 * if abort was requested in the meantime.
	 */
	static void assertAbort() throws RuntimeException {
		abortHandler.removeMessages(MSG_ABORT);
		if (isAborted())
			throw new RuntimeException("Sync was aborted");
	}

	void abort(Handler handler) {
	}

}
