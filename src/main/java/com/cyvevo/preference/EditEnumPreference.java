/*
 * Presents one native reader property as a preference whose value is picked from a fixed list in a
 * single-choice dialog. On construction, init reads the property's JSON description from the
 * JniWrapper to get the default and the allowed values. It translates each value into a display
 * label and then loads the current value. Tapping an item stores it as a string and refreshes the
 * summary, which is built from a translated format string. The list arrays are filled only when
 * init passes its guard, and the dialog cannot open without them.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditEnumPreference extends DialogPreference implements ReaderPreference {

	private final static String TAG = "PBRD PROPS";
	
	/**
	 * The property this preference edits. It is assigned before the guard in init, so
	 * notifyChanged can still report it even when the rest of the setup is skipped.
	 */
	ReaderProperty rprop;
	
	private String pValue = "";
	private String dfltValue = "";

	/**
	 * Parallel arrays: texts[i] is the translated label for values[i], and both keep the order in
	 * which the description lists the values.
	 */
	private String[] values;
	private String[] texts;

	public EditEnumPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public EditEnumPreference(Context context, ReaderProperty rp) {
		super(context, null);
		init( rp);
	}

	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	/**
	 * Инициализация преференса
	 * @param rp - свойство ридера
	 */
	private void init(ReaderProperty rp) {
		rprop = rp;
		// Setup runs only for a known property that is either not advanced or shown because the
		// options activity enables advanced items; otherwise only rprop is set and there is no
		// key, title or list.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity)getContext()).isAdvancedEnabled() )) {
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			setDialogTitle(GlobalUtils.getTranslation(rp.name()));
			readProperty();
			// An HTML summary template takes priority over a plain one; either way the format
			// receives the current value and then the default, both shown as their translated
			// labels.
			String summary = GlobalUtils.getTranslationRaw(getKey()+ "!summary-html");
			if (summary != null) {
				summary_is_html = true;
				summary_format = summary;
			} else {
				summary_format = GlobalUtils.getTranslationRaw(getKey()+ "!summary"); 
			}
			if (summary_format != null)
				setSummary(formatSummary());
		}
	}

	/**
	 * Maps a raw value to its label by linear search, first match wins. A value missing from the
	 * list is returned unchanged, so a stored value no longer in the description shows as its raw
	 * string.
	 */
	private String getEnumTransl(String val)  {
		for (int i=0;i<values.length;i++)
			if (values[i].equals(val)) {
				val = texts[i];
				break;
			}
		return val;
	}

	private String summary_format;
	private boolean summary_is_html;

	private CharSequence formatSummary() {
		CharSequence res;
		if ( summary_format == null) {
			res = "";
		} else {
			// HTML mode escapes the labels before formatting, so a label containing markup
			// characters is shown literally instead of being parsed by Html.fromHtml.
			if (summary_is_html) {
				String fmt = String.format(Locale.getDefault(), summary_format, 
						GlobalUtils.escapeHtml(getEnumTransl(pValue)),
						GlobalUtils.escapeHtml(getEnumTransl(dfltValue)) );
				res = Html.fromHtml(fmt);
			} else {
				res = String.format(Locale.getDefault(), summary_format,
						getEnumTransl(pValue),
						getEnumTransl(dfltValue) );
			}
		}
		return res;
	}	

	
	
	
	/**
	 * Заполнить значения полей переменных
	 */
	private void readProperty() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey(); 
		JSONObject descr = new JSONObject();
		try {
			String dstr = jdev.describeProperty(key);
			if (dstr != null && dstr.length()>0) {
				descr = new JSONObject(dstr);
			}
			// A missing or empty description leaves descr as an empty object, so the default
			// becomes an empty string and the values lookup below throws.
			dfltValue = descr.optString("dflt","");
		} catch (JSONException e) {
			Log.e(TAG,e,"Error taking description for prop %s",key);
		}
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> texts = new ArrayList<String>();
		try {
			// Without a values array, getJSONArray throws and both lists stay empty, which gives a
			// dialog with no items. Each label is looked up under the key name#value, e.g. value
			// on for this key uses key#on.
			JSONArray vals = descr.getJSONArray("values");
			for (int i=0;i<vals.length();i++) {
				String val = vals.getString(i); 
				values.add(val);
				texts.add(GlobalUtils.getTranslation(key+"#"+val));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.values = values.toArray(new String[values.size()]);
		this.texts = texts.toArray(new String[texts.size()]);
		updateValue();
	}

	/**
	 * Заполнить значения полей переменных
	 */
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		String value = jdev.getPropertyValue(key);
		// An empty native value counts as unset and falls back to the described default.
		if (value != null && value.length()!=0) { 
			pValue = value;
		} else {
			pValue = dfltValue;
		}
	}

	/**
	 * Обновление окошек
	 */
	private void updateInfoView() {
		if (summary_format != null) {
			CharSequence summary_text = formatSummary();
			setSummary(summary_text);
		}
	}

	private int findIndexOfValue(String value) {
		if (value != null && values != null) {
			// Scans from the end, so with duplicate values the last index wins; -1 means no item
			// will be pre-checked.
			for (int i = values.length - 1; i >= 0; i--) {
				if (values[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		if (values == null || texts == null) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}
		// A current value that is not in the list yields -1, and the dialog opens with nothing
		// selected.
		int index = findIndexOfValue(pValue);

		builder.setSingleChoiceItems(texts, index,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which >=0 && which < values.length) {
							pValue = values[which];
							// Recording BUTTON_POSITIVE makes the dismissal that follows report a
							// positive result, so onDialogClosed persists the pick without an OK
							// press.
							EditEnumPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						} else {
							EditEnumPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});
		// Removing the OK button means a tap on an item both selects and confirms it.
		builder.setPositiveButton(null, null);
	}
	
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (pValue != null) {
				// Stores the value as a string under the property name, then rebuilds the summary
				// with the new label.
				persistString(pValue);
			} else {
				persistString(null);
			}
			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// The fallback is the default from the native description, not the passed
			// defaultValue.
			pValue = this.getPersistedString(dfltValue);
		} else {
			pValue = dfltValue;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Returns the described default instead of reading the XML attribute from the TypedArray.
		return dfltValue;
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
		// Asks the options activity to re-evaluate which preferences are enabled, keyed by this
		// property's name.
		if (rprop != null) {
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
		}
	}
	
}
