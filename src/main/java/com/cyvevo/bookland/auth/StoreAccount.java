/*
 * Static helpers around the Android AccountManager for the store's accounts: finding and creating
 * them, caching auth tokens and keeping extra per-account data. getAccessToken is the main flow.
 * It fetches the cached token through getAuthToken and pairs it with an expiry kept in user data.
 * If that token is not valid, it re-authorizes with the saved password through the communication
 * manager and persists the result with setAccessToken. Expiry and account info are stored as
 * strings in user data and parsed back with toLong and toFloat, which turn missing or bad text
 * into 0.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.AuthorizationResponse;
import com.cyvevo.bookland.models.Money;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoreAccount {

	/**
	 * Used both as the account type and as the auth token type in every AccountManager call below.
	 */
	public final static String AUTH_TOKEN_TYPE = "com.fentaria.reader.store";

	public final static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
	public final static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public final static String ARG_AUTH_TYPE = "AUTH_TYPE";
	public final static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
	/**
	 * User-data key holding the token expiry in milliseconds as decimal text; setAccessToken
	 * writes it and invalidateAuthToken clears it.
	 */
	public final static String ARG_AUTH_TOKEN_EXPIRATION_DATE = "auth.token.expiration.date";
	public static final String ARG_ACCOUNT_INFO = "key.accountInfo";

	public static AccountManager getAccountManager(Context context) {
		return AccountManager.get(context);
	}

	public static Account getAccount(String accountName) {
		return new Account(accountName, AUTH_TOKEN_TYPE);
	}

	/**
	 * Always returns a new mutable list, empty rather than null when no account of this type
	 * exists.
	 */
	public static List<Account> getAccounts(AccountManager am) {
		Account[] accounts = am.getAccountsByType(AUTH_TOKEN_TYPE);
		List<Account> accountList = null;
		if (accounts != null && accounts.length > 0)
			accountList = new ArrayList<Account>(Arrays.asList(accounts));
		else
			accountList = new ArrayList<Account>();
		return accountList;
	}


	public static AccountManagerFuture<Bundle> addNewAccount(AccountManager am, Activity activity, AccountManagerCallback<Bundle> callback) {

		Bundle b = new Bundle();
		// StoreAuthenticatorActivity reads ARG_FROM_STORE and cancels itself when it is false or
		// absent.
		b.putBoolean(StoreAuthenticatorActivity.ARG_FROM_STORE, true);

		// No required features are passed; the outcome arrives through the returned future and the
		// optional callback.
		return am.addAccount(AUTH_TOKEN_TYPE, AUTH_TOKEN_TYPE, null, b, activity, callback, null);
	}

	/**
	 * A null account does nothing; clearing the expiry makes a later getAccessToken read it as 0.
	 */
	public static void invalidateAuthToken(AccountManager am, Account account) {
		if (account != null) {
			String authToken = am.peekAuthToken(account, AUTH_TOKEN_TYPE);
			am.invalidateAuthToken(account.type, authToken);
			am.setUserData(account, ARG_AUTH_TOKEN_EXPIRATION_DATE, null);
		}
	}

	/**
	 * Never throws: every exception is printed and the current accessToken is returned, which may
	 * be an empty AccessToken or the cached one that failed isValid.
	 */
	public static AccessToken getAccessToken(AccountManager am, Account account) {
		AccessToken accessToken = new AccessToken();

		try {
			AccountManagerFuture<Bundle> bundleFuture = getAuthToken(am, account);
			// getResult blocks until the account manager answers, so callers must stay off the
			// main thread.
			Bundle bundle = bundleFuture.getResult();
			if (bundle != null) {
				String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				String tokenExDate = am.getUserData(account, ARG_AUTH_TOKEN_EXPIRATION_DATE);
				// A missing or unparsable expiry becomes 0.
				long tokenExDateMillis = toLong(tokenExDate);

				accessToken.setToken(token);
				accessToken.setExparationDate(tokenExDateMillis);

				if (!accessToken.isValid()) {

					// Re-authorizing is only possible when the account has a saved password.
					String password = am.getPassword(account);
					if (password != null) {
						try {
							AuthorizationResponse response = ManagersFactory.getCommunicationManager().authorize(account.name, password);
							// The server's token replaces the local one whether valid or not; only
							// a valid one is persisted.
							accessToken = response.getAccessToken();

							if (accessToken.isValid())
								setAccessToken(am, account, accessToken);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (OperationCanceledException e) {
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	// The overload with an options bundle exists only from API 14 on
	@SuppressLint("NewApi")
	private static AccountManagerFuture<Bundle> getAuthToken(AccountManager am, Account account) {
		// Both branches pass notifyAuthFailure false and no callback or handler, so the future is
		// read synchronously by the caller.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH ? am.getAuthToken(account, AUTH_TOKEN_TYPE, null, false, null, null) : am.getAuthToken(account, AUTH_TOKEN_TYPE, false, null, null);
	}

	public static void setAccessToken(AccountManager am, Account account, AccessToken accessToken) {
		if (account != null) {
			// A null or invalid token clears both the cached token and its expiry instead of
			// storing it.
			if (accessToken == null || !accessToken.isValid())
				invalidateAuthToken(am, account);
			else {
				am.setAuthToken(account, AUTH_TOKEN_TYPE, accessToken.getToken());
				am.setUserData(account, ARG_AUTH_TOKEN_EXPIRATION_DATE, toString(accessToken.getExparationDate()));
			}
		}
	}

	/**
	 * Returns null unless a user name was stored; a missing amount becomes 0 through toFloat.
	 */
	public static AccountInfo getAccountInfo(AccountManager am, Account account) {
		AccountInfo info = null;
		if (account != null) {
			String accountInfoUsername = am.getUserData(account, "AccountInfo.userName");
			if (accountInfoUsername != null) {
				Money money = new Money();
				money.setAmount(toFloat(am.getUserData(account, "Money.amount")));
				money.setCurrency(am.getUserData(account, "Money.currency"));

				info = new AccountInfo();
				info.setUsername(accountInfoUsername);
				info.setBalance(money);
			}
		}
		return info;
	}

	public static void setAccountInfo(AccountManager am, Account account, AccountInfo accountInfo) {
		if (account != null) {
			String username = null;
			String money = null;
			String currency = null;
			// A null accountInfo writes null to all three keys, so getAccountInfo returns null
			// afterwards; a non-null one must have a balance.
			if (accountInfo != null) {
				username = accountInfo.getUsername();
				// Stored as float text so toFloat can parse it back.
				money = String.valueOf((float) accountInfo.getBalance().getAmount());
				currency = accountInfo.getBalance().getCurrency();
			}
			am.setUserData(account, "AccountInfo.userName", username);
			am.setUserData(account, "Money.amount", money);
			am.setUserData(account, "Money.currency", currency);
		}
	}

	public static void setUserId(AccountManager am, Account account, String userId) {
		if (account != null) {
			am.setUserData(account, "BLAccountManager.userId", userId);
		}
	}

	public static String getUserId(AccountManager am, Account account) {
		String userId = null;
		if (account != null)
			userId = am.getUserData(account, "BLAccountManager.userId");

		return userId;
	}

	/**
	 * Null, empty or non-numeric input yields 0, for example "1500" gives 1500 and "abc" gives 0.
	 */
	public static long toLong(String data) {
		long res = 0;
		try {
			res = Long.valueOf(data);
		} catch (Exception e) {
		}

		return res;
	}

	/**
	 * Same fallback as toLong: unparsable or null input gives 0.
	 */
	public static float toFloat(String data) {
		float res = 0;
		try {
			res = Float.valueOf(data);
		} catch (Exception e) {
		}

		return res;
	}

	public static String toString(long num) {
		String res = String.valueOf(num);
		return res;
	}
}
