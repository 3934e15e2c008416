/*
 * Shows an OK/Cancel alert and reports the choice to the host activity. newInstance stores the id,
 * the texts and the caller's bundle in the fragment arguments, so they survive recreation.
 * onAttach takes the host as callback before any click can happen, and every way of closing
 * (either button, the back key or a touch outside) ends in a callback carrying the id and the
 * bundle.
 */
package com.cyvevo.opds.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A question with OK and Cancel. The answer goes to the host activity, which must implement
 * OnMessageDialogCallback, with the dialog id and the args bundle given at creation.
 */
public class MessageDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {

	private static final String ARG_ID = "arg.id";
	private static final String ARG_TITLE = "arg.title";
	private static final String ARG_MESSAGE = "arg.message";
	private static final String ARG_ARGS = "arg.args";

	private OnMessageDialogCallback mCallback;

	public static MessageDialog newInstance(int dialogId, String title, String message, Bundle args) {
		MessageDialog dlg = new MessageDialog();
		Bundle b = new Bundle();
		b.putInt(ARG_ID, dialogId);
		b.putString(ARG_TITLE, title);
		b.putString(ARG_MESSAGE, message);
		b.putBundle(ARG_ARGS, args);
		dlg.setArguments(b);
		return dlg;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement
		// OnMessageDialogCallback.
		mCallback = (OnMessageDialogCallback) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the positive one counts as cancel.
		if (which == DialogInterface.BUTTON_POSITIVE)
			mCallback.onMessageDialogAccepted(getArguments().getInt(ARG_ID), getArgs());
		else
			mCallback.onMessageDialogCanceled(getArguments().getInt(ARG_ID), getArgs());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The back key or a touch outside is reported like the Cancel button.
		mCallback.onMessageDialogCanceled(getArguments().getInt(ARG_ID), getArgs());
	}

	private Bundle getArgs() {
		Bundle args = getArguments().getBundle(ARG_ARGS);
		// A null bundle given to newInstance becomes an empty one, so callbacks never get null.
		return args != null ? args : new Bundle();
	}

	public interface OnMessageDialogCallback {
		void onMessageDialogAccepted(int dialogId, Bundle args);

		void onMessageDialogCanceled(int dialogId, Bundle args);
	}
}
