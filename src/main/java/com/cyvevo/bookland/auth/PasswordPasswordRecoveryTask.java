/*
 * Password-change step of recovery: it gives the base task the PASSWORD recovery type, maps status
 * 0 to id 0 and maps every other code to the network error string.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.network.CommunicationManager;

public class PasswordPasswordRecoveryTask extends BasePasswordRecoveryTask {

	PasswordPasswordRecoveryTask(FragmentActivity activity, String email,
			String code, String newPass,
			OnPasswordRecoveryTaskCallback passwordRecoveryTaskCallback) {
		super(activity, CommunicationManager.RecoveryType.PASSWORD, email, code, newPass,
				passwordRecoveryTaskCallback);
	}

	@Override
	protected int handleStatusCode(int resultCode) {
		switch (resultCode) {
		case 0:
			return 0;
		default:
			return R.string.error_network_error;
		}
	}
	
	/**
	 * True only when a response exists, its status code is 0 and isLoggedSuccessfully is false; a
	 * null response gives false.
	 */
	@Override
	protected boolean absentAccountInfo() {
		return !isLoggedSuccessfully
				&& response != null
				&& response.getServerResponseStatusCode() == 0;
	}
}
