/*
 * Edits a reader property as free text in a dialog with an edit field and an info line showing the
 * formatted summary. init configures the dialog and, through readProperty, takes the default from
 * the property's JSON description and the current value from the native store. On OK the typed
 * text replaces pValue and is persisted, or cleared to null when empty or equal to the default.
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

public class EditTextPreference extends DialogPreference implements ReaderPreference
{
    private static final String TAG = "PBRD PROPS";
    
	/**
	 * Backing property; when null, init stops before setting key, title or layout.
	 */
	ReaderProperty rprop;

    private TextView tv_edit;
    private TextView tv_info;
    private String  summary_format;
    private boolean summary_is_html;
    
    // The local value
    private String pValue = "";

    // The property default value
    private String dfltValue = "";

    public EditTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        JniWrapper jdev = ReaderContext.getJniWrapper();
        init(jdev.getProperty(getKey()));
    }
    
    public EditTextPreference(Context context, ReaderProperty rp)
    {
        super(context, null);
        init(rp);
    }
    
    public ReaderProperty getReaderProperty() {
    	return rprop;
    }
    
    /**
     * Skips configuration when the property is absent or advanced-only while advanced mode is off.
     * The summary template is key plus "!summary-html", with arguments HTML-escaped and the result
     * parsed as HTML, or else key plus "!summary". It receives the current value, then the
     * default.
     */
    private void init(ReaderProperty rp) {
    	this.rprop = rp;
    	if(rp == null)
    		return;
    	if(rp.isAdvanced() && !((OptionsActivity)getContext()).isAdvancedEnabled()) {
    		return;
    	}

        setDialogLayoutResource(R.layout.pref_edit_text);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setKey(rp.name());
    	setTitle(GlobalUtils.getTranslation(rp.name()));
    	setDialogTitle(GlobalUtils.getTranslation(rp.name()));

        readProperty();

        String summary;
        summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
        if(summary != null) {
        	summary_is_html = true;
        	summary_format = summary;
        } else {
        	summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
        }
        if(summary_format != null){
        	setSummary(formatSummary());
        }
        
    }


    private CharSequence formatSummary() {
    	CharSequence r;
		if (summary_format == null)
			r = "";
		else if (summary_is_html) {
			String x = String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(pValue), GlobalUtils.escapeHtml(dfltValue));
			r = Html.fromHtml(x);
		} else {
			r = String.format(Locale.getDefault(), summary_format, pValue, dfltValue);
		}
		return r;
	}

    /**
     * The default is the "dflt" field of the describeProperty JSON; a missing or malformed
     * description leaves it empty, and a JSON error is logged.
     */
    private void readProperty()
    {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String   name = getKey();
        JSONObject dparm = null;
        try {
            String ds = jdev.describeProperty(name);
            if(ds != null && ds.length() > 0)
                dparm = new JSONObject(ds);
            if(dparm != null)
                dfltValue = dparm.optString("dflt", "");
        } catch(JSONException e) {
            Log.e(TAG, e, "Error taking description for prop %s", name);
        }
        updateValue();
    }
    

    /**
     * An unset or empty stored value shows as the default.
     */
    public void updateValue() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String name = getKey();
        String value = jdev.getPropertyValue(name);
        if (value == null || value.length() == 0)
            pValue = dfltValue;
        else
            pValue = value;
    }
    

    /**
     * True only when the text is non-empty and differs from the default. With default "abc", input
     * "abc" sets pValue to "abc" but returns false, so the caller persists null. Empty input
     * reverts pValue to the default.
     */
    private boolean parseInputValue(String value) {
    	
        boolean different;
        boolean hasValue = value != null && value.length() != 0;
        if(!hasValue) {
            pValue = dfltValue;
            different = false;
        } else {
        	pValue = value;
        	different = !dfltValue.equals(pValue);
        }
        
        return different;
    }


    private void updateInfoView() {
    	if(summary_format != null){
    		CharSequence summary_text = formatSummary();
    		setSummary(summary_text);
    		setDialogMessage(summary_text);
    	}
    }

    /**
     * Fills the widgets found in onBindDialogView from pValue and the summary template.
     */
    private void updateDialogView(View view) {

    	if(tv_edit != null)
    		tv_edit.setText(pValue);
    	if(tv_info != null) {
	    	if(summary_format != null) {
	    		tv_info.setText(formatSummary());
	    	} else {
	    		tv_info.setText("");
	    	}
    	}
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        tv_edit = (TextView) view.findViewById(R.id.tv_editText);
        tv_info = (TextView) view.findViewById(R.id.tv_info);
        updateDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
       if(positiveResult) {
  		    // The field is read only here, so edits take effect only on OK; Cancel leaves pValue
  		    // and the stored value alone.
  		    if(parseInputValue(tv_edit.getText().toString()))
  		        persistString(pValue);
  		    else
  			    persistString(null);
  		    updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Restores into pValue, falling back to the property default; the XML default argument is
        // ignored.
        if (restoreValue) {
            pValue = getPersistedString(dfltValue);
        } else {
            pValue = dfltValue;
        }
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)
    {
        return dfltValue;
    }

    /**
     * Lets the options screen update enabled states for this property after any change.
     */
    @Override
    public void notifyChanged() {
    	super.notifyChanged();
    	if(rprop!=null) 
    		((OptionsActivity)getContext()).updateEnabled(rprop.name());
    }

}
