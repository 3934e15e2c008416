/*
 * Sign-in screen for the store account type, hosting one fragment at a time in
 * android.R.id.content. It accepts only launches that carry ARG_FROM_STORE; a fresh launch then
 * shows the existing accounts or an empty sign-in form. The static listener classes hold no
 * activity reference: they cast the activity handed to them back to StoreAuthenticatorActivity to
 * validate input, swap fragments or start SignInTask and SignUpTask, which report to
 * mOnStoreTaskCallback. Password recovery moves through the EMAIL, CODE and PASSWORD steps via
 * onSubmit and mPasswordRecoveryTaskCallback, each success replacing the fragment with the next
 * step. Success ends with RESULT_OK and finish.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.dialogfragments.AlertDialogFragment;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class StoreAuthenticatorActivity extends AccountAuthenticatorActivity implements PasswordRecoveryFragment.OnPasswordRecoveryFragmentCallback {

	public final static String ARG_FROM_STORE = "from.store";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent extras = getIntent();
		boolean isFromStore = extras.getBooleanExtra(ARG_FROM_STORE, false);
		// A launch without the flag shows a toast naming the app and returns RESULT_CANCELED.
		if (!isFromStore) {

			String toast1 = getString(R.string.auth_error_toast_add_account_only_from_app);
			String toast2 = getString(R.string.app_name);
			Toast.makeText(getApplicationContext(), toast1 + " " + toast2, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (icicle == null) {
			AccountManager accountManager = AccountManager.get(getApplicationContext());

			List<Account> accounts = StoreAccount.getAccounts(accountManager);

			Fragment startFragment;
			// With existing accounts the user picks one first; otherwise sign-in opens with no
			// user name.
			if (!accounts.isEmpty())
				startFragment = AccountsFragment.newInstance(accounts, new AccountsFragmnetListener());
			else
				startFragment = SignInFragment.newInstance(null, new SignInFragmentListener());

			replaceFragment(startFragment, false);
		}
	}

	/**
	 * Only the sign-up screen is added to the back stack, so Back from it returns to sign-in while
	 * other swaps cannot be undone with Back.
	 */
	private void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(android.R.id.content, fragment);
		if (addToBackStack)
			transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * An IOException whose message is exactly "no internet" gets the no-internet text; any other
	 * IOException or JSONException gets the network-error text; anything else gets the
	 * unknown-error text, with an empty suffix.
	 */
	private void handleError(Exception e) {
		String message = "";
		if (e instanceof IOException || e instanceof JSONException) {
			if ((e instanceof IOException) && "no internet".equals(e.getMessage())) {
				message = getString(R.string.error_no_internet);
			}
			else {
				message = getString(R.string.error_network_error);
			}
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else {
			message = getString(R.string.error_uknown) + message;
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The password is checked before the user name, so when both fail the focus lands on the user
	 * name field. Null views are skipped. The user name is trimmed and written back even when
	 * valid. Returns true only when no field got an error.
	 */
	private boolean validateEditTextViews(EditText usernameEv, EditText passwordEv) {
		View viewForFocus = null;
		if (passwordEv != null) {
			String password = passwordEv.getText().toString();
			if (!StringUtils.isValidPassword(password)) {
				setErrorToEditText(passwordEv, R.string.error_wrong_password);
				viewForFocus = passwordEv;
			}
		}

		if (usernameEv != null) {
			String email = usernameEv.getText().toString();
			email = StringUtils.removeLeadingAndTrailingSpaces(email);
			usernameEv.setText(email);
			if (!StringUtils.isValidEmail(email)) {
				setErrorToEditText(usernameEv, R.string.error_invalid_email);
				viewForFocus = usernameEv;
			}
		}

		boolean result;
		if (viewForFocus != null) {
			viewForFocus.requestFocus();
			result = false;
		}
		else
			result = true;
		return result;
	}

	private void setErrorToEditText(EditText et, int resid) {
		int color = getResources().getColor(R.color.text_white_regular);
		// The error text is wrapped in a font tag so it shows in the text_white_regular color.
		et.setError(Html.fromHtml("<font color='" + color + "'>" + getString(resid) + "</font>"));
	}

	/**
	 * A missing target activity produces a short toast and a log entry instead of a crash.
	 */
	public void startActivitySafely(Intent i) {
		try {
			startActivity(i);
		}
		catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
			OSTLogger.e("Unable to start activity ", e);
		}
	}

	private static class SignInFragmentListener implements SignInFragment.OnSignInFragmentListener {

		private static final long serialVersionUID = 1918755377761587494L;

		@Override
		public void onSignInClick(SherlockFragmentActivity activity, EditText usernameEv, EditText passwordEv) {
			StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;

			if (act.validateEditTextViews(usernameEv, passwordEv)) {
				// The user name text here is the trimmed value that validateEditTextViews wrote
				// back.
				new SignInTask(activity, act.mOnStoreTaskCallback, usernameEv.getText().toString(), passwordEv.getText().toString()).execute();
			}
		}

		@Override
		public void onSignUpClick(SherlockFragmentActivity activity) {

			StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;

			SignUpFragment signUpFragment = SignUpFragment.newInstance(new SignUpFragmentListener());
			act.replaceFragment(signUpFragment, true);
		}

		@Override
		public void onLostPasswordClick(SherlockFragmentActivity activity, String username) {
			StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
			// The typed user name seeds the email step; without a back stack entry Back does not
			// return to sign-in.
			Fragment passRecFragment = PasswordRecoveryFragment.newEmailInstance(username);
			act.replaceFragment(passRecFragment, false);
		}
	}

	private static class SignUpFragmentListener implements SignUpFragment.OnSignUpFragmentListener {

		private static final long serialVersionUID = -3894911339954241579L;

		@Override
		public void onSignUpClick(SherlockFragmentActivity activity, EditText usernameEv, EditText passwordEv) {
			StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;

			if (act.validateEditTextViews(usernameEv, passwordEv)) {
				// Both fields are validated, but only the user name is handed to SignUpTask.
				new SignUpTask(activity, act.mOnStoreTaskCallback, usernameEv.getText().toString()).execute();
			}
		}
	}

	/** Register and Lost password do here what they do on sign-in. */
	private static class AccountsFragmnetListener extends SignInFragmentListener implements AccountsFragment.OnAccountFragmentListener {

		private static final long serialVersionUID = -166010536815989516L;

		@Override
		public void onOtherAccountClick(SherlockFragmentActivity activity) {

			// Starts sign-in with no user name, unlike onAccountClick, which pre-fills the chosen
			// account name.
			Fragment signFragment = SignInFragment.newInstance(null, new SignInFragmentListener());
			StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
			act.replaceFragment(signFragment, false);
		}

		@Override
		public void onAccountClick(SherlockFragmentActivity activity, String accountName) {
			Fragment signFragment = SignInFragment.newInstance(accountName, new SignInFragmentListener());
			StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
			act.replaceFragment(signFragment, false);
		}
	}


	/**
	 * EMAIL success opens the code step, and CODE success opens the password step carrying the
	 * verification code; other types change nothing. onSigned with a positive message id shows
	 * that text in an alert and keeps the screen open; zero or less finishes with RESULT_OK.
	 */
	private BasePasswordRecoveryTask.OnPasswordRecoveryTaskCallback mPasswordRecoveryTaskCallback = new BasePasswordRecoveryTask.OnPasswordRecoveryTaskCallback() {

		@Override
		public void onResponseSuccessed(CommunicationManager.RecoveryType type, String email, String verificationCode, String newPassword) {

			switch (type) {
				case EMAIL:
					Fragment codeFragment = PasswordRecoveryFragment.newCodeInstance(email);
					replaceFragment(codeFragment, false);
					break;

				case CODE:
					Fragment passwordFragment = PasswordRecoveryFragment.newPasswordInstance(email, verificationCode);
					replaceFragment(passwordFragment, false);
					break;

				default:
					break;
			}

		}

		@Override
		public void onHandleError(Exception e) {
			handleError(e);
		}

		@Override
		public void onSigned(int messageId) {
			if (messageId > 0) {
				String message = getString(messageId);

				AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(0, null, message);
				dialogFragment.show(getSupportFragmentManager(), "dlg.alert");
			}
			else {
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	/**
	 * Sign-in and sign-up end the same way; the completed flag is ignored.
	 */
	private BaseSignTask.OnStoreTaskCallback mOnStoreTaskCallback = new BaseSignTask.OnStoreTaskCallback() {

		@Override
		public void onSigned(boolean completed) {
			setResult(RESULT_OK);
			finish();
		}

		@Override
		public void onHandleError(Exception e) {
			handleError(e);
		}
	};


	@Override
	public boolean onSubmit(View v, PasswordRecoveryFragment fragment, EditText editText) {
		boolean result = true;

		int id = v.getId();
		if (R.id.dialog_password_recover_layout == id) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
		else {

			Bundle args = fragment.getArguments();
			String email = args.getString("arg.email");
			String code = args.getString("arg.code");
			String password = "";
			CommunicationManager.RecoveryType type = (CommunicationManager.RecoveryType) args.getSerializable("arg.recoveryType");

			switch (type) {
				case EMAIL:
					email = editText.getText().toString();
					email = StringUtils.removeLeadingAndTrailingSpaces(email);
					editText.setText(email);
					if (!StringUtils.isValidEmail(email)) {
						setErrorToEditText(editText, R.string.error_invalid_email);
						result = false;
					}
					else {
						new EmailPasswordRecoveryTask(this, email, code, password, mPasswordRecoveryTaskCallback).execute();
					}
					break;

				case CODE:
					code = editText.getText().toString();
					// An empty code just returns false, with no error shown on the field.
					if (StringUtils.isEmpty(code)) {
						result = false;
					}
					else {
						new CodePasswordRecoveryTask(this, email, code, password, mPasswordRecoveryTaskCallback).execute();
					}
					break;

				case PASSWORD:
					password = editText.getText().toString();
					if (!StringUtils.isValidPassword(password)) {
						setErrorToEditText(editText, R.string.error_wrong_password);
						result = false;
					}
					else {
						new PasswordPasswordRecoveryTask(this, email, code, password, mPasswordRecoveryTaskCallback).execute();
					}
					break;

				default:
					break;
			}
		}

		return result;
	}
}
