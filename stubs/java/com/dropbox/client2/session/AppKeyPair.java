/*
 * Stands for AppKeyPair of the Dropbox Core SDK 1.6, which no registry serves: the app's key and
 * secret.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {

	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
