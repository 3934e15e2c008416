/*
 * Stands for AccessTokenPair of the Dropbox Core SDK 1.6, which no registry serves: an OAuth1
 * access token and its secret.
 */
package com.dropbox.client2.session;

public final class AccessTokenPair {

	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
