/*
 * Keeps a static registry of installed text-to-speech engines and the voices each offers. A
 * built-in default entry is created first during class initialization, so it takes ordinal 0 and
 * the lowest possible priority. From API level 14 on, updateTTSEngines finds engine services
 * through the package manager, registers unseen packages and launches each engine's voice-check
 * activity. Below API level 14 it reopens the native TTS instead, and onTTSInitialized probes the
 * available locales to build one voice list stored on the default engine. The needEngineScan flag
 * and engineCounter are shared by both paths to decide when the registry is rebuilt.
 */
package com.cyvevo.bookviewer.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.util.IconResizer;
import com.cyvevo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class TTSEngineInfo implements Comparable<TTSEngineInfo> {
	private final static ArrayList<TTSEngineInfo> allTTSEngines = new ArrayList<TTSEngineInfo>();
	private final static TTSEngineInfo defaultEngine = new TTSEngineInfo("Default", "", null, Integer.MIN_VALUE);
	private static int engineCounter;
	private static boolean needEngineScan = true;
	
	public final int ordinal;
	public final CharSequence label;
	public final String packageName;
	public final Drawable icon;
	public final int priority;
	final ArrayList<Locale> voices;

	@SuppressWarnings("javadoc")
	public static TTSEngineInfo findEngineByName(String name) {
		// Null or empty names map to the default engine; otherwise a linear search by package name
		// returns null when no registered engine matches.
		if(name == null || name.length() == 0)
			return defaultEngine;
		for(TTSEngineInfo e : allTTSEngines)
			if(e.packageName.equals(name))
				return e;
		return null;
	}

	@SuppressWarnings("javadoc")
	public static TTSEngineInfo findEngineByOrd(int engord) {
		for(TTSEngineInfo e : allTTSEngines)
			if(e.ordinal == engord)
				return e;
		return null;
	}

	@SuppressWarnings("javadoc")
	public static List<TTSEngineInfo> listEngines() {
		return Collections.unmodifiableList(allTTSEngines);
	}

	/**
	 * Updates available TTS engines info using current UI activity as context.
	 * 
	 * @param context current activity
	 * @param smgr current screen manager (needed for the fallback below API level 14)
	 * @param rescan set true if TTS engines info needs to be updated, and false otherwise
	 */
	public static void updateTTSEngines(Activity context, ScrManager smgr, boolean rescan) {
		if(rescan)
			needEngineScan = true;
		// When engines beyond the default are registered, a rebuild happens only if a scan is
		// pending: the list is reset to the default entry and the counter to 1, so new engines get
		// ordinals from 1 again. With only the default registered, this block is skipped and the
		// API 14 scan below runs on every call.
		if(engineCounter > 1) {
			if(!needEngineScan)
				return;
			allTTSEngines.clear();
			allTTSEngines.add(defaultEngine);
			defaultEngine.setVoices(new ArrayList<String>());
			engineCounter = 1;
		}
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			needEngineScan = false;
			IconResizer resizer = new IconResizer(context);
			PackageManager pm = context.getPackageManager();
			Intent engine_intent = new Intent("android.intent.action.TTS_SERVICE");
			List<ResolveInfo> ri_list = pm.queryIntentServices(engine_intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (ri_list != null) {
				for (ResolveInfo ri : ri_list) {
					ServiceInfo si = ri.serviceInfo;
					if (si != null) {
						// Reuses an entry already registered for this package, e.g. when the same
						// package resolves more than once in this query.
						TTSEngineInfo tte = findEngineByName(si.packageName);
						if (tte == null) {
							CharSequence label = si.loadLabel(pm);
							if (TextUtils.isEmpty(label)) // if label is missing, fall back to package name.
								label = si.packageName;
							int icon_res = si.getIconResource();
							Drawable icon = pm.getDrawable(si.packageName, icon_res, null);
							icon = resizer.createIconThumbnail(icon);
							// The constructor assigns the next ordinal and appends the entry to
							// the registry.
							tte = new TTSEngineInfo(label, si.packageName, icon, ri.priority);
						}

						// ask the engine's voice check activity for its supported voices
						Intent voice_intent = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
						// Only the first voice-check activity from the engine's own package is
						// launched.
						List<ResolveInfo> ai_list = pm.queryIntentActivities(voice_intent, PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo i : ai_list) {
							ActivityInfo ai = i.activityInfo;
							if (ai.packageName.equals(tte.packageName)) {
								voice_intent.setComponent(new ComponentName(ai.packageName, ai.name));
								// The request code is 1000 plus the ordinal, e.g. 1002 for ordinal
								// 2, so the result can be tied back to this engine.
								context.startActivityForResult(voice_intent, 1000 + tte.ordinal);
								break;
							}
						}
					}
				}
			}
		} else if (needEngineScan && smgr != null) {
			JniWrapper jdev = ReaderContext.getJniWrapper();
			jdev.closeTTS();
			jdev.openTTS(smgr);
		}
	}

	static void onTTSInitialized(ScrTTS tts) {
		// Below API level 14 just validate known locales and create a single voice list for all TTS engines
		if(!needEngineScan || android.os.Build.VERSION.SDK_INT >= 14)
			return;
		needEngineScan = false;
		Locale curr_locale = tts.getCurrLocale();
		// Per-language level: 0 unsupported, 1 supported with nothing added yet, 2 language-only
		// voice added, 3 at least one country voice added. Trace for en then en_US, both
		// supported: en goes from 1 to 2 and adds en; en_US finds level 2, removes en, sets 3 and
		// adds en_US.
		HashMap<String, Integer> lang_levels = new HashMap<String, Integer>();
		ArrayList<String> voices = new ArrayList<String>();
		for(Locale loc : Locale.getAvailableLocales()) {
			String lang = loc.getLanguage();
			if(!lang_levels.containsKey(lang)) {
				if(tts.checkSpeechLanguage(loc) == null)
					lang_levels.put(lang, 0);
				else
					lang_levels.put(lang, 1);
			}
			int level = lang_levels.get(lang);
			if(level <= 0)
				continue;
			Locale lsup = tts.checkSpeechLanguage(loc);
			if(lsup == null)
				continue;
			if(lsup.getCountry().length() == 0) {
				if(level < 2) {
					lang_levels.put(lang, 2);
					voices.add(lsup.toString());
				}
			} else {
				if(level == 2) // drop the language-only variant added before
					voices.remove(lang);
				lang_levels.put(lang, 3);
				if(!voices.contains(lsup.toString()))
					voices.add(lsup.toString());
			}
		}
		// Restores the locale read before the probing loop.
		tts.setSpeechLanguage(curr_locale);
		// Publishes the list on the default engine, then refreshes the reader's display when a
		// reader activity exists.
		defaultEngine.setVoices(voices);
		ReaderActivity ract = ReaderContext.getReaderActivity();
		if(ract != null)
			ract.dmgr.updateAll();
	}

	private TTSEngineInfo(CharSequence label, String packageName, Drawable icon, int priority) {
		// Ordinals come from the shared counter and every new instance registers itself, so
		// construction order fixes the ordinals.
		this.ordinal = engineCounter++;
		this.label = label;
		this.packageName = packageName;
		this.icon = icon;
		this.priority = priority;
		this.voices = new ArrayList<Locale>();
		allTTSEngines.add(this);
	}

	/**
	 * Set list of voices this particular TTS engine currently supports
	 * 
	 * @param arr list with voices literals
	 */
	public void setVoices(List<String> arr) {
		// Replaces the whole list; null or empty input leaves no voices, and null or empty entries
		// are skipped.
		voices.clear();
		if(arr != null && !arr.isEmpty())
			for(String s : arr) {
				if(s == null || s.length() == 0)
					continue;
				Locale l = Utils.getLocaleFromString(s);
				voices.add(l);
			}
	}

	/**
	 * Get list of voices that this TTS engine supports
	 * 
	 * @return list of supported voices
	 */
	public List<Locale> getVoices() {
		return Collections.unmodifiableList(voices);
	}

	@Override
	public int compareTo(TTSEngineInfo another) {
		// Orders by ascending priority, then by label text; comparing with < and > avoids the
		// overflow a subtraction would hit with the default engine's Integer.MIN_VALUE.
		return priority < another.priority ? -1 : (priority > another.priority ? 1 : label.toString().compareTo(another.label.toString()));
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(!(o instanceof TTSEngineInfo))
			return false;
		TTSEngineInfo that = (TTSEngineInfo)o;

		// Equality and hashCode both use only the package name, so two entries with different
		// labels but the same package are equal.
		if(!packageName.equals(that.packageName))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return packageName.hashCode();
	}
	
	@Override
	public String toString() {
		return label.toString();
	}
}
