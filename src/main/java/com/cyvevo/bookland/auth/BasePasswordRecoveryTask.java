/*
 * The base AsyncTask for password recovery. It shows a progress dialog that cannot be cancelled,
 * calls passwordRecovery in the background, and when an access token comes back it handles DRM,
 * fetches the account info and stores the account with its password, info, token and user id in
 * AccountManager. onPostExecute dismisses the dialog and picks one outcome: the error callback, a
 * successful sign-in, a changed password with failed authorization (through the absentAccountInfo
 * hook), a network error, or a message the subclass picks in handleStatusCode. The two failing
 * outcomes also abort the sign-in state.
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
import com.cyvevo.bookland.models.PasswordRecoveryResponse;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ProgressDialog;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.OSTLogger;

import java.io.IOException;

abstract class BasePasswordRecoveryTask extends AsyncTask<String, Void, Void> {

	protected Context context;
	protected FragmentManager fragmentManager;
	protected OnPasswordRecoveryTaskCallback passwordRecoveryTaskCallback;
	protected AccountManager accountManager;
	protected ProgressDialog progressDialog;
	/**
	 * Written in doInBackground and read in onPostExecute on the UI thread; AsyncTask makes the
	 * background result visible there.
	 */
	protected Exception exception;
	/**
	 * Becomes true only after every account field has been stored.
	 */
	protected boolean isLoggedSuccessfully;

	protected CommunicationManager.RecoveryType type;
	protected String email;
	protected String code;
	protected String password;
	protected PasswordRecoveryResponse response;

	BasePasswordRecoveryTask(FragmentActivity activity, CommunicationManager.RecoveryType type, String email, String code, String password, OnPasswordRecoveryTaskCallback passwordRecoveryTaskCallback) {
		this.type = type;
		this.email = email;
		this.code = code;
		this.password = password;

		this.passwordRecoveryTaskCallback = passwordRecoveryTaskCallback;
		// Keeping the application context means the task holds no reference to the activity
		// itself.
		context = activity.getApplicationContext();
		fragmentManager = activity.getSupportFragmentManager();
		accountManager = AccountManager.get(context);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialog.newInstance(context.getString(R.string.progress_requesting_recovery));
		progressDialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, R.style.OST);
		progressDialog.setCancelable(false);
		progressDialog.show(fragmentManager, "dlg.passrecovery.progress");
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			response = ManagersFactory.getCommunicationManager().passwordRecovery(email, code, password);
			// A null response gives a null token, so the account steps below are skipped.
			AccessToken access = response != null ? response.getAccessToken() : null;
			if (response != null && access != null) {
				String user = response.getUserId();
				ModelsFactory.getDrmModel().handleDrm(user, access);
				AccountInfo info = ManagersFactory.getCommunicationManager().getAccountInfo(access);
				if (info != null) {
					Account account = StoreAccount.getAccount(email);

					// addAccountExplicitly does nothing for an account that already exists, so
					// setPassword follows to update the password in every case.
					accountManager.addAccountExplicitly(account, password, null);
					accountManager.setPassword(account, password);

					StoreAccount.setAccountInfo(accountManager, account, info);
					StoreAccount.setAccessToken(accountManager, account, access);
					StoreAccount.setUserId(accountManager, account, user);
					isLoggedSuccessfully = true;
				}
			}

		} catch (Exception e) {
			// Any failure leaves isLoggedSuccessfully false and is reported through onHandleError.
			exception = e;
			OSTLogger.e("password recovery problem");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		// An exception takes priority over every other outcome, and this branch does not call
		// abortSigned.
		if (exception != null) {
			passwordRecoveryTaskCallback.onHandleError(exception);
			
		} else {

			boolean signOut = false;
			if (isLoggedSuccessfully) {
				/*
				 * ACCOUNT INFORMATION RECEIVED SUCCESSFULLY, NOW SIGN IN TO
				 * START NORMAL FUNCTIONAL
				 */
				ModelsFactory.getAccountModel().successSigned(email);
				toast(R.string.dialog_signin_auth_succeseed);
				// 0 means no message resource comes with the success.
				passwordRecoveryTaskCallback.onSigned(0);

			} else if (absentAccountInfo()) {
				/*
				 * SEEMS WE SUCCESSFULY CHANGED PASSWORD BUT WE CANT GET INFORMATION ABOUT USER
				 */
				signOut = true;
				passwordRecoveryTaskCallback.onSigned(R.string.dialog_rp_recovery_password_changed_but_authorization_failed);
				
			} else if (response == null) {

				/*
				 * NETWORK, SERVER IS PROBABLY NOT AVAILABLE
				 */
				signOut = true;
				toast(R.string.error_network_error);

			} else {

				// handleStatusCode may return 0, and toast then shows nothing.
				int statusCode = response.getServerResponseStatusCode();
				int msgRes = handleStatusCode(statusCode);
				toast(msgRes);

			}

			// Only the password-changed-but-unauthorized and network branches sign out; exception
			// is always null here because the exception branch was handled above.
			if (signOut) {
				try {
					ModelsFactory.getAccountModel().abortSigned(exception);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	abstract protected int handleStatusCode(int code);

	protected boolean absentAccountInfo() {
		return false;
	}
	
	protected void toast(int strRes) {
		// A resource id of 0 or less shows nothing.
		if (strRes > 0) {
			Toast.makeText(context, strRes, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Callback for tasks which implement logic of sign-in
	 * 
	 *
	 */
	interface OnPasswordRecoveryTaskCallback {
		
		/**
		 * Subclasses call this from handleStatusCode when the server reports success.
		 */
		void onResponseSuccessed(CommunicationManager.RecoveryType type, String email, String code, String password);

		void onSigned(int srtRes);

		void onHandleError(Exception e);

	}

}
