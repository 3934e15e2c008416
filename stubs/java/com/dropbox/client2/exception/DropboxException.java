/*
 * Stands for DropboxException of the Dropbox Core SDK 1.6, which no registry serves: a failed
 * call on the remote.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(Throwable cause) {
		super(cause);
	}
}
