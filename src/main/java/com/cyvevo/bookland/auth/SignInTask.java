/*
 * Sign-in task. sign() calls the communication manager's authorize with the email and password,
 * and keeps the access token and user id only on status 0. onPostExecute reports a failure through
 * the callback's error handler when an exception was recorded. Otherwise it shows a toast chosen
 * by the status code.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.AuthorizationResponse;

import java.io.IOException;

import org.json.JSONException;

public class SignInTask extends BaseSignTask {

	private AuthorizationResponse mResponse;

	public SignInTask(FragmentActivity activity, OnStoreTaskCallback storeTaskCallback,
			String email, String password) {
		super(activity, storeTaskCallback, R.string.dialog_signin_auth_succeseed);
		this.user = email;
		this.password = password;
	}

	@Override
	protected void sign() throws IOException, InterruptedException, JSONException {
		mResponse = ManagersFactory.getCommunicationManager().authorize(user, password);
		if (mResponse.getStatusCode() == 0) {
			accessToken = mResponse.getAccessToken();
			userId = mResponse.getUserId();
		}
	}
    	
    @Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// mResponse stays null if authorize throws, so it is read only in the branch where no
		// exception was recorded.
		if (!result) {
			if (exception != null) {
				storeTaskCallback.onHandleError(exception);
			} else {
				// Codes other than 1, 2 and 3 show no toast.
				switch (mResponse.getStatusCode()) {
				case 1:
					Toast.makeText(context,
							context.getString(R.string.dialog_signin_wrong_password),
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(context,
							context.getString(R.string.dialog_signin_user_not_found),
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					String statusDescritpion = mResponse.getStatusDescription();
					// Code 3 shows the server's own description when it is non-empty; otherwise it
					// shows the generic unknown-response message.
					if (TextUtils.isEmpty(statusDescritpion)) {
						Toast.makeText(context,
								context.getString(R.string.dialog_signin_unknown_response),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, statusDescritpion, Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
				}
			}
		}
	}
}
