/*
 * Edits one integer native reader property through a dialog with a text field and an info line.
 * init loads the range and default from the property's JSON description and the current value from
 * the JniWrapper. It then builds the summary from a translated format string that receives
 * current, default, min and max in that order. On OK the typed text is parsed, clamped to the
 * range and stored as an int, after which the summary and dialog message are refreshed.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditIntPreference extends DialogPreference implements ReaderPreference {

	private final static String TAG = "PBRD PROPS";
	
	ReaderProperty rprop;
	
	/**
	 * Значения свойства
	 */
	private int pValue, pminValue = Integer.MIN_VALUE, dfltValue, pmaxValue = Integer.MAX_VALUE;

	public EditIntPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public EditIntPreference(Context context, ReaderProperty rp ) {
		super(context, null);
		init( rp);
	}
	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	/**
	 * Инициализация преференса
	 * @param rp свойство ридера
	 */
	private void init(ReaderProperty rp) {
		rprop = rp;
		// Only a known property that is not advanced, or is shown because the options activity
		// enables advanced items, gets a dialog layout, key and values; otherwise only rprop is
		// set.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity)getContext()).isAdvancedEnabled() )) {
			setDialogLayoutResource(R.layout.pref_edit_int);
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			setDialogTitle(GlobalUtils.getTranslation(rp.name()));
			readProperty();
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

	private String summary_format;
	private boolean summary_is_html;

	private CharSequence formatSummary() {
		CharSequence res;
		if ( summary_format == null) {
			res = "";
		} else {
			// HTML templates are formatted first and then parsed by Html.fromHtml; plain templates
			// are returned exactly as formatted.
			if (summary_is_html) {
				String fmt = String.format(Locale.getDefault(), summary_format,
						pValue,
						dfltValue,
						pminValue,
						pmaxValue );
				res = Html.fromHtml(fmt);
			} else {
				res = String.format(Locale.getDefault(), summary_format,
						pValue,
						dfltValue,
						pminValue,
						pmaxValue );
			}
		}
		return res;
	}	

	/**
	 * Заполнить значения полей переменных (пределы, текущее значение)
	 */
	private void readProperty() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey(); 
		JSONObject descr = null;
		try {
			String dstr = jdev.describeProperty(key);
			if (dstr != null && dstr.length()>0) {
				descr = new JSONObject(dstr);
			}
			if (descr != null) {
				// When the description gives no limits, min and max fall back to the int extremes,
				// so clamping has no effect; the default falls back to 0.
				pminValue = descr.optInt("min", Integer.MIN_VALUE);
				pmaxValue = descr.optInt("max", Integer.MAX_VALUE);
				dfltValue = descr.optInt("dflt", 0);
			}
		} catch (JSONException e) {
			Log.e(TAG,e,"Error taking description for prop %s",key);
		}
		updateValue();
	}

	/**
	 * Заполнить значения полей переменных
	 */
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		String value = jdev.getPropertyValue(key);
		// Native text that fails to parse is logged and leaves pValue unchanged; empty or absent
		// text means the default.
		if (value != null && value.length()!=0) { 
			try {
				pValue = Integer.parseInt(value);
			} catch(Exception e) {
				Log.e(TAG,e,"Error parsing value '%s'",value);
			}
		} else {
			pValue = dfltValue;
		}
	}

	/**
	 * Проверить введеную строку 
	 * @return изменено ли значение опции
	 */
	private boolean parseInputValue(String text) {
		// Returns false for empty input or when the result equals the default. Unparsable text
		// falls back to the default.
		boolean isEdited = true;
		if (text != null && text.length()!=0) {
			try {
				// Accepts whole numbers only: 12.5 or abc fails to parse and is replaced by the
				// default before clamping.
				pValue = Integer.parseInt(text);
			} catch (Exception e) {
				Log.e(TAG,e,"Error parsing value '%s'",text);
				pValue = dfltValue;
			}
			// With range 1..10, input 42 is stored as 10 and input -3 as 1.
			if (pValue>pmaxValue)
				pValue = pmaxValue;
			if (pValue<pminValue)
				pValue = pminValue;
			isEdited = pValue != dfltValue;
		} else {
			isEdited = false;
			pValue = dfltValue;
		}
		return isEdited;
	}

	/**
	 * Обновить все значения
	 */
	private void updateInfoView() {
		if (summary_format != null) {
			setSummary(formatSummary() );
			setDialogMessage(formatSummary() );
		}
	}

	private TextView tv_edit;
	private TextView tv_info;

	private void updateDialogView(View view) {
		if (tv_edit != null) {
			// Shows the current value, so pressing OK without edits parses the same number back.
			tv_edit.setText(Integer.toString(pValue));
		}
		if (tv_info != null) {
			if (summary_format != null) {
				tv_info.setText(formatSummary());
			} else {
				tv_info.setText("");
			}
		}
	}
		
	
	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		tv_edit = (TextView) view.findViewById(R.id.tv_editText);
		tv_info = (TextView) view.findViewById(R.id.tv_info);
		// Registers no listeners: the value is read from the text field only when the dialog
		// closes with OK.
		updateDialogView(view);
	}

	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// The default is stored as an int too: the key holds an int, and a string (null)
			// stored over it would fail.
			parseInputValue(tv_edit.getText().toString());
			persistInt(pValue);
			// Summary and dialog message are rebuilt from the clamped value just stored.
			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// The described default fills in when nothing is persisted; the passed defaultValue is
			// not used.
			pValue = this.getPersistedInt(dfltValue);
		} else {
			pValue = dfltValue;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Returns the described default rather than reading the XML attribute from the TypedArray.
		return dfltValue;
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
		// Asks the options activity to recompute enabled states, keyed by this property's name,
		// after a change.
		if (rprop != null) {
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
		}
	}
	
}
