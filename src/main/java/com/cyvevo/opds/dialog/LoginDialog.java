/*
 * Asks for a login and password for one catalog and reports them to the hosting activity through
 * OnLoginDialogCallback. Like the catalog edit dialog, it keeps the original values and catalog id
 * in the fragment arguments and restores typed text from saved state after recreation. OK is
 * enabled only while both fields are non-empty. OK reports the catalog id, the original login and
 * password and the typed ones, while the cancel button or cancelling the dialog reports just the
 * id.
 */
package com.cyvevo.opds.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.opds.R;

public class LoginDialog extends SherlockDialogFragment implements OnClickListener, TextWatcher {
	
	private static final String ARG_CATALOG_ID = "arg.catalogId";
	private static final String ARG_LOGIN = "arg.login";
	private static final String ARG_PASSWORD = "arg.password";
	
	public static final LoginDialog newInstance(long catalogId, String originalLogin, String originalPassword){
		LoginDialog ld = new LoginDialog();
		Bundle args = new Bundle();
		args.putLong(ARG_CATALOG_ID, catalogId);
		args.putString(ARG_LOGIN, originalLogin);
		args.putString(ARG_PASSWORD, originalPassword);
		ld.setArguments(args);
		return ld;
	}
	
	private OnLoginDialogCallback mCallback;
	private EditText mLoginView;
	private EditText mPasswordView;
	private Button mCancelButton;
	private Button mOnButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnLoginDialogCallback, or this cast throws
		// ClassCastException.
		mCallback= (OnLoginDialogCallback) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		String login, password;
		// Saved text takes priority over the arguments, which keep the original login and password
		// for the OK callback.
		if (savedInstanceState != null){
			login = savedInstanceState.getString(ARG_LOGIN);
			password = savedInstanceState.getString(ARG_PASSWORD);
		} else {
			login = getArguments().getString(ARG_LOGIN);
			password = getArguments().getString(ARG_PASSWORD);
		}
		
		View v = inflater.inflate(R.layout.opds_login_dialog, null);

		mLoginView = (EditText)v.findViewById(R.id.opds_edit_login);
		mPasswordView = (EditText)v.findViewById(R.id.opds_edit_password);
		mCancelButton = (Button)v.findViewById(android.R.id.button1);
		mOnButton = (Button)v.findViewById(android.R.id.button2);

		mCancelButton.setOnClickListener(this);
		mOnButton.setOnClickListener(this);
		// Watchers are attached before setText so the OK button state is computed from the initial
		// values.
		mLoginView.addTextChangedListener(this);
		mPasswordView.addTextChangedListener(this);
		
		mLoginView.setText(login);
		mPasswordView.setText(password);

		// A touch outside the dialog cancels it, which reaches onCancel and reports cancellation.
		getDialog().setCanceledOnTouchOutside(true);
		
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The typed login and password are kept so onCreateView can restore them after recreation.
		outState.putString(ARG_LOGIN, mLoginView.getText().toString());
		outState.putString(ARG_PASSWORD, mPasswordView.getText().toString());
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case android.R.id.button1: // Cancel
			mCallback.onLoginDialogCanceled(getArguments().getLong(ARG_CATALOG_ID));
			break;
		case android.R.id.button2: // Ok
			// The original login and password are taken from the arguments, not from saved state,
			// so they always match what newInstance received.
			mCallback.onLoginDialogAccepted(getArguments().getLong(ARG_CATALOG_ID), getArguments().getString(ARG_LOGIN), getArguments().getString(ARG_PASSWORD), mLoginView.getText().toString(), mPasswordView.getText().toString());
			break;
		default:
			break;
		}
		// dismiss does not invoke onCancel, so a button press produces exactly one callback.
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mCallback.onLoginDialogCanceled(getArguments().getLong(ARG_CATALOG_ID));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields must have text; login "a" with an empty password leaves OK disabled.
		mOnButton.setEnabled(mLoginView.getText().length() != 0 && mPasswordView.getText().length() != 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	/**
	 * Implemented by the host activity to receive the catalog id with the login result.
	 */
	public interface OnLoginDialogCallback {
		void onLoginDialogAccepted(long catalogId, String originalLogin, String originalPassword, String login, String password);
		void onLoginDialogCanceled(long catalogId);
	}
}
