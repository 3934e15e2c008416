/*
 * Hosts a preference hierarchy inside a support Fragment by building the platform
 * PreferenceManager through reflection. onCreate makes the manager, points it at the app settings
 * file, inflates the screen from the xml resource in the arguments and installs it. It then wires
 * this fragment as change and click listener across the tree. onCreateView binds that screen to a
 * new ListView, and shared-preference changes are listened for only between onResume and onPause.
 * Each listener method hands the event to the host activity when it implements the matching
 * interface.
 */
package com.cyvevo.widget;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvevo.settings.AppSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support-library Fragment that shows a preference screen (the xml resource of its arguments)
 * as a list. The platform's PreferenceManager has no public constructor, so it is made and fed
 * through its hidden members, as a PreferenceActivity does. Preference changes and clicks and
 * shared preference changes go to the overridable methods here, which by default hand them to
 * the host activity when it listens for them.
 */
public class PreferenceListFragment extends Fragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument key for the preference xml resource id.
     */
    private static final String ARG_XML = "xml";

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;

    /**
     * Fragment.instantiate builds the class through its no-argument constructor, so each subclass
     * needs a public one. The xml id travels in the arguments and so survives the fragment being
     * rebuilt.
     */
    public static Fragment newInstance(Context context, Class<? extends PreferenceListFragment> cls, int xmlRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_XML, xmlRes);
        return Fragment.instantiate(context, cls.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The hidden constructor takes an Activity and an int; setAccessible makes it
            // callable.
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            mPreferenceManager = c.newInstance(getActivity(), 100);
            // the app keeps its settings in AppSettings' file, where their readers look
            mPreferenceManager.setSharedPreferencesName(AppSettings.SETTINGS_NAME);
            // With multi-process mode, writes made by other processes are picked up when the
            // preferences are fetched again.
            mPreferenceManager.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource", Context.class, int.class,
                    PreferenceScreen.class);
            inflate.setAccessible(true);
            // With a null root, the hidden method makes and returns a new screen from the xml id.
            mPreferenceScreen = (PreferenceScreen) inflate.invoke(mPreferenceManager, getActivity(),
                    getArguments().getInt(ARG_XML), null);
            Method set = PreferenceManager.class.getDeclaredMethod("setPreferences", PreferenceScreen.class);
            set.setAccessible(true);
            // Installing the screen in the manager is what lets findPreference find its
            // preferences.
            set.invoke(mPreferenceManager, mPreferenceScreen);
        } catch (Exception e) {
            // Any reflection or inflation failure stops fragment creation, since the later steps
            // need both fields.
            throw new RuntimeException("Cannot create the preferences", e);
        }
        // Listeners are set only after the whole screen exists.
        setListeners(mPreferenceScreen);
    }

    private void setListeners(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            final Preference p = group.getPreference(i);
            p.setOnPreferenceChangeListener(this);
            p.setOnPreferenceClickListener(this);
            // Recurses into categories and other groups but not into nested PreferenceScreens, so
            // preferences inside those get no listeners from this fragment.
            if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen))
                setListeners((PreferenceGroup) p);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        // Needs mPreferenceScreen, so onCreate must have run first; bind sets the screen's adapter
        // and item clicks on the list.
        mPreferenceScreen.bind(list);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so the activity hears of stored changes only while
        // this fragment is resumed.
        mPreferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPreferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /** Shows the stored text of an EditTextPreference (def when none) as its summary. */
    protected void updateEditPreferenceSummary(SharedPreferences prefs, String key, String def) {
        // Both helpers do nothing when the key is missing or names another kind of preference.
        final Preference p = mPreferenceManager.findPreference(key);
        if (p instanceof EditTextPreference)
            p.setSummary(prefs.getString(key, def));
    }

    /** Shows the entry of the stored value of a ListPreference (def when none) as its summary. */
    protected void updateListPreferenceSummary(SharedPreferences prefs, String key, String def) {
        final Preference p = mPreferenceManager.findPreference(key);
        if (p instanceof ListPreference) {
            final ListPreference lp = (ListPreference) p;
            final int index = lp.findIndexOfValue(prefs.getString(key, def));
            // A stored value that is not among the entry values gives index -1 and an empty
            // summary.
            lp.setSummary(index >= 0 ? lp.getEntries()[index] : null);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final Activity a = getActivity();
        // With no listening activity, every change is accepted and stored.
        return a instanceof Preference.OnPreferenceChangeListener
                ? ((Preference.OnPreferenceChangeListener) a).onPreferenceChange(preference, newValue) : true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final Activity a = getActivity();
        // With no listening activity, the click is not consumed, so the preference does its usual
        // work, such as opening its dialog.
        return a instanceof Preference.OnPreferenceClickListener
                && ((Preference.OnPreferenceClickListener) a).onPreferenceClick(preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Activity a = getActivity();
        if (a instanceof SharedPreferences.OnSharedPreferenceChangeListener)
            ((SharedPreferences.OnSharedPreferenceChangeListener) a).onSharedPreferenceChanged(sharedPreferences, key);
    }
}
