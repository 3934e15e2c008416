/*
 * One fragment class serves the email, code and new-password recovery screens. Each static factory
 * packs into the arguments bundle the recovery type, email, code, string resource ids, a width
 * limit and a watcher flag. onCreateView reads these back to set the title, subtitle, hint and
 * button text. The hosting activity must implement OnPasswordRecoveryFragmentCallback. Clicks on
 * both the outer layout and the submit button are handed to it, and a false result moves focus
 * back to the input field.
 */
package com.cyvevo.bookland.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.network.CommunicationManager;

public class PasswordRecoveryFragment extends SherlockFragment implements
		OnClickListener {

	static final String ARG_RECOVERY_TYPE = "arg.recoveryType";
	static final String ARG_EMAIL = "arg.email";
	static final String ARG_CODE = "arg.code";
	static final String ARG_PASSWORD = "arg.password";
	private static final String ARG_TITLE_ID = "arg.titleId";
	private static final String ARG_SUBTILE_ID = "arg.subtitleId";
	private static final String ARG_EDIT_HINT_ID = "arg.editHintId";
	private static final String ARG_SUBMIT_TEXT_ID = "arg.submitTextId";
	private static final String ARG_MAX_EMS = "arg.maxEms";
	private static final String ARG_ADD_TEXT_WATCHER = "arg.addTextWatcher";

	private Button btnSubmit;
	private EditText etContent;
	/**
	 * Host activity, cast in onAttach; null until the fragment is attached.
	 */
	private OnPasswordRecoveryFragmentCallback onPasswordRecoveryFragment;

	static PasswordRecoveryFragment newEmailInstance(String email) {
		return newInstance(CommunicationManager.RecoveryType.EMAIL, email, null,
				R.string.dialog_rp_email_title, R.string.dialog_rp_email_subtitle,
				R.string.dialog_rp_email_et_hint, R.string.dialog_rp_email_submit_btn,
				0, false);
	}
	
	/**
	 * Code screen: the email is stored but not pre-filled, since only the EMAIL type does that,
	 * and the field width is capped at 50 ems.
	 */
	static PasswordRecoveryFragment newCodeInstance(String email) {
		return newInstance(CommunicationManager.RecoveryType.CODE, email, null,
				R.string.dialog_rp_code_title, R.string.dialog_rp_code_subtitle,
				R.string.dialog_rp_code_et_hint, R.string.btn_ok, 
				50, false);
	}

	/**
	 * This is the only factory that stores a code and the only one that turns on password masking
	 * and the empty-text watcher.
	 */
	static PasswordRecoveryFragment newPasswordInstance(String email,
			String code) {
		return newInstance(CommunicationManager.RecoveryType.PASSWORD, email, code,
				R.string.dialog_rp_cahnge_password_title, R.string.dialog_rp_cahnge_password_subtitle,
				R.string.dialog_rp_cahnge_password_et_hint, R.string.btn_ok,
				50, true);
	}
	
	/**
	 * All factories route through here, so onCreateView reads every value back with the same keys;
	 * the type is stored as a Serializable and the code may be null.
	 */
	private static PasswordRecoveryFragment newInstance(CommunicationManager.RecoveryType type, String email, String code,
			int titleId, int subtitleId, int editHintId, int submitTextId, int maxEms, boolean addTextWatcher) {
		PasswordRecoveryFragment f = new PasswordRecoveryFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_RECOVERY_TYPE, type);
		args.putString(ARG_EMAIL, email);
		args.putString(ARG_CODE, code);
		args.putInt(ARG_TITLE_ID, titleId);
		args.putInt(ARG_SUBTILE_ID, subtitleId);
		args.putInt(ARG_EDIT_HINT_ID, editHintId);
		args.putInt(ARG_SUBMIT_TEXT_ID, submitTextId);
		args.putInt(ARG_MAX_EMS, maxEms);
		args.putBoolean(ARG_ADD_TEXT_WATCHER, addTextWatcher);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement the callback interface, so a
		// wrong host fails at attach time rather than on the first click.
		onPasswordRecoveryFragment = (OnPasswordRecoveryFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's XML layout params are not resolved against the
		// container.
		View rootView = inflater.inflate(
				R.layout.dialogfragment_password_recovery, (ViewGroup) null);
		// Background clicks also reach onClick and are passed to onSubmit with the clicked view,
		// the same as submit clicks.
		rootView.findViewById(R.id.dialog_password_recover_layout)
				.setOnClickListener(this);

		TextView titleVTv = (TextView) rootView
				.findViewById(R.id.tv_dialog_title);
		TextView subtitlePhraseVTv = (TextView) rootView
				.findViewById(R.id.tv_pass_recovery);
		etContent = (EditText) rootView.findViewById(R.id.et_pass_recovery);
		btnSubmit = (Button) rootView.findViewById(R.id.btn_pass_recovery);
		btnSubmit.setOnClickListener(this);
		
		Bundle args = getArguments();
		// Every factory writes all of these keys, so the 0 and false fallbacks are only reached if
		// the arguments come from somewhere else.
		int titleId = args.getInt(ARG_TITLE_ID, 0);
		int subTitleid = args.getInt(ARG_SUBTILE_ID, 0);
		int etHintId = args.getInt(ARG_EDIT_HINT_ID, 0);
		int submitBtnTextId = args.getInt(ARG_SUBMIT_TEXT_ID, 0);
		int maxEms = args.getInt(ARG_MAX_EMS, 0);
		boolean addTextWatcher = args.getBoolean(ARG_ADD_TEXT_WATCHER, false);
		titleVTv.setText(titleId);
		subtitlePhraseVTv.setText(subTitleid);
		etContent.setMaxEms(maxEms);
		etContent.setHint(etHintId);
		
		// Only the password screen sets this flag: the input is masked, and the submit button then
		// follows whether the field is empty.
		if (addTextWatcher) {
			etContent.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etContent.addTextChangedListener(mTextWatcher);
		}
		
		// The stored type is compared with EMAIL, so only the email screen starts with the address
		// filled in; the code and password screens carry it but start empty.
		if (CommunicationManager.RecoveryType.EMAIL.equals((CommunicationManager.RecoveryType) args
						.getSerializable(ARG_RECOVERY_TYPE))) {
			etContent.setText(args.getString(ARG_EMAIL));
		}
		
		btnSubmit.setText(submitBtnTextId);

		return rootView;
	}

	/**
	 * Created as a field initializer; btnSubmit is assigned in onCreateView before this watcher is
	 * added, so it is non-null whenever text changes.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// For example, deleting the last character disables submit. The button keeps its
			// initial state until the first edit.
			btnSubmit.setEnabled(s.length() != 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void onClick(View v) {
		// When the host returns false, focus goes back to the input field.
		if (!onPasswordRecoveryFragment.onSubmit(v, this, etContent)) {
			etContent.requestFocus();
		}
	}

	/**
	 * Implemented by the host activity; the boolean it returns decides whether the field regains
	 * focus.
	 */
	interface OnPasswordRecoveryFragmentCallback {

		boolean onSubmit(View v, PasswordRecoveryFragment fragment,
				EditText etContent);
	}
}
