/*
 * Registration screen where the user enters only an email. The submit click hands the email field,
 * with a null password field, to a listener carried as a Serializable in the arguments. Below the
 * field, a terms text is built from four string resources, with the terms-of-service and
 * privacy-policy parts made clickable to open web pages using the language from the content
 * settings. The typed email survives state restore, and a tap on the outer layout cancels and
 * finishes the host activity.
 */
package com.cyvevo.bookland.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import java.io.Serializable;

public class SignUpFragment extends SherlockFragment implements OnClickListener {
	
	/**
	 * Serializable so newInstance can store the listener in the arguments bundle.
	 */
	interface OnSignUpFragmentListener extends Serializable {
		void onSignUpClick(SherlockFragmentActivity activity, EditText username, EditText password);
	}

	private static final String ARG_EMAIL = "ARG_EMAIL";
	
	private static final String ARG_CALLBACK = "ARG_CALLBACK";

	private TextView termsVTv;
	private EditText mUsernameEdit;
	private OnSignUpFragmentListener mListener;

	/**
	 * Takes no email argument, unlike sign-in, so the field starts empty the first time the screen
	 * is created.
	 */
	public static SignUpFragment newInstance(OnSignUpFragmentListener listener) {
		SignUpFragment f = new SignUpFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_CALLBACK, listener);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		mListener = (OnSignUpFragmentListener) args.getSerializable(ARG_CALLBACK);
		// Only saved state supplies the email; on first creation it is null and the field shows
		// empty.
		String email = savedInstanceState != null ? savedInstanceState.getString(ARG_EMAIL) : null;
		View rootView = inflater.inflate(R.layout.dialogfragment_register,
				(ViewGroup) null);
		TextView titleText = (TextView) rootView
				.findViewById(R.id.tv_dialog_title);
		titleText.setText(R.string.dialog_register_title);

		mUsernameEdit = (EditText) rootView.findViewById(R.id.dialog_create_account_email_edittext);
		mUsernameEdit.setText(email);
		termsVTv = (TextView) rootView.findViewById(R.id.sign_up_terms);
		// LinkMovementMethod is what routes taps on the text to its ClickableSpans; without it the
		// links would not react.
		prepareLinks();
		termsVTv.setMovementMethod(LinkMovementMethod.getInstance());

		rootView.findViewById(R.id.dialog_register_layout).setOnClickListener(this);
		rootView.findViewById(R.id.dialog_create_account_submit).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_EMAIL, mUsernameEdit!=null?mUsernameEdit.getText().toString():null);
	}

	/**
	 * Text is part1 + terms + part2 + policy. For example, with lengths 10, 5, 4 and 6, the terms
	 * span covers offsets 10 to 15 and the policy span covers 19 to 25.
	 */
	private void prepareLinks() {
		SpannableStringBuilder strBuilder = new SpannableStringBuilder();
		String termsOfServicePart1 = getString(R.string.dialog_register_tos_part1);
		String termsOfService = getString(R.string.dialog_register_terms_of_service);
		String termsOfServicePart2 = getString(R.string.dialog_register_tos_part2);
		String privacyPolicy = getString(R.string.dialog_register_privacy_policy);
		strBuilder.append(termsOfServicePart1).append(termsOfService)
				.append(termsOfServicePart2).append(privacyPolicy);

		ClickableSpan termOfServiceClickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View v) {
				// Checked because the span can still be tapped after the fragment has detached
				// from its activity.
				if (getActivity() != null) {
					String contentLanguage = ModelsFactory
							.getContentSettingsModel().getContentLanguage();
					try {
						// If no app can handle the view intent, ActivityNotFoundException is
						// swallowed and the tap does nothing.
						getActivity().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://www.bookstore.example/Main/Home/PageContent/terms-of-service"
												.replaceAll(
														"dummy_lang_substitute",
														contentLanguage))));
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		};
		ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					String contentLanguage = ModelsFactory
							.getContentSettingsModel().getContentLanguage();
					try {
						getActivity().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://www.bookstore.example/Main/Home/PageContent/privacy-policy"
												.replaceAll(
														"dummy_lang_substitute",
														contentLanguage))));
					} catch (ActivityNotFoundException e) {
					}
				}
			}
		};

		int termOfServicePart1Length = termsOfServicePart1.length();
		int termOfServiceStart = termOfServicePart1Length;
		int termOfServiceEnd = termOfServiceStart + termsOfService.length();
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the link.
		strBuilder.setSpan(termOfServiceClickableSpan, termOfServiceStart,
				termOfServiceEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		int privacyPolicyStart = termOfServiceEnd + termsOfServicePart2.length();
		int privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length();
		strBuilder.setSpan(privacyPolicyClickableSpan, privacyPolicyStart,
				privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		termsVTv.setText(strBuilder);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.dialog_create_account_submit == id) {
			// The password field is passed as null because register in SignUpTask sends only the
			// email, and the password comes back in the response.
			mListener.onSignUpClick(getSherlockActivity(), mUsernameEdit, null);
		} else if (R.id.dialog_register_layout == id) {
			// A background tap cancels and finishes; any exception, such as a NullPointerException
			// after detach, is swallowed.
			Activity a = getActivity();
			try {
				a.setResult(Activity.RESULT_CANCELED, null);
				a.finish();
			} catch (Exception e) {
			}
		}
	}	
}
