/*
 * newInstance puts the message into the fragment's arguments Bundle rather than a field, so it
 * outlives the framework recreating the fragment. onCreateDialog reads it back from there each
 * time the dialog is built.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyvevo.bookland.R;

/**
 * A {@link DialogFragment} wrapping a non-cancelable {@link android.app.ProgressDialog}
 * that shows the message passed in the arguments.
 */
public class ProgressDialog extends DialogFragment {

  private static final String MESSAGE_KEY = "message_key";

  public static ProgressDialog newInstance(String message) {
    ProgressDialog progressdialog = new ProgressDialog();
    Bundle args = new Bundle();
    args.putString(MESSAGE_KEY, message);
    progressdialog.setArguments(args);
    return progressdialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    setStyle(STYLE_NO_TITLE, R.style.OST);
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(getActivity());
    progressDialog.setCancelable(false);
    // Arguments exist only when the fragment is built through newInstance; with the default
    // constructor getArguments returns null and this line throws.
    String message = getArguments().getString(MESSAGE_KEY);
    progressDialog.setMessage(message);
    return progressDialog;
  }
}
