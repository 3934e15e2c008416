/*
 * Edits a length-valued reader property as a number plus a unit picked from a string-array
 * resource, in a dialog with an edit field, a unit spinner and an info line. init loads the unit
 * list and layout. readProperty then takes the default from the property's JSON description, and
 * updateValue splits the current value into pNumber and pUnit via parseInputValue. While the
 * dialog is open, the spinner listener and updateDialogView keep those fields in step. On OK the
 * typed number and unit are reparsed and stored, or cleared when they match the default.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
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

public class EditLengthPreference extends DialogPreference implements ReaderPreference
{
    private static final String TAG = "PBRD PROPS";
    
	ReaderProperty rprop;

    /**
     * Unit names in resource order, and position sets behaviour: below 2 the unit stands alone
     * without a number, 2 and up take a number, and only 3 and up are recognised as two-letter
     * suffixes when parsing.
     */
    private String[] units;
    private Spinner  sp_unit;
    private TextView tv_edit;
    private TextView tv_info;
    private String  summary_format;
    private boolean summary_is_html;
    
    // The full local value (composed string)
    private String pValue = "";

    // The separated local value
    private String pNumber = "";
    /**
     * Empty when parsing found no known unit; its position in units decides whether the number
     * field is shown.
     */
    private String pUnit = "";

    // The property default value
    private String dfltValue = "";

    public EditLengthPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        JniWrapper jdev = ReaderContext.getJniWrapper();
        init(jdev.getProperty(getKey()));
    }
    
    public EditLengthPreference(Context context, ReaderProperty rp)
    {
        super(context, null);
        init(rp);
    }
    
    public ReaderProperty getReaderProperty() {
    	return rprop;
    }
    
    private void init(ReaderProperty rp) {
    	this.rprop = rp;
    	if(rp == null)
    		return;
    	if(rp.isAdvanced() && !((OptionsActivity)getContext()).isAdvancedEnabled()) {
    		return;
    	}

    	this.units = getContext().getResources().getStringArray(R.array.prefs_css_length_array);
        setDialogLayoutResource(R.layout.pref_edit_length);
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

    /**
     * Position of u in units, or -1 for null or an unknown name; callers compare the result
     * against 2 and 3.
     */
    private int getUnitIndex(String u) {
    	if(u == null)
    		return -1;
    	for(int i=0; i<units.length; i++) {
    		if(units[i].equals(u))
    			return i;
    	}
    	return -1;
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
     * The default comes from the "dflt" field of the JSON returned by describeProperty; a missing
     * or unparsable description leaves it empty, and a parse error is logged.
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
    

    public void updateValue() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String name = getKey();
        String value = jdev.getPropertyValue(name);
        // parseInputValue trims its argument, so an unset (null) property value is passed as empty.
        parseInputValue(value == null ? "" : value);
    }
    

    /**
     * Splits input into pNumber and pUnit, then sets pValue. Lowercasing uses a fixed English
     * locale so the result does not depend on the device language. For example "12%" gives 12 and
     * %, and "1.5EM" gives 1.5 and em if em sits at unit position 3 or above. Any other input
     * gives an empty unit and number 0.
     */
    private boolean parseInputValue(String value) {
    	
        String s = value.trim().toLowerCase(Locale.ENGLISH);
        if (s.equals("normal")) {
        	pNumber = "";
        	pUnit = "normal";
        } else if (s.equals("inherit")) {
        	pNumber = "";
        	pUnit = "inherit";
        } else if (s.endsWith("%")) {
        	pUnit = "%";
        	pNumber = s.substring(0, s.length() - 1).trim();
        } else {
        	if(s.length() >= 2 && getUnitIndex(s.substring(s.length()-2,s.length())) >= 3){
        		pUnit = s.substring(s.length()-2,s.length());
        		pNumber = s.substring(0,s.length() - 2).trim();
        	} else {
        		pUnit = "";
        		pNumber = "0";
        	}
        }
        
        // A number Float cannot parse is blanked, e.g. "x" before a recognised suffix leaves
        // pNumber empty; the check runs only for an empty unit or one at position 2 or above.
        if(pUnit.length()==0 || getUnitIndex(pUnit) >= 2) {
	        try {
	        	if(pNumber.length() > 0)
	        		Float.parseFloat(pNumber);
	        } catch(Exception e) {
	            Log.e(TAG, e, "Error paring value: '%s'", pNumber);
	            pNumber = "";
	        }
        }
        
        pValue = pNumber + pUnit;
        
        // pValue ends as the trimmed lowercase input itself, or dfltValue for empty input. True
        // only for non-empty input that differs from the default; onDialogClosed stores the value
        // on true and null otherwise.
        boolean hasValue = s.length() != 0;
        boolean different;
        if(!hasValue) {
            pValue = dfltValue;
            different = false;
        } else {
        	pValue = s;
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
     * Syncs the widgets to pNumber and pUnit and recomputes pValue. A unit at position 2 or above
     * shows the number field and fills an empty number with 0, so empty plus em gives "0em". A
     * lower position hides the field and pValue is just the unit name. The field text is set
     * before the 0 fill, so it can still show empty.
     */
    private void updateDialogView() {
    	int uidx = getUnitIndex(pUnit);
    	if(sp_unit != null)
    		sp_unit.setSelection(uidx);

    	if(tv_edit != null) {
    		tv_edit.setText(pNumber);
    		if(uidx >= 2) {
    			if(pNumber.length() == 0) 
    				pNumber = "0";
    			pValue = pNumber + pUnit;
    			tv_edit.setVisibility(View.VISIBLE);
    			tv_edit.requestFocus();
    		} else {
    			pValue = pUnit;
    			tv_edit.setVisibility(View.INVISIBLE);
    			sp_unit.requestFocus();
    		}
    	}
    	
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
        sp_unit = (Spinner) view.findViewById(R.id.sp_unit);
        // Changing the unit keeps the typed number, so the new pValue joins that text with the
        // newly chosen unit.
        sp_unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position >= 0 && position < units.length) {
					pUnit = units[position];
				} else {
					pUnit = "";
				}
				pNumber = tv_edit.getText().toString();
				updateDialogView();
			}
			public void onNothingSelected(AdapterView<?> parent) {
				pUnit = "";
				pNumber = tv_edit.getText().toString();
				updateDialogView();
			}
		});
        updateDialogView();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
       if(positiveResult) {
   		    // normal and inherit are stored as they are. Other units reparse the typed text plus
   		    // the unit, e.g. "2" with em becomes "2em". An empty result or one equal to the
   		    // default is stored as null.
   		    if (pUnit.equals("normal") || pUnit.equals("inherit")) {
   		    	persistString(pUnit);
   		    } else {
   			    if(parseInputValue(tv_edit.getText() + pUnit))
   			        persistString(pValue);
   			    else
   				    persistString(null);
   		    }
   		    updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
        // Only pValue is restored here; pNumber and pUnit keep what updateValue set.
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

    @Override
    public void notifyChanged() {
    	// Lets the options screen update enabled states for this property after any change.
    	super.notifyChanged();
    	if(rprop!=null) 
    		((OptionsActivity)getContext()).updateEnabled(rprop.name());
    }

}
