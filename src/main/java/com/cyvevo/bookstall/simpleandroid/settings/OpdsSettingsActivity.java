/*
 * Standalone activity that shows the OPDS preference fragment under an action bar with an up
 * button, which behaves like Back.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.widget.PreferenceListFragment;

public class OpdsSettingsActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		final View root = findViewById(android.R.id.content);
		if (null != root)
			root.setBackgroundResource(R.color.sa_bg_light);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.sa_actionbar_bg_darkgray));

		// Only a fresh start adds the fragment, because on recreation the fragment manager
		// restores it.
		if (null == arg0) {
			final Fragment fragment = PreferenceListFragment.newInstance(this,
					OpdsPreferenceFragment.class, R.xml.opds_preference);
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
			ret = true;
		}
		// Items other than home fall through to the superclass handler.
		if (!ret)
			ret = super.onOptionsItemSelected(item);
		return ret;
	}

}
