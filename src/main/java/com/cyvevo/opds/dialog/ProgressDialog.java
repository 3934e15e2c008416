/*
 * Wraps the platform progress dialog in a fragment. newInstance packs the title, the message and
 * an optional cancel intent into the arguments, and onCreateDialog picks the style by whether the
 * intent is there. updateProgress later moves the bar and rewrites the message.
 */
package com.cyvevo.opds.dialog;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.opds.util.Util;

/**
 * Download or unzip progress. With a cancel PendingIntent it shows a bar and a Cancel button
 * that sends the intent; without one it only spins.
 */
public class ProgressDialog extends SherlockDialogFragment implements DialogInterface.OnClickListener {

	private static final String ARG_TITLE = "arg.title";
	private static final String ARG_MESSAGE = "arg.message";
	private static final String ARG_CANCEL = "arg.cancel";

	public static ProgressDialog newInstance(String title, CharSequence message, PendingIntent cancelResult) {
		ProgressDialog dlg = new ProgressDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putCharSequence(ARG_MESSAGE, message);
		args.putParcelable(ARG_CANCEL, cancelResult);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog dlg = new android.app.ProgressDialog(getActivity());
		dlg.setTitle(getArguments().getString(ARG_TITLE));
		dlg.setMessage(getArguments().getCharSequence(ARG_MESSAGE));
		if (getArguments().getParcelable(ARG_CANCEL) != null) {
			// The bar stays indeterminate until updateProgress gets a total, and a null number
			// format hides the current/max text.
			dlg.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
			dlg.setIndeterminate(true);
			dlg.setProgressNumberFormat(null);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getText(android.R.string.cancel), this);
		} else {
			dlg.setIndeterminate(true);
		}
		return dlg;
	}

	public void updateProgress(int current, int total) {
		android.app.ProgressDialog dlg = (android.app.ProgressDialog) getDialog();
		// There is no dialog before it is shown or after it is dismissed, so the update is
		// dropped.
		if (dlg == null)
			return;
		// An unknown total (0 or less) keeps the bar spinning but still refreshes the message.
		// Example: 512 of 2048 sets max 2048 and progress 512.
		if (total > 0) {
			dlg.setIndeterminate(false);
			dlg.setMax(total);
			dlg.setProgress(current);
		}
		dlg.setMessage(Util.formateDownloadSize(getActivity(), current, total));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PendingIntent pi = getArguments().getParcelable(ARG_CANCEL);
		try {
			// Only the Cancel button uses this listener, and that button exists only when the
			// intent is non-null.
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}
}
