/*
 * Read-rate preference screen that enables or disables the named share-quote activity component
 * through the PackageManager whenever the setting.readrate.enabled switch changes.
 */
package com.cyvevo.bookstall.simpleandroid.settings;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.preference.Preference;

import com.cyvevo.widget.PreferenceListFragment;

public class ReadRatePrefenceScreen extends PreferenceListFragment {

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The superclass result is returned unchanged, and the component is toggled whatever that
		// result is.
		final boolean ret = super.onPreferenceChange(preference, newValue);
		if (preference.getKey().equals("setting.readrate.enabled")) {
			// newValue is cast to Boolean, so this key must belong to a two-state preference.
			// DONT_KILL_APP keeps the running app alive when the component state changes.
			final boolean enable = (Boolean)newValue;
			final PackageManager pm = getActivity().getApplicationContext().getPackageManager();
			final ComponentName componentName = new ComponentName(getActivity().getPackageName(),
                    "com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity");
            pm.setComponentEnabledSetting(componentName,
            		enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            				PackageManager.DONT_KILL_APP);
		}
		return ret;
	}

}
