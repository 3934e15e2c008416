/*
 * A preference fragment that builds its screen from its arguments. It loads an XML resource named
 * by "settings" when one exists; otherwise it creates an empty screen that OptionsActivity fills
 * for the property root in "root_key". It registers itself with OptionsActivity, shows the "title"
 * argument in the action bar on start, and passes image-picker results with request code 2 to the
 * activity.
 */
package com.cyvevo.preference;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.ActionBar;
import com.cyvevo.bookviewer.OptionsActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReaderPrefFragment extends PreferenceFragment {

	private String key;
	private boolean book_tags;
	private CharSequence title;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OptionsActivity act = (OptionsActivity)getActivity();
		// Registering first lets PickImagePreference start its picker from this fragment, so the
		// result comes back here.
		act.setReaderPrefFragment(this);
		initPreferences();
	}
	
	public void initPreferences(){
		try{
			// Clearing the screen lets a repeated call rebuild it from scratch; any failure while
			// clearing is ignored.
			setPreferenceScreen(null);
		}
		catch (Exception e) {
			
		}

		OptionsActivity opt_act = (OptionsActivity)getActivity();
		
		final Bundle arguments = getArguments();
		final String settings = getArguments().getString("settings");
		
		int pref_id = opt_act.getPreferenceResourceByName(settings);
		
		if(pref_id != 0)
		{
			addPreferencesFromResource(pref_id);
		}
		else{
			key = arguments.getString("root_key");
			
					
			if(key != null && key.length() > 0)
			{
				// The "doc.tag" root is shown as the "doc" properties with book_tags set to true.
				if(key.equals("doc.tag"))
				{
					key = "doc";
					book_tags = true;
				}
			
				final PreferenceScreen pscrn = getPreferenceManager().createPreferenceScreen(opt_act);				
				setPreferenceScreen(pscrn);
				opt_act.fillPreferencies(getPreferenceManager(), pscrn, key, book_tags);
			}
			else
				return;
		}
		title = arguments.getCharSequence("title");
		opt_act.removeInvalidProps(getPreferenceScreen());
	}
	
	public void onStart()
	{
		super.onStart();
		if(title != null && title.length()>0)
		{
			OptionsActivity acc = (OptionsActivity)getActivity();
			ActionBar ab = acc.getSupportActionBar();
			if(ab != null)
				ab.setTitle(title);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(getActivity() instanceof OptionsActivity)
		{
			// Code 2 is the request code used by PickImagePreference's "Custom" button.
			if(requestCode == 2)
				((OptionsActivity)getActivity()).onActivityResult(requestCode, resultCode, data);
			else
				super.onActivityResult(requestCode, resultCode, data);		
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
