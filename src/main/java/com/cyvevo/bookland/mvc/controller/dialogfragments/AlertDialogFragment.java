package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.util.StringUtils;

/**
 * Dialog to show alert messages to user.
 * "Alert" - dialog has only one button and used to just notify user about some event. 
 *
 */
public class AlertDialogFragment extends DialogFragment
{	
	private static final String TITLE_KEY = "title_key";
	private static final String MESSAGE_KEY = "message_key";
	private static final String DIALOG_ID_KEY = "dialog_id_key";

	private int dialogId;
	private ConfirmationDialogFragment.ConfirmationDialogListener confirmationListener;
	
	/**
	 * Creates new instance of AlertDialog. 
	 * 
	 * @param dialogID Dialog's ID.
	 * @param title Alert dialog's title. Might be set to empty string or null - title will be hidden. 
	 * @param message Alert dialog's message. Should be non-empty and non-blank otherwise empty dialog will be shown.
	 * @return New instance of AlertDialogFragment.
	 */
	public static AlertDialogFragment newInstance(int dialogID, String title, String message)
	{
		// The title, message and ID go into the arguments Bundle rather than fields, so they are
		// still there when the framework recreates the fragment with its no-argument constructor.
		AlertDialogFragment alertDialog = new AlertDialogFragment();
		
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, title);
		args.putString(MESSAGE_KEY, message);
		args.putInt(DIALOG_ID_KEY, dialogID);
		
		alertDialog.setArguments(args);
		
		return alertDialog;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The style must be set here in onCreate, because onCreateDialog reads it. STYLE_NO_TITLE
		// hides the window title; the title comes from the layout instead.
		setStyle(STYLE_NO_TITLE, R.style.OST_Theme_Dialog_NoActionBar);
	}
	
	@Override  
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// A window feature has to be requested before the dialog gets its content, which happens
		// after this method returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(
			R.layout.dialogfragment_alert, container, false);
		
		Bundle args = getArguments();
		String title = args.getString(TITLE_KEY);
		// A null or empty title hides the whole ll_dialog_title container, not just its text. The
		// message is always set, even when it is null or empty.
		if(StringUtils.isEmptyOrNull(title))
			view.findViewById(R.id.ll_dialog_title).setVisibility(View.GONE);
		else
			((TextView) view.findViewById(R.id.tv_dialog_title)).
				setText(args.getString(TITLE_KEY));
		((TextView) view.findViewById(R.id.tv_message)).
				setText(args.getString(MESSAGE_KEY));
		Button okBtn = (Button) view.findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View clickedView)
			{
				// The button only dismisses the dialog; it notifies no listener and passes no
				// result.
				AlertDialogFragment.this.dismiss();
				
			}
		});
		
		
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
}
