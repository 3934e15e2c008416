/*
 * The base AsyncTask for sign-in flows: a subclass's sign() fills accessToken, userId, user and
 * password. The background step then handles DRM, fetches the account info and stores the account
 * in AccountManager, and returns true only if every step succeeds. On success onPostExecute marks
 * the user as signed in, shows the optional message and calls onSigned(true); otherwise it calls
 * abortSigned with the recorded exception, which may be null.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AccessToken;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ProgressDialog;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import java.io.IOException;

import org.json.JSONException;

abstract class BaseSignTask extends AsyncTask<String, Void, Boolean> {

	protected Context context;
	protected FragmentManager fragmentManager;
	protected OnStoreTaskCallback storeTaskCallback;
	protected AccountManager accountManager;
	protected ProgressDialog progressDialog;
	protected Exception exception;
	/**
	 * A value of 0 or less means no success toast.
	 */
	protected int successMsgRes;

	/**
	 * These four fields must be set by sign() before doInBackground uses them.
	 */
	protected AccessToken accessToken;
	protected String userId;
	protected String user;
	protected String password;

	BaseSignTask(FragmentActivity activity, OnStoreTaskCallback storeTaskCallback, int successMsgRes) {
		context = activity.getApplicationContext();
		fragmentManager = activity.getSupportFragmentManager();
		accountManager = AccountManager.get(context);
		this.storeTaskCallback = storeTaskCallback;
		this.successMsgRes = successMsgRes;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.newInstance(context.getString(R.string.loading));
		progressDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, R.style.OST);
		progressDialog.setCancelable(false);
		progressDialog.show(fragmentManager, "dlg.login.progress");
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean result = false;
		try {
			sign();
			// If sign() leaves the token null, the result is false and no exception is recorded.
			if (accessToken != null) {

				ModelsFactory.getDrmModel().handleDrm(userId, accessToken);

				AccountInfo accountInfo = ManagersFactory.getCommunicationManager().getAccountInfo(accessToken);
				if (accountInfo != null) {
					Account account = StoreAccount.getAccount(user);

					// Adding an existing account does nothing, so setPassword updates the password
					// in every case.
					accountManager.addAccountExplicitly(account, password, null);
					accountManager.setPassword(account, password);

					StoreAccount.setAccountInfo(accountManager, account, accountInfo);
					StoreAccount.setAccessToken(accountManager, account, accessToken);
					StoreAccount.setUserId(accountManager, account, userId);

					result = true;
				}
			}

		} catch (Exception e) {
			exception = e;
		}

		return result;
	}

	/**
	 * Runs on the background thread; it fills the token and credential fields or throws.
	 */
	abstract protected void sign() throws IOException, InterruptedException, JSONException;

	@Override
	protected void onPostExecute(Boolean result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (result) {
			ModelsFactory.getAccountModel().successSigned(user);
			if (successMsgRes > 0) {
				Toast.makeText(context, successMsgRes, Toast.LENGTH_LONG).show();
			}
			storeTaskCallback.onSigned(result);

		} else {
			try {
				// exception is null when there was no token or no account info; onHandleError is
				// not called on this path.
				ModelsFactory.getAccountModel().abortSigned(exception);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callback for tasks which implement logic of sign-in
	 * 
	 *
	 */
	interface OnStoreTaskCallback {

		void onSigned(boolean result);

		void onHandleError(Exception e);
	}
}
