/*
 * Wraps an indeterminate platform progress spinner in a dialog fragment; newInstance keeps the
 * dialog id and message resource in the fragment arguments, and onCreateDialog reads them back, so
 * they survive the fragment being recreated.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.os.Bundle;

/**
 * A spinning progress with an optional message (string resource, -1 = none).
 */
public class ProgressDialog extends BaseDialogFragment {

	private static final String KEY_MSG = "msgRes";

	public static ProgressDialog newInstance(int dlgId, int msgRes) {
		ProgressDialog dlg = new ProgressDialog();
		Bundle args = new Bundle();
		args.putInt(DLG_ID_KEY, dlgId);
		args.putInt(KEY_MSG, msgRes);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		android.app.ProgressDialog dlg = new android.app.ProgressDialog(getActivity());
		dlg.setIndeterminate(true);
		final int msgRes = getArguments().getInt(KEY_MSG);
		// Only -1 skips the message; any other value is looked up with getText, so it must be a
		// real string resource.
		if (msgRes != -1)
			dlg.setMessage(getText(msgRes));
		return dlg;
	}
}
