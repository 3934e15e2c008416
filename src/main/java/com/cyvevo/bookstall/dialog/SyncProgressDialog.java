/*
 * Shows a titleless dialog with an animated sync icon and a button that closes it. onCreate sets
 * the style before any view exists. onCreateView inflates the layout, starts the icon's animation
 * and wires button1. Dismissal reports nothing back to the host.
 */
package com.cyvevo.bookstall.dialog;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;

public class SyncProgressDialog extends SherlockDialogFragment implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Cyvevo_Theme_Dialog_NoActionBar);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_dlg_sync_progress, null);
		// The drawable resource must be an AnimationDrawable, or this cast fails.
		AnimationDrawable ic = (AnimationDrawable) getResources().
				getDrawable(R.drawable.sa_ic_dlg_sync_progress);
		ImageView icon = (ImageView) v.findViewById(android.R.id.icon); 
		icon.setImageDrawable(ic);
		ic.start();
		v.findViewById(android.R.id.button1).setOnClickListener(this);		
		return v;
	}

	@Override
	public void onClick(View v) {
		// Only button1 is registered, so every click here closes the dialog.
		dismiss();
	}
}
