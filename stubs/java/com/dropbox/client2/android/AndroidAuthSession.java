/*
 * Stands for AndroidAuthSession of the Dropbox Core SDK 1.6 for Android, which no registry
 * serves: holds the app key and the access token (OAuth2, or an OAuth1 pair); linked while it has
 * one. The sign-in goes through the stand-in AuthActivity.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

	private final AppKeyPair mAppKeyPair;
	private String mOAuth2AccessToken;
	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		mAppKeyPair = appKeyPair;
	}

	public void startOAuth2Authentication(Context context) {
		AuthActivity.result = null;
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.result != null && AuthActivity.result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN) != null;
	}

	/** Takes the token of the finished sign-in; throws when there is none. */
	public String finishAuthentication() throws IllegalStateException {
		if (!authenticationSuccessful()) {
			throw new IllegalStateException("no sign-in result for " + mAppKeyPair.key);
		}
		mOAuth2AccessToken = AuthActivity.result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
		mAccessTokenPair = null;
		return mOAuth2AccessToken;
	}

	public boolean isLinked() {
		return mOAuth2AccessToken != null || mAccessTokenPair != null;
	}

	public void unlink() {
		mOAuth2AccessToken = null;
		mAccessTokenPair = null;
	}

	public void setOAuth2AccessToken(String token) {
		mOAuth2AccessToken = token;
	}

	public String getOAuth2AccessToken() {
		return mOAuth2AccessToken;
	}

	public void setAccessTokenPair(AccessTokenPair pair) {
		mAccessTokenPair = pair;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}
}
