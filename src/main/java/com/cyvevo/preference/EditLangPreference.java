/*
 * Presents a reader property as a single-choice list of language codes in a dialog preference and
 * writes the chosen code back. Construction runs init, which fills the parallel values/texts
 * arrays through readProperty and loads the current value through updateValue before the summary
 * is first formatted. Picking a row commits at once and closes the dialog. onDialogClosed then
 * persists the code and, for the app.gui.language key, switches the default locale and the app
 * resources and asks the OptionsActivity to rebuild its preferences. The host context must be an
 * OptionsActivity, since several methods cast it.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EditLangPreference extends DialogPreference implements ReaderPreference
{
	
	/**
	 * Property backing this preference; when the constructor finds none it is null and init stops
	 * before setting key, title or lists.
	 */
	ReaderProperty rprop;

    // List of value to write back to the preference 
    private String[]  values;
    // List of texts to display
    private CharSequence[] texts;
    // The summary format (HTML or text)
    private String  summary_format;
    /**
     * Set only when a "!summary-html" translation exists; then the summary arguments are
     * HTML-escaped and the formatted result is parsed as HTML.
     */
    private boolean summary_is_html;
    
    // The value from the preference
    private String pValue = "";

    // The property default value
    private String dfltValue = "";

    /**
     * Inflated from XML: looks up the native property named by the XML key; if none exists, init
     * leaves the preference unconfigured.
     */
    public EditLangPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        JniWrapper jdev = ReaderContext.getJniWrapper();
        init(jdev.getProperty(getKey()));
    }
    
    public EditLangPreference(Context context, ReaderProperty rp)
    {
        super(context, null);
        init(rp);
    }
    
    public ReaderProperty getReaderProperty() {
    	return rprop;
    }

    /**
     * Advanced properties are left unconfigured while the options screen has advanced mode off.
     * The summary template takes two arguments, current then default value, and is looked up as
     * key plus "!summary-html", then key plus "!summary"; with neither, no summary is set.
     */
    private void init(ReaderProperty rp) {
    	this.rprop = rp;
    	if(rp == null)
    		return;
    	if(rp.isAdvanced() && !((OptionsActivity)getContext()).isAdvancedEnabled()) {
    		return;
    	}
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
        if(summary_format != null) {
        	setSummary(formatSummary());
        }
        
    }

    /**
     * Maps a language code to its row text by linear search over values; a code not in the list,
     * such as a default outside the shown languages, is returned unchanged.
     */
    private CharSequence getEnumTransl(String s) {
    	CharSequence r = s;
    	for (int i = 0; i < values.length; i++)
			if (values[i].equals(s)) {
				r = texts[i];
				break;
			}
		return r;
    }
    
    /**
     * Fills the template with the current value's row text first and the default's second, so a
     * template "%s (default %s)" with pValue "de" shows the German row text followed by the
     * default's row text. Without a template it returns empty text.
     */
    private CharSequence formatSummary() {
    	CharSequence r;
		if (summary_format == null)
			r = "";
		else if (summary_is_html) {
			String x = String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(getEnumTransl(pValue)),
					GlobalUtils.escapeHtml(getEnumTransl(dfltValue)));
			r = Html.fromHtml(x);
		} else {
			r = String.format(Locale.getDefault(), summary_format, getEnumTransl(pValue), getEnumTransl(dfltValue));
		}
		return r;
	}
    
    static final private String[] bookLangs = { // default book language list
        "az", "ar", "be", "bg", "es", "cs", "da", "de", "et", "el", "en", "fr",
        "he", "hy", "it", "lv", "lt", "hu", "ka", "kk", "ky", "nl", "pl", "pt",
        "ro", "ru", "sk", "sl", "fi", "sv", "tg", "tk", "tr", "uk", "uz"
    };
    
    static final private String[] uiLangs = { // supported UI languages
    	"de", "en", "pt", "ru", "tr", "uk", "zh"
    };

    /**
     * Builds the selectable codes and their row texts. The GUI-language key uses the fixed uiLangs
     * list and keeps dfltValue empty. Other keys use the short bookLangs list, or every ISO 639
     * code from Locale when advanced mode is on or when the default language is missing from
     * bookLangs, so the default can always be picked.
     */
    private void readProperty()
    {
        Locale curLoc = getContext().getResources().getConfiguration().locale;
        String[] langs;
        if("app.gui.language".equals(getKey())) {
        	langs = uiLangs;
        } else {
	        {
	            // An empty or unset library default falls back to the language of the current
	            // resources locale.
	            dfltValue = ReaderContext.getJniWrapper().getPropertyValue("lib.default-language");
	            if (dfltValue == null || dfltValue.length() == 0)
	                dfltValue = curLoc.getLanguage();
	        }
	
	        boolean adv = ((OptionsActivity) getContext()).isAdvancedEnabled();
	        if(!adv && !Arrays.asList(bookLangs).contains(dfltValue))
	        	adv = true;
	
	        langs = adv ? Locale.getISOLanguages() : bookLangs;
        }
        
        ArrayList<String> lngvs = new ArrayList<String>();
        ArrayList<CharSequence> lngtexts = new ArrayList<CharSequence>();
        // If an exception stops the loop, the rows collected so far still become the arrays below.
        try {
	        for(int i = 0; i < langs.length; i++) {
	           	String lang = langs[i];
	            lngvs.add(lang);
	            // Each row reads "<b>code</b> name / native name" with each name's first letter
	            // title-cased, e.g. for "de" under an English locale: "de German / Deutsch".
	            String language_cur = new Locale(lang).getDisplayLanguage(curLoc);
	            if(language_cur.length() > 0)
	            	language_cur = Character.toTitleCase(language_cur.charAt(0)) + language_cur.substring(1);
	            String language_own = new Locale(lang).getDisplayLanguage(new Locale(lang));
	            if(language_own.length() > 0)
	            	language_own = Character.toTitleCase(language_own.charAt(0)) + language_own.substring(1);
	            String txt = String.format("<b>%s</b> %s / %s", lang, language_cur, language_own);
	            lngtexts.add(Html.fromHtml(txt));
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        }

        values = lngvs.toArray(new String[lngvs.size()]);
        texts = lngtexts.toArray(new CharSequence[lngtexts.size()]);
        updateValue();
    }
    

    /**
     * Reloads the current value from the native property store; an unset or empty value shows as
     * dfltValue, which stays empty for the GUI-language key.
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


    private void updateInfoView() {
    	if(summary_format != null){
    		CharSequence summary_text = formatSummary();
    		setSummary(summary_text);
    	}
    }
    
    /**
     * Returns the index of the given value (in the entry values array).
     * 
     * @param value
     *            The value whose index should be returned.
     * @return The index of the value, or -1 if not found.
     */
    private int findIndexOfValue(String value) {
        if (value != null && values != null) {
            // Scanning from the end returns the last match if a code repeats; -1 makes the dialog
            // open with no row checked.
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
        // Tapping a row commits at once: it stores the code and records a positive click, so the
        // dismiss below ends in onDialogClosed(true).
        builder.setSingleChoiceItems(texts, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
	            if (which >= 0 && which < values.length) {
	            	pValue = values[which];
	                EditLangPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
	            } else {
	            	EditLangPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);	            	
	            }
                dialog.dismiss();
            }
        });

        // No OK button is shown, since a row tap already acts as OK; Cancel stays.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
       // Cancel leaves both pValue and the stored value as they were, since pValue changes only on
       // a row tap.
       if(positiveResult) {
  		    if(pValue!= null)
   		        persistString(pValue);
   		    else
   			    persistString(null);
  		    
	  		// For the UI language, translations are reloaded and the chosen code becomes both the
	  		// default locale and the app resources' locale; an empty code keeps the current
	  		// default. The options screen then rebuilds its preferences and a LOCALE_CHANGED
	  		// broadcast limited to this package tells other components.
	  		if("app.gui.language".equals(getKey())) {
	        	OptionsActivity act = (OptionsActivity)getContext();
	        	GlobalUtils.loadTranslations();
	        	Locale locale = Locale.getDefault();
	        	if (pValue != null && pValue.length() > 0)
	        		locale = new Locale(pValue);
	        	Locale.setDefault(locale);
	        	
	        	Configuration config = new Configuration();
	        	config.locale = locale;
	        	Resources res = act.getBaseContext().getResources();
	        	res.updateConfiguration(config, null);
	        	act.initPreferences();
	    		act.sendBroadcast(new Intent("com.fentaria.reader.intent.action.LOCALE_CHANGED").setPackage(act.getPackageName()));
	        }
	  		
	  		updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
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
    	super.notifyChanged();
    	if(rprop!=null) 
    		((OptionsActivity)getContext()).updateEnabled(rprop.name());
    }

}
