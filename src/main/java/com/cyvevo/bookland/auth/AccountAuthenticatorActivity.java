/*
 * Links an activity to the AccountManager request that launched it. onCreate takes the response
 * handle from the launching intent, the activity stores a result bundle while it runs, and finish
 * reports that bundle or a cancel. setAccountAuthenticatorResult has to be called before finish
 * for the result to reach the caller.
 */
package com.cyvevo.bookland.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A SherlockFragmentActivity that an account authenticator starts: it hands the result set with
 * setAccountAuthenticatorResult (or a cancel) back to the AccountManager when it finishes.
 */
public class AccountAuthenticatorActivity extends SherlockFragmentActivity {

	private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
	private Bundle mResultBundle = null;

	public final void setAccountAuthenticatorResult(Bundle result) {
		mResultBundle = result;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (mAccountAuthenticatorResponse != null) {
			// Tells the caller that the request goes on in this screen.
			mAccountAuthenticatorResponse.onRequestContinued();
		}
	}

	@Override
	public void finish() {
		if (mAccountAuthenticatorResponse != null) {
			if (mResultBundle != null) {
				mAccountAuthenticatorResponse.onResult(mResultBundle);
			} else {
				mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			// Cleared so that a second call to finish reports nothing more.
			mAccountAuthenticatorResponse = null;
		}
		super.finish();
	}
}
