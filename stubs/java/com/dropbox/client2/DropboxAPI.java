/*
 * Stands for DropboxAPI of the Dropbox Core SDK 1.6, which no registry serves: the file calls
 * the app makes, done on a local folder that plays the remote. The folder is the system property
 * "dropbox.remote", by default <java.io.tmpdir>/dropbox; remote path "/a/b" is <folder>/a/b.
 * Every call needs a linked session.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

	public static final String REMOTE_PROPERTY = "dropbox.remote";

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** A file or folder on the remote. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public long bytes;
		public List<Entry> contents;

		public String fileName() {
			return new File(path).getName();
		}
	}

	/** A file coming from the remote. */
	public class DropboxInputStream extends FilterInputStream {
		private final Entry mEntry;

		DropboxInputStream(InputStream in, Entry entry) {
			super(in);
			mEntry = entry;
		}

		public void copyStreamToOutput(OutputStream out, ProgressListener listener) throws DropboxException {
			byte[] buf = new byte[8192];
			long done = 0;
			try {
				for (int n; (n = read(buf)) != -1;) {
					out.write(buf, 0, n);
					done += n;
					if (listener != null) {
						listener.onProgress(done, mEntry.bytes);
					}
				}
				out.flush();
			} catch (IOException e) {
				throw new DropboxException(e);
			}
		}

		public Entry getFileInfo() {
			return mEntry;
		}
	}

	/** A file going to the remote, sent by upload(); abort() stops it. */
	public interface UploadRequest {
		Entry upload() throws DropboxException;

		void abort();
	}

	/**
	 * An unlinked session gives a plain DropboxException here, where the real SDK throws its
	 * DropboxUnlinkedException.
	 */
	private File local(String path) throws DropboxException {
		if (!mSession.isLinked()) {
			throw new DropboxException("Not linked");
		}
		File root = new File(System.getProperty(REMOTE_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
		root.mkdirs();
		return new File(root, path);
	}

	/**
	 * Only path, isDir and bytes are filled; a real Entry also carries server fields such as rev,
	 * hash and modified, which stay unset here.
	 */
	private static Entry entry(String path, File f) {
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		e.bytes = f.isFile() ? f.length() : 0;
		return e;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		File f = local(path);
		if (!f.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		Entry e = entry(path, f);
		if (list && e.isDir) {
			e.contents = new ArrayList<Entry>();
			File[] files = f.listFiles();
			// At most fileLimit children are listed, where the real API fails the call for a
			// folder holding more than the limit; hash and rev are ignored.
			for (int i = 0; files != null && i < files.length && (fileLimit <= 0 || i < fileLimit); i++) {
				e.contents.add(entry(new File(path, files[i].getName()).getPath(), files[i]));
			}
		}
		return e;
	}

	public Entry createFolder(String path) throws DropboxException {
		File f = local(path);
		if (f.exists() || !f.mkdir()) {
			throw new DropboxException("Cannot create folder: " + path);
		}
		return entry(path, f);
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		File f = local(path);
		if (!f.isFile()) {
			throw new DropboxException("Not a file: " + path);
		}
		try {
			return new DropboxInputStream(new FileInputStream(f), entry(path, f));
		} catch (IOException e) {
			throw new DropboxException(e);
		}
	}

	/**
	 * parentRev is ignored and an existing file is simply replaced; the real SDK sends it for the
	 * server's conflict check.
	 */
	public UploadRequest putFileRequest(final String path, final InputStream is, final long length, String parentRev,
			final ProgressListener listener) throws DropboxException {
		final File f = local(path);
		return new UploadRequest() {
			private volatile boolean mAborted;

			@Override
			public Entry upload() throws DropboxException {
				// written aside first, so no reader of the remote sees half a file
				File tmp = new File(f.getParentFile(), "." + f.getName() + ".part");
				try {
					OutputStream out = new FileOutputStream(tmp);
					try {
						byte[] buf = new byte[8192];
						long done = 0;
						for (int n; done < length && (n = is.read(buf, 0, (int) Math.min(buf.length, length - done))) != -1;) {
							if (mAborted) {
								throw new DropboxException("Upload aborted: " + path);
							}
							out.write(buf, 0, n);
							done += n;
							if (listener != null) {
								listener.onProgress(done, length);
							}
						}
					} finally {
						out.close();
					}
					if (!tmp.renameTo(f)) {
						throw new DropboxException("Cannot write: " + path);
					}
				} catch (IOException e) {
					throw new DropboxException(e);
				} finally {
					tmp.delete();
				}
				return entry(path, f);
			}

			@Override
			public void abort() {
				mAborted = true;
			}
		};
	}

	public void delete(String path) throws DropboxException {
		File f = local(path);
		if (!f.exists()) {
			throw new DropboxException("Not found: " + path);
		}
		deleteTree(f);
	}

	private static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteTree(child);
			}
		}
		f.delete();
	}
}
