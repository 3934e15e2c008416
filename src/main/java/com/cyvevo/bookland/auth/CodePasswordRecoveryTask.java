/*
 * The password recovery task for the code-based type: status 0 reports success through
 * onResponseSuccessed with no toast, 2 shows the incorrect-code message, and any other code shows
 * the network error.
 */
package com.cyvevo.bookland.auth;

import android.support.v4.app.FragmentActivity;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.network.CommunicationManager;

public class CodePasswordRecoveryTask extends BasePasswordRecoveryTask {

	CodePasswordRecoveryTask(FragmentActivity activity, String email, String code, String password, OnPasswordRecoveryTaskCallback signTaskCallback) {
		super(activity, CommunicationManager.RecoveryType.CODE, email, code, password, signTaskCallback);
	}

	@Override
	protected int handleStatusCode(int code) {
		int res = 0;
		switch (code) {
		case 0:
			// Success password recovery complete
			passwordRecoveryTaskCallback.onResponseSuccessed(type, email, this.code, password);
			break;
		case 2:
			res = R.string.dialog_rp_recovery_incorrect_code;
			break;
		default:
			res = R.string.error_network_error;
		}
		
		return res;
	}

}
