/*
 * Stands for ProgressListener of the Dropbox Core SDK 1.6, which no registry serves: told of
 * the bytes done while a file goes to or comes from the remote.
 */
package com.dropbox.client2;

public abstract class ProgressListener {

	public abstract void onProgress(long bytes, long total);
}
