/*
 * Shows a dialog for editing a catalog's URL and title and hands the outcome to the hosting
 * activity through OnCatalogEditDialogCallback. newInstance stores an id and the original URL and
 * title in the fragment arguments. onCreateView fills the fields from saved state or from those
 * arguments. The text watcher keeps OK enabled only while the URL is usable. OK reports the id
 * with both the original and the edited values, while the cancel button or cancelling the dialog
 * reports only the id.
 */
package com.cyvevo.opds.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.opds.R;

public class CatalogEditDialog extends SherlockDialogFragment implements OnClickListener, TextWatcher, OnFocusChangeListener {
	
	private static final String ARG_DIALOG_TITLE = "arg.dialog.title";	
	private static final String ARG_ID = "arg.id";
	private static final String ARG_URL = "arg.url";
	private static final String ARG_TITLE = "arg.title";
	private EditText mUrlView;
	private EditText mTitleView;

	private Button mOkButton;
	private OnCatalogEditDialogCallback mOnCatalogEditDialogCallback;
	
	
	
	public static CatalogEditDialog newInstance(String dialogTitle, long id, String originalUrl, String originalTitle){
		CatalogEditDialog cat = new CatalogEditDialog();
		Bundle args = new Bundle();
		args.putString(ARG_DIALOG_TITLE, dialogTitle);
		args.putLong(ARG_ID, id);
		args.putString(ARG_URL, originalUrl);
		args.putString(ARG_TITLE, originalTitle);
		cat.setArguments(args);
		return cat;
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnCatalogEditDialogCallback, otherwise this cast throws
		// ClassCastException.
		mOnCatalogEditDialogCallback = (OnCatalogEditDialogCallback) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window title is removed because the layout has its own title view, filled in
		// onCreateView.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		String url, title;
		// After recreation the text saved in onSaveInstanceState wins over the arguments, which
		// stay unchanged so OK can still report the original values.
		if (savedInstanceState != null){
			url = savedInstanceState.getString(ARG_URL);
			title = savedInstanceState.getString(ARG_TITLE);
		} else {
			url = getArguments().getString(ARG_URL);
			title = getArguments().getString(ARG_TITLE);
		}

		View v = inflater.inflate(R.layout.opds_catalog_edit_dialog, null);
		TextView textView = (TextView)v.findViewById(android.R.id.title);
		textView.setText(getArguments().getString(ARG_DIALOG_TITLE));
		
		v.findViewById(android.R.id.button1).setOnClickListener(this);
		
		mOkButton = (Button) v.findViewById(android.R.id.button2);
		mOkButton.setOnClickListener(this);

		mUrlView = (EditText) v.findViewById(R.id.opds_edit_url);
		mTitleView = (EditText) v.findViewById(R.id.opds_edit_title);
		// Watchers are added before setText so afterTextChanged runs for the initial text and sets
		// the OK state and title hint immediately.
		mUrlView.addTextChangedListener(this);
		mTitleView.addTextChangedListener(this);
		mUrlView.setText(url);
		mTitleView.setText(title);
		mUrlView.setSelection(mUrlView.getText().length());
		// Gaining focus makes onFocusChange force the soft keyboard visible for the URL field.
		mUrlView.setOnFocusChangeListener(this);
		mUrlView.requestFocus();
		return v;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ARG_URL, mUrlView.getText().toString());
		outState.putString(ARG_TITLE, mTitleView.getText().toString());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case android.R.id.button1: // Cancel
			mOnCatalogEditDialogCallback.onCatalogEditDialogCanceled(getArguments().getLong(ARG_ID));
			break;
		case android.R.id.button2: // Ok
			String title = mTitleView.getText().toString();
			if (TextUtils.isEmpty(title)){
				title = mTitleView.getHint().toString();
			}
			Bundle args = getArguments();
			// The originals come from the arguments rather than the edited fields, so the callback
			// can tell old values from new ones.
			mOnCatalogEditDialogCallback.onCatalogEditDialogAccepted(args.getLong(ARG_ID), args.getString(ARG_URL), args.getString(ARG_TITLE), mUrlView.getText().toString(), title);
			break;
		default:
			break;
		}
		// The dialog is dismissed after either button, and dismiss does not go through onCancel,
		// so each button reports only once.
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mOnCatalogEditDialogCallback.onCatalogEditDialogCanceled(getArguments().getLong(ARG_ID));
	}


	@Override
	public void afterTextChanged(Editable s) {
		String url = mUrlView.getText().toString();
		boolean correctUrl = !TextUtils.isEmpty(url) 
				&& (url.startsWith("http://") || url.startsWith("https://"))
				&& !url.equalsIgnoreCase("http://")
				&& !url.equalsIgnoreCase("https://");
		
		// Both fields share this watcher, so the hint is recomputed on every edit of either.
		String hint = correctUrl ? url : getString(R.string.opds_dlg_title_title);  
		mTitleView.setHint(hint);  
		mOkButton.setEnabled(correctUrl);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
		
	}

	/**
	 * Implemented by the host activity, which receives the id given to newInstance.
	 */
	public interface OnCatalogEditDialogCallback {
		void onCatalogEditDialogAccepted(long id, String originalUrl, String originalTitle, String url, String title);
		void onCatalogEditDialogCanceled(long id);
	}
}
