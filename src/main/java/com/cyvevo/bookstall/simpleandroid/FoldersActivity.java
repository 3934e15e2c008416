/*
 * Screen for the Folders entry of the sliding menu; it hosts FileManagerFragment in the content
 * frame and colours the action bar.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

public class FoldersActivity extends BaseSlidingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setSlidingMenuItem(SlidingMenuItem.FOLDERS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		GlobalUtils.recordStartActivity("folder", getIntent().getDataString());
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one, which avoids a duplicate.
		if (savedInstanceState == null) {
			FileManagerFragment newFragment = FileManagerFragment.newInstance(new Bundle());
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.content_frame, newFragment);
			ft.commit();
		}
		
		setActionbarTitle(R.string.slide_item_folders);
		getActionbarTitle().setTextColor(Color.WHITE);
		setActionbarBackground(new ColorDrawable(0xff08c92c));
	}

}
