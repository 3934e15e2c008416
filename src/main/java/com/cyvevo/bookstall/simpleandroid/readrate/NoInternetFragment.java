/*
 * Shows an offline screen with a button that opens the system Wi-Fi network picker, and offers a
 * static check that a network is connected; ReadRateActivity uses this check to choose between
 * this screen and the web view.
 */
package com.cyvevo.bookstall.simpleandroid.readrate;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;

public class NoInternetFragment extends SherlockFragment {

	/**
	 * @return true when connected to network and else false
	 */
	public static boolean isActiveNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A null active network and a network that exists but is not yet connected both count as
		// offline.
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the Wi-Fi settings button is acted on; any other view given this listener does
			// nothing.
			if (R.id.btn_wifi_settings == v.getId())
				startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout parameters are not resolved against the
		// container.
		View content = inflater.inflate(R.layout.sa_no_internet, null);
		content.findViewById(R.id.btn_wifi_settings).setOnClickListener(mOnClickListener);
		return content;
	}

}
