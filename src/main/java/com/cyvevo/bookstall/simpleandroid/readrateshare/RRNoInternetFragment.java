/*
 * A screen shown when there is no network connection, with a button that opens the system Wi-Fi
 * network picker. The static hasNetwork check lets callers decide whether to show this fragment at
 * all. Back clears the fragment back stack like the other screens here.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;

public class RRNoInternetFragment extends SherlockFragment implements OnBackPressable{
	
	/**
	 * Returns true only when an active network exists and reports itself connected. If there is no
	 * active network, getActiveNetworkInfo returns null and the result is false.
	 */
	public static boolean hasNetwork(Context context){
		boolean hasNetwork = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork != null && activeNetwork.isConnected()) {
			hasNetwork = true;
		}
		return hasNetwork;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_no_internet, null);
		
		v.findViewById(R.id.btn_wifi_settings).setOnClickListener(mOnClickListener);
				
		return v;
	}



	@Override
	public boolean onBackPressed(FragmentManager fragmentManager) {
		fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		return false;
	}

	/**
	 * One listener serves every clickable view, so it picks the action by view id. Only the Wi-Fi
	 * settings button does anything.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends an intent with the system Wi-Fi picker action, which opens the platform screen
			// for choosing a network.
			if(R.id.btn_wifi_settings == v.getId()){
				Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
			    startActivity(intent);
			}
		}
	};
	
	
	
}
