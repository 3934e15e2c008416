/*
 * Sign-in screen that pre-fills the username with an email. It forwards sign-in, sign-up and
 * lost-password clicks to a listener stored as a Serializable in the fragment arguments. The typed
 * username is kept across state restore, and a tap on the outer layout cancels and finishes the
 * host activity.
 */
package com.cyvevo.bookland.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;

import java.io.Serializable;

public class SignInFragment extends SherlockFragment implements OnClickListener {

	private static final String ARG_EMAIL = "ARG_EMAIL";
	private static final String ARG_CALLBACK = "ARG_CALLBACK";

	/**
	 * Extends Serializable so newInstance can put the listener into the arguments bundle with
	 * putSerializable.
	 */
	interface OnSignInFragmentListener extends Serializable {
		void onSignInClick(SherlockFragmentActivity activity, EditText username, EditText password);
		void onSignUpClick(SherlockFragmentActivity activity);
		void onLostPasswordClick(SherlockFragmentActivity activity, String email);
	}

	private EditText mUsernameEdit;
	private EditText mPasswordEdit;

	private OnSignInFragmentListener mListener;

	public static SignInFragment newInstance(String email,
			OnSignInFragmentListener listener) {
		SignInFragment f = new SignInFragment();
		Bundle args = new Bundle();
		args.putString(ARG_EMAIL, email);
		args.putSerializable(ARG_CALLBACK, listener);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The listener is read back from the arguments on every view creation rather than being
		// taken from the host in onAttach.
		mListener = (OnSignInFragmentListener) args.getSerializable(ARG_CALLBACK);
		// Saved state takes precedence over the argument, so text typed before a rotation replaces
		// the original email; a saved null also takes precedence.
		String email = savedInstanceState != null ? savedInstanceState.getString(ARG_EMAIL) : args.getString(ARG_EMAIL);
		View view = inflater.inflate(R.layout.dialogfragment_signin, container, false);
		TextView titleText = (TextView)view.findViewById(R.id.tv_dialog_title);
		titleText.setText(R.string.dialog_signin_title);

		mUsernameEdit = (EditText)view.findViewById(R.id.dialog_login_username);
		mPasswordEdit = (EditText)view.findViewById(R.id.dialog_login_password);

		view.findViewById(R.id.dialog_login_layout).setOnClickListener(this);
		view.findViewById(R.id.btn_sign_in).setOnClickListener(this);
		view.findViewById(R.id.btn_register_now).setOnClickListener(this);
		view.findViewById(R.id.btn_lost_password).setOnClickListener(this);
		mUsernameEdit.setText(email);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Guarded because state can be saved before onCreateView has created the field.
		outState.putString(ARG_EMAIL, mUsernameEdit!=null?mUsernameEdit.getText().toString():null);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.btn_sign_in == id) {
			mListener.onSignInClick(getSherlockActivity(), mUsernameEdit, mPasswordEdit);
		} else if (R.id.btn_register_now == id) {
			mListener.onSignUpClick(getSherlockActivity());
		} else if (R.id.btn_lost_password == id) {
			// Passes the current username text, not the email argument the screen was opened with.
			mListener.onLostPasswordClick(getSherlockActivity(), mUsernameEdit.getText().toString());
		} else if (R.id.dialog_login_layout == id) {
			// A tap on the background dismisses with RESULT_CANCELED. Any exception is swallowed,
			// including a NullPointerException when the fragment is no longer attached.
			Activity a = getActivity();
			try {
				a.setResult(Activity.RESULT_CANCELED);
				a.finish();
			} catch (Exception e) {
			}
		}
	}
}
