/*
 * Lets the user pick an app from a single-choice dialog and keeps the pick as an intent URI string
 * in pValue. The starting value comes from the native property through updateValue, falling back
 * to dfltValue when it is empty. The dialog is filled with two fixed entries plus apps found for
 * plain-text send and search intents. Tapping a row stores that row's intent and closes the dialog
 * as positive, so onDialogClosed persists the string and rebuilds the summary through
 * formatSummary. The summary text comes from the translation table.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/**
 * A preference that stores the chosen app as its intent in URI form (as the reader parses it) and
 * shows that app's label in its summary.
 */
public class ChooseAppPreference extends DialogPreference implements ReaderPreference {

	private static final String TAG = "PBRD PROPS";

	ReaderProperty rprop;

	private String pValue = "";

	private String dfltValue = "";

	private String summary_format;
	private boolean summary_is_html;

	public ChooseAppPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public ChooseAppPreference(Context context, ReaderProperty rp) {
		super(context, null);
		init(rp);
	}

	@Override
	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	private void init(ReaderProperty rp) {
		rprop = rp;
		// Setup runs only when a property exists and is either not advanced or advanced options
		// are on; otherwise no key, title or summary is set. The cast assumes the context is an
		// OptionsActivity.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity) getContext()).isAdvancedEnabled())) {
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			updateValue();

			// The HTML variant is looked up first, and summary_is_html is set only when it is
			// found, so formatSummary knows to escape its arguments and parse the result.
			String summary_key = getKey() + "!summary-html";
			String summary = GlobalUtils.getTranslationRaw(summary_key);
			if (summary != null) {
				summary_is_html = true;
				summary_format = summary;
			} else { 
				summary_key = getKey() + "!summary";
				summary = GlobalUtils.getTranslationRaw(summary_key);
				summary_format = summary;
			}
			if (summary_format != null) {
				setSummary(formatSummary());
			}
		}

	}

	private CharSequence formatSummary() {
		CharSequence summary_text = "";
		// A null or empty value yields an empty summary, and so does a URI that fails to parse,
		// because the exception is dropped and intent stays null.
		if (summary_format != null && pValue != null && pValue.length() != 0) {
			Intent intent = null;
			try {
				intent = Intent.parseUri(pValue, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
			}
			if (intent != null) {
				PackageManager pm = getContext().getPackageManager();
				List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
				CharSequence name;
				// The first resolved activity's label names the app, with its class name as the
				// fallback when the label is null.
				if (resolveInfo.size() > 0) {
					ResolveInfo info = resolveInfo.get(0);
					name = info.loadLabel(pm);
					if (name == null && info.activityInfo != null) {
						name = info.activityInfo.name;
					}
				}
				else {
					// With nothing resolved, the name becomes a message about the action; if the
					// intent names a component, it becomes "Application 'x.y' is not installed"
					// for package x.y instead.
					name = intent.getAction();
					name = "action '" + name + "' is not available";
					if (intent.getComponent() != null) {
						String packageName = intent.getComponent().getPackageName();
						name = "Application '" + packageName + "' is not installed";
					}
				}
				if (summary_is_html) {
					// The format gets the name first and the default second; in HTML mode both are
					// escaped before Html.fromHtml, so a label containing < or & is not read as
					// markup.
					String s1 = String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(name), GlobalUtils.escapeHtml(dfltValue));
					summary_text = Html.fromHtml(s1);
				} else {
					summary_text = String.format(Locale.getDefault(), summary_format, name, dfltValue);
				}
			}
		}
		return summary_text;
	}

	@Override
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		String value = jdev.getPropertyValue(key);
		// A missing or empty native value falls back to dfltValue.
		if (value == null || value.length() == 0) {
			pValue = dfltValue;
		} else {
			pValue = value;
		}
	}

	private void updateInfoView() {
		if (summary_format != null) {
			CharSequence summary_text = formatSummary();
			setSummary(summary_text);
		}
	}

	/**
	 * Matches the item's intent. Returns -1 for no match, and the list then shows no item checked.
	 */
	private int findIndexOfValue(String v, final PickAppsAdapter adapter) {
		// Compares the stored intent strings with equals; the first match wins, and a null v
		// matches nothing.
		for(int i = 0; i < adapter.getCount(); i++) {
			PickAppsAdapter.Item value = adapter.getItem(i);
			if (value.intent.equals(v))
				return i;
		}
		return -1;
	}

	@Override
	protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		final PickAppsAdapter adapter = new PickAppsAdapter(getContext());
		// Row order fixes the indices: fixed entries come first, then the picked send and search
		// apps, and findIndexOfValue maps the current value onto that order.
		Intent intent = new Intent(Intent.ACTION_SEND);
		adapter.appendItem(intent, "com.abbyy.mobile.lingvo.market");
		intent = new Intent("goldendict.intent.action.SEARCH");
		adapter.appendItem(intent, null);
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		adapter.pickItems(intent);
		intent = new Intent(Intent.ACTION_SEARCH);
		adapter.pickItems(intent);
		int defaultItem = findIndexOfValue(pValue, adapter);

		builder.setSingleChoiceItems(adapter, defaultItem, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which >= 0 && which < adapter.getCount()) {
					PickAppsAdapter.Item item = adapter.getItem(which);
					pValue = item.intent;
					// Reporting BUTTON_POSITIVE makes onDialogClosed see a positive result and
					// persist the new pValue; an out-of-range index is treated as cancel.
					ChooseAppPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
				else
					ChooseAppPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);

				dialog.dismiss();
			}
		});

		// Removes the OK button, since tapping a row already confirms.
		builder.setPositiveButton(null, null);
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if (pValue != null)
				persistString(pValue);
			else
				persistString(null);
			// The summary is rebuilt only after a positive close, so cancelling leaves the
			// displayed app unchanged.
			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the stored string is read with dfltValue as the fallback.
		if (restorePersistedValue)
			pValue = getPersistedString(dfltValue);
		else
			pValue = dfltValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dfltValue;
	}

	@Override
	public void notifyChanged() {
		// After the base notification, passes this property's name to the activity's
		// updateEnabled.
		super.notifyChanged();
		if (rprop != null)
			((OptionsActivity) getContext()).updateEnabled(rprop.name());
	}
}
