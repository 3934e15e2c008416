/*
 * A checkbox preference tied to a native boolean reader property. init gates setup on the advanced
 * flag, then readProperty takes the default from the property's JSON description before
 * updateValue reads the current state with that default as fallback. The summary comes from a
 * "!summary" translation, formatted with the checked state and the default. Saving is left to the
 * CheckBoxPreference base.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditBoolPreference extends CheckBoxPreference implements ReaderPreference {

	private static final String TAG = "PBRD PROPS";

	ReaderProperty rprop;

	private boolean dfltValue;

	private String summary_format;
	public EditBoolPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public EditBoolPreference(Context context, ReaderProperty rp) {
		super(context, null);
		init(rp);
	}

	@Override
	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	private void init(ReaderProperty rp) {
		rprop = rp;
		// Same gate as the other reader preferences: it needs a property, and advanced properties
		// need advanced mode; the cast assumes an OptionsActivity context.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity) getContext()).isAdvancedEnabled())) {
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			readProperty();

			String summary_key = getKey() + "!summary";
			String summary = GlobalUtils.getTranslationRaw(summary_key);
			summary_format = summary;
			if (summary_format != null) {
				// The arguments are the checked state, then the default; for example, "now %b,
				// default %b" with checked true and default false gives "now true, default false".
				setSummary(String.format(Locale.getDefault(), summary_format, isChecked(), dfltValue));
			}
		}

	}
	
	private void readProperty() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		JSONObject descr = null;
		try {
			String dstr = jdev.describeProperty(key);
			// An empty or null description leaves dfltValue at false, and optBoolean also gives
			// false when "dflt" is absent.
			if (dstr != null && dstr.length() > 0)
				descr = new JSONObject(dstr);
			if (descr != null)
				dfltValue = descr.optBoolean("dflt");
		} catch (JSONException e) {
			// Malformed JSON is only logged, and the current value is still read afterwards with
			// whatever default was set.
			Log.e(TAG, e, "Error taking description for prop " + key);
		}
		updateValue();
	}

	@Override
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		// dfltValue is passed as the fallback for the native boolean lookup.
		setChecked(jdev.getPropertyBool(getKey(), dfltValue));
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the stored boolean is read with dfltValue as the fallback; otherwise the
		// default is used.
		setChecked(restorePersistedValue ? getPersistedBoolean(dfltValue) : dfltValue);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dfltValue;
	}

	@Override
	public void notifyChanged() {
		// After the base notification, tells the options activity which property changed so it can
		// update enabled states.
		super.notifyChanged();
		if (rprop != null)
			((OptionsActivity) getContext()).updateEnabled(rprop.name());
	}

}
