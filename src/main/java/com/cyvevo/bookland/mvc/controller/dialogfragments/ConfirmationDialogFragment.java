/*
 * Shows a two-button alert whose texts and listener are stored in the fragment arguments, so the
 * dialog can be rebuilt after the activity is recreated. showDialog packs the arguments and adds
 * the fragment under one tag. onCreateDialog unpacks them and calls the listener with whatever
 * activity the fragment is attached to when the button is clicked.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.cyvevo.bookland.R;

import java.io.Serializable;

/**
 * Asks the user to confirm an action. The listener is kept in the arguments, so it must not hold
 * an activity; the activity comes back as the callback argument.
 */
public class ConfirmationDialogFragment extends DialogFragment {

	private static final String TAG = "confirmation_dialog";
	private static final String TITLE_KEY = "title_key";
	private static final String MESSAGE_KEY = "message_key";
	private static final String POSITIVE_KEY = "positive_key";
	private static final String NEGATIVE_KEY = "negative_key";
	private static final String LISTENER_KEY = "listener_key";

	public interface ConfirmationDialogListener extends Serializable {
		void onConfirm(FragmentActivity context);

		void onCancel(FragmentActivity context);
	}

	public static void showDialog(FragmentActivity activity, ConfirmationDialogListener listener, String title, String message) {
		// Fills the button labels from the btn_ok and btn_cancel strings.
		showDialog(activity, listener, title, message, activity.getString(R.string.btn_ok), activity.getString(R.string.btn_cancel));
	}

	public static void showDialog(FragmentActivity activity, ConfirmationDialogListener listener, String title, String message,
			String positive, String negative) {
		ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(MESSAGE_KEY, message);
		args.putString(POSITIVE_KEY, positive);
		args.putString(NEGATIVE_KEY, negative);
		// The listener is serialized with the arguments, so after recreation the dialog holds a
		// copy of it, not the same object.
		args.putSerializable(LISTENER_KEY, listener);
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Read back each time the dialog is built. It may be null, in which case the buttons only
		// close the dialog.
		final ConfirmationDialogListener listener = (ConfirmationDialogListener) args.getSerializable(LISTENER_KEY);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null title leaves the dialog without a title.
		if (args.getString(TITLE_KEY) != null) {
			builder.setTitle(args.getString(TITLE_KEY));
		}
		builder.setMessage(args.getString(MESSAGE_KEY));
		builder.setPositiveButton(args.getString(POSITIVE_KEY), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// getActivity is looked up at click time, so it returns the current activity,
					// even after a rotation.
					listener.onConfirm(getActivity());
				}
			}
		});
		// Pressing Back or tapping outside calls neither listener method, because only the two
		// buttons are wired to it.
		builder.setNegativeButton(args.getString(NEGATIVE_KEY), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onCancel(getActivity());
				}
			}
		});
		return builder.create();
	}
}
