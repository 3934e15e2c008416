/*
 * A service whose binder is the account authenticator that the AccountManager talks to.
 */
package com.cyvevo.bookland.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the AccountManager the store's account authenticator.
 */
public class StoreAuthenticatorService extends Service {

	private StoreAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new StoreAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The authenticator is built in onCreate, which runs before onBind, so it is never null
		// here.
		return authenticator.getIBinder();
	}
}
