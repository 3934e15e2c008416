/*
 * Builds an alert dialog from the arguments that newInstance stores: title, message, two button
 * resources, a timeout and an optional input bundle kept under KEY_INPUT_DATA. The shorter
 * overload passes a null input bundle. Both buttons call onClick, which turns the button pressed
 * back into its string resource in the inherited action field.
 */
package com.cyvevo.bookstall.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * A message with up to two buttons (0 = no button). The result action is the string resource of
 * the button pressed, 0 when dismissed otherwise. A timeout above 0 closes it after that many
 * milliseconds.
 */
public class ToastDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_TITLE = "title";
	private static final String KEY_MSG = "msg";
	private static final String KEY_BTN1 = "btn1";
	private static final String KEY_BTN2 = "btn2";
	private static final String KEY_TIMEOUT = "timeout";

	public static ToastDialog newInstance(int dlgId, CharSequence title, CharSequence msg, int btn1Res, int btn2Res,
			long timeout) {
		return newInstance(dlgId, title, msg, btn1Res, btn2Res, timeout, null);
	}

	public static ToastDialog newInstance(int dlgId, CharSequence title, CharSequence msg, int btn1Res, int btn2Res,
			long timeout, Bundle inputData) {
		ToastDialog dlg = new ToastDialog();
		Bundle args = new Bundle();
		args.putInt(DLG_ID_KEY, dlgId);
		args.putCharSequence(KEY_TITLE, title);
		args.putCharSequence(KEY_MSG, msg);
		args.putInt(KEY_BTN1, btn1Res);
		args.putInt(KEY_BTN2, btn2Res);
		args.putLong(KEY_TIMEOUT, timeout);
		args.putBundle(KEY_INPUT_DATA, inputData);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
				.setTitle(args.getCharSequence(KEY_TITLE))
				.setMessage(args.getCharSequence(KEY_MSG));
		// btn1 becomes the negative button and btn2 the positive one, and onClick maps them back
		// the same way.
		if (args.getInt(KEY_BTN1) != 0)
			b.setNegativeButton(args.getInt(KEY_BTN1), this);
		if (args.getInt(KEY_BTN2) != 0)
			b.setPositiveButton(args.getInt(KEY_BTN2), this);
		final long timeout = args.getLong(KEY_TIMEOUT);
		// The delayed dismiss checks isResumed when it fires, so it does nothing once the fragment
		// is no longer resumed, for example after the user has already left the screen.
		if (timeout > 0)
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isResumed())
						dismiss();
				}
			}, timeout);
		return b.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any button other than the positive one reads KEY_BTN1, which is the negative button
		// here.
		action = getArguments().getInt(which == DialogInterface.BUTTON_POSITIVE ? KEY_BTN2 : KEY_BTN1);
	}
}
