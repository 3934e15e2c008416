/*
 * Stands for AuthActivity of the Dropbox Core SDK 1.6 for Android, which no registry serves: the
 * sign-in is a plain stand-in; it grants a token for this device at once and returns.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {

	static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

	/** The outcome of the last sign-in, read by AndroidAuthSession; null when none is pending. */
	public static Intent result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = new Intent().putExtra(EXTRA_ACCESS_TOKEN, "local-" + UUID.randomUUID());
		finish();
	}
}
