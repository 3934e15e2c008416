/*
 * Registration task. sign() sends only the email to the communication manager's register call. On
 * status 0, it takes the access token, the password returned by the server and the user id from
 * the response. onPostExecute reports failures through the callback when an exception was
 * recorded, and otherwise shows a toast chosen by the status code.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.RegistrationResponse;
import com.cyvevo.bookland.util.StringUtils;

import java.io.IOException;

import org.json.JSONException;

public class SignUpTask extends BaseSignTask {

	private RegistrationResponse mResponse;

	/**
	 * Takes no password argument; sign() fills it from the registration response.
	 */
	SignUpTask(FragmentActivity activity, OnStoreTaskCallback storeTaskCallback,
			String email) {
		super(activity, storeTaskCallback, R.string.dialog_register_success);
		this.user = email;
	}

	@Override
	protected void sign() throws IOException, InterruptedException, JSONException {
		mResponse = ManagersFactory.getCommunicationManager().register(user);
		if (mResponse.getStatusCode() == 0) {
			accessToken = mResponse.getAccessToken();
			password = mResponse.getPassword();
			userId = mResponse.getUserId();
		}
	}
	
    @Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (!result) {
			if (exception != null) {
				storeTaskCallback.onHandleError(exception);
			} else {
				String statusDescrition;
				switch (mResponse.getStatusCode()) {
				case 1:
					Toast.makeText(context,
							context.getString(R.string.dialog_register_email_already_taken),
							Toast.LENGTH_LONG).show();
					break;
				case 2:
					statusDescrition = mResponse.getStatusDescription();
					// For code 2, a description shaped like "Email ... has invalid format" becomes
					// the localized invalid-email message. Otherwise the server's status text is
					// shown if non-empty, and failing that a generic unknown-response message.
					if (statusDescrition.startsWith("Email") && statusDescrition.endsWith("has invalid format")) {
						Toast.makeText(context,
								context.getString(R.string.error_invalid_email),
								Toast.LENGTH_LONG).show();
					} else if (!StringUtils.isEmpty(mResponse.getStatusText())) {
						Toast.makeText(context, mResponse.getStatusText(),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context,
								context.getString(R.string.dialog_register_unknown_response),
								Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
				}
			}
		}
	}
}
