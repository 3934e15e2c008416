/*
 * A placeholder screen that only inflates a progress layout. Back empties the fragment back stack
 * and returns false, so the caller still runs its own default back handling.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;

public class RRProgressFragment extends SherlockFragment implements OnBackPressable{

	public static RRProgressFragment newInstance(){
		return new RRProgressFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_progress_fragment, null);
		return v;
	}

	@Override
	public boolean onBackPressed(FragmentManager fragmentManager) {
		// Pops every entry down to and including entry 0, then returns false to report that the
		// press was not fully handled.
		fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		return false;
	}
	
}
