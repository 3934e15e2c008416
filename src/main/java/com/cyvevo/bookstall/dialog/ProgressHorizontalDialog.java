/*
 * Shows a horizontal progress bar built from the arguments that newInstance stores. onCreateDialog
 * keeps the platform dialog in mDialog, so updateProgress can move the bar later; before that call
 * updateProgress does nothing. A press of the negative button stores that button's string resource
 * in the inherited action field.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A progress bar in percent with a title, summary and message, and a button (negBtnRes) that
 * reports its string resource as the action.
 */
public class ProgressHorizontalDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {

	private static final String KEY_TITLE = "title";
	private static final String KEY_SUMMARY = "summary";
	private static final String KEY_MSG = "msg";
	private static final String KEY_NEG_BTN = "negBtn";

	private android.app.ProgressDialog mDialog;

	public static ProgressHorizontalDialog newInstance(int dlgId, String title, CharSequence summary, CharSequence msg,
			int negBtnRes, int posBtnRes) {
		ProgressHorizontalDialog dlg = new ProgressHorizontalDialog();
		Bundle args = new Bundle();
		args.putInt(DLG_ID_KEY, dlgId);
		args.putString(KEY_TITLE, title);
		args.putCharSequence(KEY_SUMMARY, summary);
		args.putCharSequence(KEY_MSG, msg);
		args.putInt(KEY_NEG_BTN, negBtnRes);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		mDialog = new android.app.ProgressDialog(getActivity());
		mDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
		// Progress is given in percent, so the bar runs from 0 to 100.
		mDialog.setMax(100);
		mDialog.setTitle(args.getString(KEY_TITLE));
		final CharSequence summary = args.getCharSequence(KEY_SUMMARY);
		final CharSequence msg = args.getCharSequence(KEY_MSG);
		// When both exist, the summary and the message are joined by a line break, so summary
		// "Copying" and msg "3 of 5" show on two lines; when one is null the other is shown alone.
		mDialog.setMessage(summary == null ? msg : msg == null ? summary : summary + "\n" + msg);
		// A resource of 0 means the dialog has no button.
		if (args.getInt(KEY_NEG_BTN) != 0)
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(args.getInt(KEY_NEG_BTN)), this);
		return mDialog;
	}

	public void updateProgress(int percent) {
		if (mDialog != null)
			mDialog.setProgress(percent);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		action = getArguments().getInt(KEY_NEG_BTN);
	}
}
