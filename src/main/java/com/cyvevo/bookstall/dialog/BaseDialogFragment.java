/*
 * A dialog fragment base that reports to its host activity once it closes. onAttach requires the
 * activity to implement OnBaseDialogCallback. onCreate reads the dialog id and the caller's input
 * bundle from the arguments, so arguments must be set before the fragment is created. Subclasses
 * set action and add to resultData. onDismiss then passes id, action and resultData back through
 * the callback.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyvevo.bookstall.R;

/**
 * Base class for dialog fragments that report their result to the activity
 * 
 */
public class BaseDialogFragment extends DialogFragment {
	/**
	 * Key for the caller's input bundle, copied into resultData so the host receives its own input
	 * back with the result.
	 */
	public final static String KEY_INPUT_DATA = "inputData";
	
	/**
	 * Dialog ids, passed in under DLG_ID_KEY and returned as dlgId; the hundreds digit groups
	 * related dialogs.
	 */
	public final static int DLG_HAS_MOUNTS_FROM_FUTURE = 100;
	public final static int DLG_OPDS_ADD_DIRECTORY = 101;
	public final static int DLG_OPDS_EDIT_DIRECTORY = 102;
	public final static int DLG_BOOK_INFO_PROGRESS = 300;
	public final static int DLG_BOOK_INFO_DELETE = 301;
	public final static int DLG_PAGE_FRAGMENT_PROGRESS = 400;
	public final static int DLG_SCAN_CHANGE_DIRECTORY_STATE_CONFIRM = 500;
	public final static int DLG_SCAN_REMOVE_OR_CHANGE_DIRECTORY_STATE_CONFIRM = 501;
	public final static int DLG_DELETE_BOOKS_CONFIRM = 600;
	public final static int DLG_DB_CONNECTION_PROBLEM = 700;
	public final static int DLG_RESTORE_DATA_CONFIRM = 800;
	public final static int DLG_SYNC_PROGRESS_INFO = 900;
	public final static int DLG_PBDRM_ERR_MSG = 1000;

	protected final static String DLG_ID_KEY = "dlgId"; 
	
	/**
	 * Stays 0 unless a subclass sets it before the dialog closes.
	 */
	protected int action;
	protected Bundle resultData = new Bundle();

	private int dlgtId;
	private OnBaseDialogCallback mOnBaseDrmDialogCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof OnBaseDialogCallback))
			throw new RuntimeException(
					"activity must implements OnBaseDialogFragment interface");
		mOnBaseDrmDialogCallback = (OnBaseDialogCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
		// A missing id reads as 0, which matches none of the constants above.
		dlgtId = getArguments().getInt(DLG_ID_KEY);
		resultData.putBundle(KEY_INPUT_DATA, getArguments().getBundle(
				KEY_INPUT_DATA));
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs on every dismissal, so the host also gets a result when no subclass set action.
		mOnBaseDrmDialogCallback.onDialogResult(dlgtId, action, resultData);
	}

	public static interface OnBaseDialogCallback {
		void onDialogResult(int dlgId, int action, Bundle data);
	}

}
