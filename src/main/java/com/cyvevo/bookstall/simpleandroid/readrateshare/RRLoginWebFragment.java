/*
 * A login web page shown in a fragment that builds on RRWebFragment. Back moves through the page
 * history first, and only when there is no history left does it clear the fragment back stack.
 */
package com.cyvevo.bookstall.simpleandroid.readrateshare;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

public class RRLoginWebFragment extends RRWebFragment {
	public static RRLoginWebFragment newInstance(String redir_url, String tag){
		RRLoginWebFragment fragment = new RRLoginWebFragment();
		
		Bundle args = new Bundle();
		args.putString("arg.url", redir_url);
		args.putString("arg.tag", tag);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public boolean onBackPressed(FragmentManager fragmentManager) {
		// Back stays inside the web view while it has history. Once the history is empty,
		// everything down to and including back-stack entry 0 is popped.
		if (mWebView.canGoBack()){
			mWebView.goBack();
			return true;
		}
		fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		return false;
	}
	
}
