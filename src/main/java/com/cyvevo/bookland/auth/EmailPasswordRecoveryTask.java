/*
 * Email step of password recovery: it gives the base task the EMAIL recovery type and turns the
 * server's status code into a string resource id.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.network.CommunicationManager;

public class EmailPasswordRecoveryTask extends BasePasswordRecoveryTask {

	EmailPasswordRecoveryTask(FragmentActivity activity, String email,
			String code, String newPass,
			OnPasswordRecoveryTaskCallback passwordRecoveryTaskCallback) {
		super(activity, CommunicationManager.RecoveryType.EMAIL, email, code, newPass,
				passwordRecoveryTaskCallback);
	}

	@Override
	protected int handleStatusCode(int resultCode) {
		switch (resultCode) {
		case 0:
			passwordRecoveryTaskCallback.onResponseSuccessed(type, email, code,
					password);
			return R.string.dialog_rp_recovery_instructions_sent;
		case 1:
			return R.string.dialog_rp_recovery_incorrect_email;
		case 2:
			return R.string.dialog_rp_recovery_unknown_email;
		// Any code other than 0, 1 or 2, negative ones included, falls back to the network error
		// string.
		default:
			return R.string.error_network_error;
		}
	}
}
