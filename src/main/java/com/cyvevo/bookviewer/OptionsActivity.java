package com.cyvevo.bookviewer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.preference.ChooseAppPreference;
import com.cyvevo.preference.EditBoolPreference;
import com.cyvevo.preference.EditEnumPreference;
import com.cyvevo.preference.EditFloatPreference;
import com.cyvevo.preference.EditIntPreference;
import com.cyvevo.preference.EditLangPreference;
import com.cyvevo.preference.EditLengthPreference;
import com.cyvevo.preference.EditTextPreference;
import com.cyvevo.preference.EditThemePreference;
import com.cyvevo.preference.PickImagePreference;
import com.cyvevo.preference.ReaderPrefFragment;
import com.cyvevo.preference.ReaderPreference;
import com.cyvevo.preference.SortToolbarPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The reader's settings over the engine's properties. Without extras it shows the reader
 * preferences tree ("prf"); EXTRA_SUBSET names a preference XML (e.g. "context menu") shown
 * instead. A changed property is kept by the engine; the open book takes it when the reader
 * comes back, and a new theme, toolbar order or style restarts the reader.
 */
public class OptionsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String EXTRA_SUBSET = "EXTRA_SUBSET";
	private static final int MENU_ADVANCED = 1;

	private static final String TAG = "OptionsActivity";

	private ReaderPrefFragment reader_pref_fragment;
	private boolean settings_changed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ReaderContext.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			String subset = getIntent().getStringExtra(EXTRA_SUBSET);
			Bundle args = new Bundle();
			args.putString("settings", subset);
			args.putString("root_key", subset == null ? getIntent().getStringExtra("root_key") : null);
			if (args.getString("settings") == null && args.getString("root_key") == null)
				args.putString("root_key", "prf");
			args.putCharSequence("title", getTitle());
			ReaderPrefFragment fr = new ReaderPrefFragment();
			fr.setArguments(args);
			getFragmentManager().beginTransaction().replace(android.R.id.content, fr).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ReaderContext.startCurrActivity(this);
	}

	@Override
	protected void onStop() {
		ReaderContext.stopCurrActivity(this);
		super.onStop();
	}

	/**
	 * Changed settings are applied to the open book when the settings are left.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (settings_changed) {
			settings_changed = false;
			ReaderContext.getJniWrapper().saveSettings("all");
			ReaderContext.getJniWrapper().restyle(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADVANCED, Menu.NONE, R.string.txt_advanced).setCheckable(true).setChecked(isAdvancedEnabled());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADVANCED) {
			getSharedPreferences("options", MODE_PRIVATE).edit().putBoolean("advanced", !isAdvancedEnabled()).commit();
			item.setChecked(isAdvancedEnabled());
			initPreferences();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Whether properties flagged advanced are offered too.
	 */
	public boolean isAdvancedEnabled() {
		SharedPreferences prefs = getSharedPreferences("options", MODE_PRIVATE);
		return prefs.getBoolean("advanced", false);
	}

	public void setReaderPrefFragment(ReaderPrefFragment fr) {
		reader_pref_fragment = fr;
		fr.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	public ReaderPrefFragment getReaderPrefFragment() {
		return reader_pref_fragment;
	}

	/**
	 * Builds the shown screen again (after a change of the UI language or of the advanced flag).
	 */
	public void initPreferences() {
		if (reader_pref_fragment != null)
			reader_pref_fragment.initPreferences();
	}

	/**
	 * The preference XML of that name ("context menu" is xml/context_menu); 0 when none.
	 */
	public int getPreferenceResourceByName(String name) {
		if (name == null || name.length() == 0)
			return 0;
		return getResources().getIdentifier(name.replace(' ', '_'), "xml", getPackageName());
	}

	/**
	 * After a property changed, the other editors read their values again: the engine may have
	 * changed properties linked to it.
	 */
	public void updateEnabled(String key) {
		if (reader_pref_fragment != null && reader_pref_fragment.getPreferenceScreen() != null)
			updateValues(reader_pref_fragment.getPreferenceScreen(), key);
	}

	private void updateValues(PreferenceGroup group, String key) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof ReaderPreference && !key.equals(p.getKey()) && ((ReaderPreference) p).getReaderProperty() != null)
				((ReaderPreference) p).updateValue();
			else if (p instanceof PreferenceGroup)
				updateValues((PreferenceGroup) p, key);
		}
	}

	/**
	 * Adds an editor for each property under key (a nested screen for each group of properties).
	 * With bookTags only the book's tags are listed, else the tags are left out.
	 */
	public void fillPreferencies(PreferenceManager pm, PreferenceScreen screen, String key, boolean bookTags) {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		for (String name : jdev.listSubProperties(key, false)) {
			ReaderProperty rp = jdev.getProperty(name);
			Preference pref = null;
			if (rp != null && rp.isBookTag() != bookTags)
				continue;
			if (rp == null || rp.isVoid()) {
				if (jdev.listSubProperties(name, false).isEmpty())
					continue;
				PreferenceScreen sub = pm.createPreferenceScreen(this);
				sub.setKey(name);
				sub.setTitle(GlobalUtils.getTranslation(name));
				screen.addPreference(sub);
				fillPreferencies(pm, sub, name, bookTags);
				continue;
			}
			if (rp.isBoolean())
				pref = new EditBoolPreference(this, rp);
			else if (rp.isEnum())
				pref = "prf.gui.theme".equals(name) ? new EditThemePreference(this, rp)
						: name.endsWith(".language") ? new EditLangPreference(this, rp) : new EditEnumPreference(this, rp);
			else if (rp.isInteger())
				pref = new EditIntPreference(this, rp);
			else if (rp.isReal())
				pref = new EditFloatPreference(this, rp);
			else if (rp.isCSSLength())
				pref = new EditLengthPreference(this, rp);
			else if (rp.isJsonString())
				pref = name.startsWith("prf.gui.toolbars.") ? new SortToolbarPreference(this, rp) : null;
			else if (rp.isString())
				pref = name.endsWith(".intent") ? new ChooseAppPreference(this, rp)
						: name.equals("prf.background.file") ? new PickImagePreference(this, rp) : new EditTextPreference(this, rp);
			if (pref != null)
				screen.addPreference(pref);
		}
	}

	/**
	 * Drops editors whose property the engine does not have, hidden ones, advanced ones unless
	 * advanced is on, and groups left empty.
	 */
	public void removeInvalidProps(PreferenceScreen screen) {
		if (screen != null)
			removeInvalid(screen);
	}

	private void removeInvalid(PreferenceGroup group) {
		for (int i = group.getPreferenceCount() - 1; i >= 0; i--) {
			Preference p = group.getPreference(i);
			if (p instanceof ReaderPreference) {
				ReaderProperty rp = ((ReaderPreference) p).getReaderProperty();
				if (rp == null || rp.isHidden() || (rp.isAdvanced() && !isAdvancedEnabled()))
					group.removePreference(p);
			} else if (p instanceof PreferenceGroup) {
				removeInvalid((PreferenceGroup) p);
				if (((PreferenceGroup) p).getPreferenceCount() == 0)
					group.removePreference(p);
			}
		}
	}

	/**
	 * The image picked for a PickImagePreference (request 2) is copied into the external
	 * resources as "paper.png" or "paper.jpg" and becomes the property's value.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 2 || resultCode != RESULT_OK || data == null || data.getData() == null || reader_pref_fragment == null)
			return;
		PickImagePreference pref = findPickImage(reader_pref_fragment.getPreferenceScreen());
		if (pref == null)
			return;
		String name = "image/png".equals(getContentResolver().getType(data.getData())) ? "paper.png" : "paper.jpg";
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			try {
				OutputStream out = new FileOutputStream(new File(GlobalUtils.getExternalResourcesDir(), name));
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			ReaderContext.getJniWrapper().setPropertyValue(pref.getKey(), name, true);
			settings_changed = true;
			pref.updateValue();
		} catch (Exception e) {
			Log.e(TAG, e, "Cannot take the picked image");
		}
	}

	private PickImagePreference findPickImage(PreferenceGroup group) {
		for (int i = 0; group != null && i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PickImagePreference)
				return (PickImagePreference) p;
			if (p instanceof PreferenceGroup && findPickImage((PreferenceGroup) p) != null)
				return findPickImage((PreferenceGroup) p);
		}
		return null;
	}

	/**
	 * An editor stored a value: it goes to the engine's property of that key (a removed value
	 * resets the property) and is saved.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key == null || ReaderContext.getJniWrapper().getProperty(key) == null)
			return;
		Object value = prefs.getAll().get(key);
		JniWrapper jdev = ReaderContext.getJniWrapper();
		if (value == null)
			jdev.resetPropertyValue(key);
		else
			jdev.setPropertyValue(key, value.toString(), true);
		settings_changed = true;
		// the theme is read again with its toolbars' order, and the reader restarts in it and in
		// the new style (ReaderContext starts it again when these settings are left)
		if (key.equals("prf.gui.theme") || key.equals("prf.gui.toolbars.left") || key.equals("prf.gui.toolbars.right"))
			ReaderContext.setAppTheme();
		else if (key.equals("prf.gui.style"))
			ReaderContext.setAppStyle();
	}
}
