/*
 * Implements the sync back end on the Dropbox Core API. init builds a session from credentials
 * saved in AppSettings, and a successful authentication writes the new token back. The file
 * methods map onto metadata, getFileStream, putFileRequest, createFolder and delete calls. During
 * a transfer the active stream or upload request is kept in a field so abort can cancel it.
 * Progress callbacks keep re-arming BaseSyncManager's abort timer.
 */
package com.cyvevo.books.sync;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.cyvevo.books.Log;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

class DropboxManager extends BaseSyncManager {

	public static final String TAG = "sync";
	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	private static final String SERVER_SYNC_FOLDER = "/sync/default";

	private DropboxAPI<AndroidAuthSession> mApi;
	private DropboxAPI.DropboxInputStream mCurrentDropboxInputStream;
	private DropboxAPI.UploadRequest mCurrentUploadRequest;

	@Override
	protected void init(boolean enable) {
		AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	@Override
	public void startAuthentication(Context context) {
		AndroidAuthSession session = mApi.getSession();
		session.startOAuth2Authentication(context);
	}

	/**
	 * Only after the auth flow reports success does it finish the handshake and persist the token.
	 * An IllegalStateException is shown as a toast and yields false.
	 */
	@Override
	public boolean authenticationSuccessful(Context context) {
		boolean result = false;
		AndroidAuthSession session = mApi.getSession();
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				storeAuth(session);
				AuthActivity.result = null;
				result = true;
			} catch (IllegalStateException e) {
				Toast.makeText(context, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void logOut(Context context) {
		mApi.getSession().unlink();
		AppSettings.Dropbox.putAccessKey(null);
		AppSettings.Dropbox.putAccessSecret(null);
		// Rebuilds mApi from the now-cleared settings, so the manager stays usable for a new link.
		init(true);
	}

	@Override
	public boolean isLinked() {
		return mApi.getSession().isLinked();
	}

	@Override
	public String getServerSyncFolder() {
		return SERVER_SYNC_FOLDER;
	}

	@Override
	public boolean createFolders(String serverFolder) throws Exception {
		boolean created = false;
		if (serverFolder != null) {
			File f = new File(serverFolder);
			ArrayList<String> folders = new ArrayList<String>();
			while (f != null) {
				folders.add(0, f.getAbsolutePath());
				f = f.getParentFile();
			}
			for (String folder : folders) {
				if (!existFolder(folder))
					createFolder(folder);
			}
			created = true;
		}
		return created;
	}

	/**
	 * Any DropboxException counts as "does not exist", whatever its cause.
	 */
	private boolean existFolder(String folder) {
		boolean exists = false;
		try {
			mApi.metadata(folder, 1, null, false, null);
			exists = true;
		} catch (DropboxException e) {
		}
		return exists;
	}

	public void createFolder(String folder) throws Exception {
		mApi.createFolder(folder);
	}

	@Override
	public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
		TreeSet<String> set = new TreeSet<String>();
		// Asks for the folder's children (true), then keeps only entries that are not folders, not
		// deleted, and end in the sync extension.
		DropboxAPI.Entry entry = mApi.metadata(serverFolderPath, 0, null, true, null);
		if (entry != null && entry.contents != null) {
			for (DropboxAPI.Entry en : entry.contents) {
				String filename = en.fileName();
				if (!en.isDir && !en.isDeleted && acceptFilename(filename))
					set.add(filename);
			}
		}
		return set;
	}

	@Override
	public void downloadFile(String serverPath, File localFile) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(localFile);
			// Arms the timer before the blocking open, and each progress callback below re-arms
			// it.
			postAbort();
			DropboxAPI.DropboxInputStream dis = mApi.getFileStream(serverPath, null);
			assertAbort();
			// Stored so abort can close this stream while the copy is running.
			mCurrentDropboxInputStream = dis;
			dis.copyStreamToOutput(out, new ProgressListener() {

				@Override
				public void onProgress(long bytes, long total) {
					postAbort();
				}
			});
			dis.getFileInfo();
			// Raises an abort that arrived during the copy, even if the copy itself returned
			// normally.
			assertAbort();
		} finally {
			mCurrentDropboxInputStream = null;
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
				}
			// A partial file left by an aborted download is deleted here, after its output stream
			// is closed.
			if (isAborted())
				localFile.delete();
		}
		Log.i(TAG, "downloaded: " + localFile.length() + " bytes");
	}

	@Override
	public void uploadFile(File localFile, String servicePath) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(localFile);
			postAbort();
			DropboxAPI.UploadRequest uploadRequest = mApi.putFileRequest(servicePath, fis, localFile.length(), null, new ProgressListener() {

				@Override
				public void onProgress(long bytes, long total) {
					postAbort();
				}
			});
			// Stored before upload() blocks, so abort can cancel it from another thread.
			mCurrentUploadRequest = uploadRequest;
			uploadRequest.upload();
			assertAbort();
			Log.i(TAG, "uploaded: " + localFile.length() + " bytes");
		} finally {
			mCurrentUploadRequest = null;
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e) {
				}
		}
	}

	@Override
	public void removeFile(String servicePath) throws Exception {
		mApi.delete(servicePath);
	}

	private AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		loadAuth(session);
		return session;
	}

	private void loadAuth(AndroidAuthSession session) {
		String key = AppSettings.Dropbox.getAccessKey();
		String secret = AppSettings.Dropbox.getAccessSecret();
		if (key == null || secret == null || key.length() == 0 || secret.length() == 0)
			return;
		// The value "oauth2:" in the key slot marks the secret as an OAuth2 token; any other
		// non-empty key is used as an OAuth1 key/secret pair. Empty or missing values leave the
		// session unlinked.
		if (key.equals("oauth2:")) {
			session.setOAuth2AccessToken(secret);
		} else {
			session.setAccessTokenPair(new AccessTokenPair(key, secret));
		}
	}

	/**
	 * Writes the format loadAuth reads back. OAuth2 takes precedence, and if neither token exists
	 * nothing is stored.
	 */
	private void storeAuth(AndroidAuthSession session) {
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			AppSettings.Dropbox.putAccessKey("oauth2:");
			AppSettings.Dropbox.putAccessSecret(oauth2AccessToken);
		} else {
			AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
			if (oauth1AccessToken != null) {
				AppSettings.Dropbox.putAccessKey(oauth1AccessToken.key);
				AppSettings.Dropbox.putAccessSecret(oauth1AccessToken.secret);
			}
		}
	}

	@Override
	void abort(Handler handler) {
		if (mCurrentUploadRequest != null)
			mCurrentUploadRequest.abort();
		if (mCurrentDropboxInputStream != null) {
			try {
				mCurrentDropboxInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setAbort(true);
	}
}
