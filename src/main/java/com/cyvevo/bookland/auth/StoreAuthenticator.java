/*
 * Answers AccountManager calls for store accounts without contacting a server. Adding an account
 * returns an intent for the sign-in screen, and token requests return whatever token is already
 * stored with the account. Requests about credentials, properties and features are mostly
 * declined.
 */
package com.cyvevo.bookland.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The authenticator of store accounts (type com.fentaria.reader.store). Adding an account opens
 * StoreAuthenticatorActivity with the options the store passed (from.store); tokens are the ones
 * the store saved with the account.
 */
public class StoreAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public StoreAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(context, StoreAuthenticatorActivity.class);
		if (options != null) {
			// The caller's options are copied first. If they hold a key with the same name as the
			// response key, the response put on the next line replaces it.
			intent.putExtras(options);
		}
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle result = new Bundle();
		// Returning KEY_INTENT instead of an account lets the AccountManager start the activity.
		// The response handle in the intent's extras is how that activity reports back.
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// peekAuthToken only reads what is stored. An account with no token of this type gets a
		// null token and no prompt.
		result.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(context).peekAuthToken(account, authTokenType));
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return authTokenType;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Always false, whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
