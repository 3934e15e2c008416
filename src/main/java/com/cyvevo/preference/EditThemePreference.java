/*
 * A dialog preference that lets the user choose a reader theme from a single-choice list. Setup
 * takes a ReaderProperty, gives up early if the property is missing or is an advanced one while
 * advanced options are off, and otherwise sets titles. It then builds the list of themes and reads
 * the current value through the JniWrapper. Tapping a list entry stores the choice in pValue and
 * reports a positive click, so onDialogClosed persists it and reformats the summary. The values
 * and texts arrays are parallel: texts[i] is the label shown for values[i].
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

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.model.ThemeInfo;

public class EditThemePreference extends DialogPreference implements
		ReaderPreference {

	private static final String TAG = "PBRD PROPS";

	/**
	 * dfltValue is never reassigned in this class, so an empty or missing property value falls
	 * back to an empty string.
	 */
	private String pValue = "";
	private String dfltValue = "";
	private boolean summary_is_html;
	private String summary_format;
	/**
	 * Both arrays are filled by readProperty, and entry 0 is always the built-in default theme.
	 */
	private String[] values;
	private String[] texts;
	ReaderProperty rprop;

	@Override
	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	public EditThemePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ReaderProperty p = ReaderContext.getJniWrapper().getProperty(getKey());
		init(p);
	}

	public EditThemePreference(Context context, ReaderProperty p) {
		super(context, null);
		init(p);
	}

	private void init(ReaderProperty p) {
		this.rprop = p;
		// This early return leaves titles, key and list unset, while rprop still holds p, which
		// may be null; getContext() must be an OptionsActivity here.
		if (p == null || (p.isAdvanced() && !((OptionsActivity) getContext()).isAdvancedEnabled()))
			return;
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setKey(p.name());
		setTitle(GlobalUtils.getTranslation(p.name()));
		setDialogTitle(GlobalUtils.getTranslation(p.name()));

		// This must run before the summary is built, because formatSummary looks labels up in the
		// values and texts arrays.
		readProperty();

		// The HTML summary format wins over the plain one when both translations exist.
		String s = GlobalUtils.getTranslationRaw(getKey()+"!summary-html");
		if (s != null) {
			summary_is_html = true;
			summary_format = s;
		} else {
			summary_format = GlobalUtils.getTranslationRaw(getKey()+"!summary");			
		}
		if (summary_format != null)
			setSummary(formatSummary());
	}

	/**
	 * Maps a stored value to its label, for example "default-theme.json" to "Default Theme"; a
	 * value not in the list is returned as it is.
	 */
	private String getEnumTransl(String val) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(val)) {
				val = texts[i];
				break;
			}
		}
		return val;
	}

	/**
	 * The format receives two arguments: the label of the current value, then the label of the
	 * default value, both HTML-escaped in the HTML variant.
	 */
	private CharSequence formatSummary() {
		if (summary_format == null)
			return "";
		if (summary_is_html)
			return Html.fromHtml(String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(getEnumTransl(pValue)),
					GlobalUtils.escapeHtml(getEnumTransl(dfltValue))));
		else
			return String.format(Locale.getDefault(), summary_format, getEnumTransl(pValue), getEnumTransl(dfltValue));
	}

	private void readProperty() {
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<String> texts = new ArrayList<String>();
		values.add("default-theme.json");
		texts.add("Default Theme");
		File d = new File(GlobalUtils.getExternalResourcesDir());
		for(File f : d.listFiles()) {
			if(!f.getPath().endsWith(".pbth"))
				continue;
			ZipFile zf = null;
			ZipEntry e = null;
			try {
				zf = new ZipFile(f);
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while(entries.hasMoreElements()) {
					e = entries.nextElement();
					if(e.getName().endsWith(".json")) {
						// The stored value joins the archive path and entry name with a colon, for
						// example "/res/blue.pbth:night.json".
						String thpath = f.getPath() + ":" + e.getName();
						
						ThemeInfo jobj = GlobalUtils.readThemeFrom(null, thpath);
						
						if (jobj != null) {
							String name = jobj.obj_name;
							// The object name is preferred, and the plain theme name is used only
							// when it is absent.
							if(name == null) name = jobj.name;
							values.add(thpath);
							texts.add(name);
							// Clearing e means a failure that happens after this point, but
							// outside any entry, logs "null" instead of naming a theme that loaded
							// fine.
							e = null;
						}
					}
				}
				zf.close();
			} catch (Exception e1) {
				Log.e(TAG, e1, "Error scanning theme file %s entry %s", f.getPath(), String.valueOf(e));
				if (zf != null) {
					try {
						zf.close();
					} catch (Exception e2) {
					}
				}
			}
		}

		this.values = values.toArray(new String[values.size()]);
		this.texts = texts.toArray(new String[texts.size()]);
		updateValue();
	}

	@Override
	public void updateValue(){
		JniWrapper jdev = ReaderContext.getJniWrapper();
		final String key = getKey();
		String value = jdev.getPropertyValue(key);
		if (value == null || value.length() == 0) {
			pValue = dfltValue;
		} else {
			pValue = value;
		}
	}

	private void updateInfoView() {
		if (summary_format != null) {
			CharSequence text = formatSummary();
			setSummary(text);
		}
	}

	/**
	 * The search runs backwards, so with duplicate values the last match wins; null input or no
	 * match gives -1, which leaves no item checked.
	 */
	private int findIndexOfValue(String value) {
		if (value != null && values != null) {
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

		int index = findIndexOfValue(pValue);
		// Choosing an item commits at once: pValue is set, a positive click is reported so that
		// onDialogClosed persists it, and the dialog closes.
		builder.setSingleChoiceItems(texts, index,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which >= 0 && which < values.length) {
							pValue = values[which];
							EditThemePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						} else {
							EditThemePreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
						}
						dialog.dismiss();
					}
				});

		// Removing the OK button leaves a list tap or Cancel as the only ways to close the dialog.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel reaches here as false, so the stored value and the summary stay unchanged.
		if (positiveResult) {
			if (pValue != null) {
				persistString(pValue);
			} else {
				persistString(null);
			}
			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			pValue = getPersistedString(dfltValue);
		} else {
			pValue = dfltValue;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dfltValue;
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
		if (rprop != null) {
			((OptionsActivity) getContext()).updateEnabled(rprop.name());
		}
	}
}
