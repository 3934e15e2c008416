/*
 * Connects a native reading engine to Android TextToSpeech. Java asks the native side to start,
 * pause, resume or stop through actorCommand0, and processCommans routes command ids to callbacks
 * that update the started and paused flags. Sentences arrive through processText into
 * pending_texts. speakMore moves them into speaking_texts and the engine queue while the buffered
 * text stays short, and reports that size back through setBufferSize0. Completion and progress
 * listeners drop finished utterances, hide their screen selections and refill the queue; the
 * "finish" marker stops everything. Both queues are guarded by this object's monitor.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.util.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/** JNI lib representation around android Java TTS. */
public final class ScrTTS extends NativeHandleWrapper
			implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

	private static final String TAG = "tts";

	/**
	 * One sentence queued for speech. The no-argument form builds the end marker, with id "finish"
	 * and both numbers at Integer.MAX_VALUE. Otherwise the id is the ordinal as eight hex digits:
	 * ordinal 26 gives "0000001a". Equality and hashing use only the id.
	 */
	final class Utterance 
	{
		final int ordinal;
		final int selection_id;
		final String text;
		final String utteranceId;
		Utterance () {
			this.ordinal = Integer.MAX_VALUE;
			this.selection_id = Integer.MAX_VALUE;
			this.text = "";
			this.utteranceId = "finish";
		}
		Utterance (int ord, int sel, String txt) {
			this.ordinal = ord;
			this.selection_id = sel;
			this.text = txt;
			this.utteranceId = String.format("%08x", ord);
		}
		public int getSelectionKey() 
		{
			// A negative selection id maps to -1. Otherwise the TTS enum ordinal goes into the top
			// byte and the id fills the low bits, so ordinal k and id 5 give (k<<24)|5. Ids below
			// 8388607 fit in the low 23 bits.
			return selection_id < 0 ? -1 : SelectionType.TTS.ordinal()<<24 | selection_id;
		}
		@Override public boolean equals(Object object) 
		{
			return this == object || object instanceof Utterance
					&& utteranceId.equals(((Utterance)object).utteranceId);
		}
		@Override public int hashCode() 
		{
			return utteranceId.hashCode();
		}
	}

	public final JniWrapper jdev;
	private final AudioManager audioManager;
	private final AudioFocusListener audioVoiceFocusListener;
	private final TextToSpeech tts;
	/**
	 * Reused for every speak call; its "utteranceId" entry is overwritten before each enqueue so
	 * callbacks can report which utterance finished.
	 */
	private final HashMap<String,String> params;
	/**
	 * Sentences received from native that are not yet handed to the engine.
	 */
	private final LinkedList<Utterance> pending_texts;
	/**
	 * Sentences already handed to the engine, in queue order; the head is the one being spoken
	 * now.
	 */
	private final LinkedList<Utterance> speaking_texts;
	/**
	 * Source of utterance ordinals, pre-incremented so the first is 1; stopCallback resets it to
	 * 0.
	 */
	private int text_counter;
	private Locale the_locale;
	private String the_engine;
	private int smgr_id;
	private float speech_rate;
	private float pitch_value;
	private boolean initialized;
	private boolean started;
	private boolean paused;
	/**
	 * Set once updateScrSelection has checked the current head's visibility; cleared whenever the
	 * head changes, so the check runs once per sentence.
	 */
	private boolean scr_sel_shown;
	/**
	 * Start position for TTS_START; playUptoUri is its end bound, used only when playActor is
	 * bounded.
	 */
	public String playFromUri;
	public String playUptoUri;

	/**
	 * Converts to three-letter language and country codes, the form the_locale is kept in and
	 * compared against in checkLangCallback. Locale.getISO3Language and getISO3Country throw
	 * MissingResourceException when no three-letter code exists.
	 */
	public static Locale normalizeLocaleISO3(Locale loc) 
	{
		if (loc == null) return null;
		return new Locale(loc.getISO3Language(), loc.getISO3Country(), loc.getVariant());
	}

	/**
	 * A two-letter language with an empty or two-letter country is returned as is. Otherwise the
	 * available locales are scanned for a matching language (two or three letters) and country
	 * (absent, two or three letters), and the first match comes back in two-letter form, e.g.
	 * "deu"/"DEU" gives "de"/"DE". Any other shape, or no match, gives null.
	 */
	public static Locale normalizeLocaleISO2(Locale loc) 
	{
		if (loc == null) return null;
		String language =  loc.getLanguage();
		int ll = language.length();
		String country = loc.getCountry();
		int cl = country.length();
		if (ll == 2 && (cl == 2 || cl == 0)) return new Locale(language, country);
		for (Locale ls : Locale.getAvailableLocales()) {
			if (ll == 2 && language.equals(ls.getLanguage()) || ll == 3 
					&& language.equals(Utils.getISO3Language(ls)))
				if (cl == 0 || cl == 2 && country.equals(ls.getCountry())
						 || cl == 3 && country.equals(Utils.getISO3Country(ls))) {
					return cl == 0 ? new Locale(ls.getLanguage()) : new Locale(ls.getLanguage(), ls.getCountry());
				}
		}
		return null;
	}
	
	/**
	 * Rate and pitch come from preferences, default 1.0, and are applied only in onInit. Engine
	 * setup is asynchronous, so initialized stays false and most methods do nothing until onInit
	 * succeeds. A named engine is honoured only from API 14 on.
	 */
	ScrTTS(int tts_ptr, JniWrapper jdev, ScrManager smgr) {
		super(tts_ptr);
		this.jdev = jdev;
		this.smgr_id = smgr == null ? 0 : smgr.smgr_id;
		pending_texts = new LinkedList<Utterance>();
		speaking_texts = new LinkedList<Utterance>();
		params = new HashMap<String,String>();	
		this.speech_rate = jdev.getPropertyFloat("prf.tts.speech_rate", 1.f);
		this.pitch_value = jdev.getPropertyFloat("prf.tts.pitch", 1.f);
		if (Build.VERSION.SDK_INT >= 8) { 
			Context ctx = GlobalUtils.getApplication();
			audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			audioVoiceFocusListener = new AudioFocusListener(AudioManager.STREAM_VOICE_CALL);
		} else {
			audioManager = null;
			audioVoiceFocusListener = null;
		}
		the_engine = jdev.getPropertyValue("prf.tts.engine");
		if (Build.VERSION.SDK_INT < 14) {
			tts = new TextToSpeech(GlobalUtils.getApplication(), this);
		} else {
			if (the_engine.length() == 0)
				tts = new TextToSpeech(GlobalUtils.getApplication(), this);
			else
				tts = new TextToSpeech(GlobalUtils.getApplication(), this, the_engine);
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * Stores the manager id and passes it to the native side.
	 */
	public void setScrManager(ScrManager smgr) {
		this.smgr_id = smgr == null ? 0 : smgr.getObjPtr();
		setScrManager0(getObjPtr(), smgr_id);
	}

	public int getScrManagerId() {
		return smgr_id;
	}

	/**
	 * On API 8 and later an empty or null engine name falls back to the default engine. The
	 * language is then taken from the engine. If it has none, or this runs from onInit,
	 * doc.tts-language is applied, falling back to doc.language.
	 */
	public void setSpeechEngine(String engine, boolean on_init) {
		the_engine = engine;
		if (Build.VERSION.SDK_INT >= 8) {
			if (engine == null || engine.length() == 0) engine = tts.getDefaultEngine();
			tts.setEngineByPackageName(engine);
		}
		the_locale = normalizeLocaleISO3(tts.getLanguage());
		if (the_locale == null || on_init) {
			String prop = jdev.getPropertyValue("doc.tts-language");
			if (prop.length() > 0) {
				setSpeechLanguage(Utils.getLocaleFromString(prop));
			} else {
				prop = jdev.getPropertyValue("doc.language");
				if (prop.length() > 0)
					setSpeechLanguage(Utils.getLocaleFromString(prop));
			}
		}
		ReaderContext.guiUpdateAll();
	}

	/**
	 * Clamped to 0.2..10, so 15 becomes 10 and 0.1 becomes 0.2. The value is kept even before init
	 * so onInit can apply it.
	 */
	public void setSpeechRate(float rate) {
		if (rate < 0.2f) rate = 0.2f;
		speech_rate = rate > 10 ? 10 : rate;
		if (initialized)
			tts.setSpeechRate(speech_rate);
	}

	public void setPitchValue(float value) {
		if (value < 0.2f) value = 0.2f;
		pitch_value = value > 10 ? 10 : value;
		if (initialized)
			tts.setPitch(pitch_value);
	}

	/**
	 * A negative status means the locale was refused, so the two-letter form is tried once more.
	 * On success the_locale takes the engine's ISO3 locale, or the requested one if the engine
	 * reports none, and native is told through TTS_LANG.
	 */
	public void setSpeechLanguage(Locale loc) {
		if (loc != null && initialized) {
			int status = tts.setLanguage(loc);
			if (status < 0) {
				Locale l2 = normalizeLocaleISO2(loc);
				if (l2 != null)
					status = tts.setLanguage(l2);
			}
			if (status >= 0) {
				the_locale = normalizeLocaleISO3(tts.getLanguage());
				Log.i(TAG, "set lang status: " + status + "; locale: " + loc);
				ReaderContext.guiUpdateAll();
				if (the_locale == null) the_locale = normalizeLocaleISO3(loc);
				actorCommand0(getObjPtr(), TTS_LANG, the_locale.toString(), null);
			}
		}
	}

	/**
	 * Returns language plus country when the engine supports the country, language only when it
	 * supports just the language, and null otherwise or before init.
	 */
	Locale checkSpeechLanguage(Locale loc) {
		Locale l2 = null;
		Log.i(TAG, "check locale: '%s'", loc);
		if (this.initialized) {
			int status = tts.isLanguageAvailable(loc);
			Log.i(TAG, "check locale status: " + status + "; locale: " + loc);
			if (status >= TextToSpeech.LANG_COUNTRY_AVAILABLE)
				l2 = new Locale(loc.getLanguage(), loc.getCountry());
			else if (status >= TextToSpeech.LANG_AVAILABLE)
				l2 = new Locale(loc.getLanguage());
		}
		return l2;
	}

	public Locale getCurrLocale() {
		return the_locale;
	}

	/**
	 * Returns true when there is no AudioManager (below API 8), so playback goes ahead. A refusal
	 * releases focus and turns touchless mode off; a grant turns it on.
	 */
	@TargetApi(8) private boolean gainAudioFocus() {
		boolean ok = true;
		if (audioManager != null) {
			int focus = audioManager.requestAudioFocus (audioVoiceFocusListener, 
					AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
			if (focus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				freeAudioFocus();
				ok = false;
			} else {
				ReaderActivity ract = ReaderContext.getReaderActivity();
				if (ract != null) ract.setTouchlessMode("on", false);
			}
		}
		return ok;
	}

	@TargetApi(8) private void freeAudioFocus() {
		ReaderActivity ract = ReaderContext.getReaderActivity();
		if (ract != null) ract.setTouchlessMode("off", false);
		if (audioManager != null) {
			audioManager.abandonAudioFocus(audioVoiceFocusListener);
		}
	}

	/**
	 * Order matters: focus is freed and TTS selections are removed before the engine shuts down,
	 * and the native handle is released last.
	 */
	@Override public void release() {
		this.freeAudioFocus();
		ScrManager smgr = jdev.findScrManager(smgr_id);
		if (smgr != null && !smgr.isExiting())
			smgr.removeSelections(SelectionType.TTS);
		tts.shutdown();
		if (initialized) {
			initialized = started = paused = false;
		}
		ReaderContext.guiUpdateAll();
		super.release();
	}

	/**
	 * Only sends the request; the flags change later in startCallback or resumeCallback. An
	 * already started session is resumed, otherwise playback starts at playFromUri and, when
	 * bounded, stops at playUptoUri.
	 */
	public void playActor(boolean bounded) 
	{
		if (initialized && isNativeAlive() && gainAudioFocus()) {
			if (started)
				actorCommand0(getObjPtr(), TTS_RESUME, null, null);
			else
				actorCommand0(getObjPtr(), TTS_START, playFromUri, bounded ? playUptoUri : null);
		}
	}

	/**
	 * Focus is released even if the native side is gone; the pause request is sent only for a
	 * started session.
	 */
	public void pauseActor() 
	{
		if (initialized) {
			freeAudioFocus();
			if (isNativeAlive()) {
				if (started) {
					actorCommand0(getObjPtr(), TTS_PAUSE, null, null);
				}
			}
		}
	}

	public void resumeActor() 
	{
		if (initialized && isNativeAlive() && gainAudioFocus()) {
			if (started && paused) {
				actorCommand0(getObjPtr(), TTS_RESUME, null, null);
			}
		}
	}

	public void stopActor() 
	{
		if (initialized) {
			freeAudioFocus();
			if (isNativeAlive()) {
				actorCommand0(getObjPtr(), TTS_STOP, null, null);
			}
		}
	}

	/**
	 * Returns the callback's result. An unknown id is logged and yields false.
	 */
	boolean processCommans(final int cmd_id, String text) {
		boolean ok = false;
		switch (cmd_id) {
			case TTS_LANG  : ok = setLangCallback(text); break;
			case TTS_START : ok = startCallback(); break;
			case TTS_PAUSE : ok = pauseCallback(); break;
			case TTS_RESUME: ok = resumeCallback(); break;
			case TTS_STOP  : ok = stopCallback(); break;
			case TTS_CHECK_LANG: ok = checkLangCallback(text); break;
			default: Log.w(TAG, "processScrTTSCallback with unknown command: " + cmd_id);
		}
		return ok;
	}

	//called by native code when sentence is ready to play
	boolean processText(String text, int selection_id) {
		boolean ok = false;
		Log.i(TAG, "play text [%08x]: '%s'", selection_id, text);
		// Text is ignored before init. A null text becomes an empty sentence, so the buffer size
		// stays computable.
		if (initialized) {
			if (text == null) text = "";
			// selection ids this high mark the end of the text
			synchronized (this) {
				if (selection_id >= 8388607)
					pending_texts.offer(new Utterance());
				else
					pending_texts.offer(new Utterance(++text_counter, selection_id, text));
			}
			speakMore();
			ok = true;
		}
		return ok;
	}

	/**
	 * Unlike setSpeechLanguage, this updates the_locale even when both attempts fail, and it does
	 * not send TTS_LANG back to native.
	 */
	private boolean setLangCallback(String loc_name) {
		boolean ok = false;
		Log.i(TAG, "set lang callback: '%s'", loc_name);
		if (this.initialized) {
			if (loc_name != null && loc_name.length() != 0) {
				Locale loc = Utils.getLocaleFromString(loc_name);
				int status;
				if (loc != null) {
					status = tts.setLanguage(loc);
					if (status < 0) {
						Locale l2 = normalizeLocaleISO2(loc);
						if (l2 != null)
							status = tts.setLanguage(l2);
					}
					this.the_locale = normalizeLocaleISO3(tts.getLanguage());
					Log.i(TAG, "set lang status: " + status + "; locale: " + loc);
					ReaderContext.guiUpdateAll();
					ok = status >= 0;
				}
			}
		}
		return ok;
	}

	/**
	 * A name equal to the current ISO3 locale string passes at once; otherwise any non-negative
	 * availability status counts as supported.
	 */
	private boolean checkLangCallback(String loc_name) {
		boolean ok = false;
		Log.i(TAG, "check lang callback: '%s'", loc_name);
		if (this.initialized) {
			if (loc_name != null && loc_name.length() != 0) {
				if (the_locale != null && loc_name.equals(the_locale.toString())) {
					ok = true;
				} else {
					Locale loc = Utils.getLocaleFromString(loc_name);
					int status;
					if (loc != null) {
						status = tts.isLanguageAvailable(loc);
						Log.i(TAG, "check lang status: " + status + "; locale: " + loc);
						ok = status >= 0;
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Only the flags change here; text already queued starts flowing when processText calls
	 * speakMore.
	 */
	private boolean startCallback() {
		Log.i(TAG, "start callback");
		if (!initialized) {
			Log.w(TAG, "not initialized");
			return false;
		}
		started = true;
		paused = false;
		
		ReaderContext.guiUpdateAll();
		return true;
	}

	private boolean pauseCallback() {
		Log.i(TAG, "pause callback");
		if (!initialized) {
			Log.w(TAG, "not initialized");
			return false;
		}
		// paused is set before the engine stops, so a speakMore reached from a completion callback
		// during the stop queues nothing. It is cleared again if the stop fails.
		paused = true;
		int status = tts.stop();
		if (status != TextToSpeech.SUCCESS) {
			Log.w(TAG, "stop failed");
			paused = false;
			return false;
		}

		synchronized (this) {
			started = paused = true;
			// Spoken-but-unfinished sentences go back to the front of pending in their original
			// order: speaking [3,4] with pending [5] becomes pending [3,4,5], ready to replay on
			// resume.
			while (!speaking_texts.isEmpty()) {
				Utterance u = speaking_texts.removeLast();
				Log.i(TAG, "will replay [%s]: '%s'", u.utteranceId, u.text);
				pending_texts.addFirst(u);
			}
			speaking_texts.clear();

			ScrManager smgr = ReaderContext.findScrManager(smgr_id);
			// Only the first pending sentence keeps its highlight; the others are hidden until
			// they are spoken.
			if (smgr != null && !smgr.isExiting()) for (Utterance u : pending_texts) {
				ScrSelection ss = smgr.getScrSelection(u.getSelectionKey());
				if (ss != null) {
					ss.is_deleted = u != pending_texts.getFirst();
				}
			}
		}
		ReaderContext.guiUpdateAll();
		return true;
	}

	private boolean resumeCallback() {
		Log.i(TAG, "resume callback");
		if (!initialized) {
			Log.w(TAG, "not initialized");
			return false;
		}
		paused = false;
		if (started)
			speakMore();
		ReaderContext.guiUpdateAll();
		return true;
	}

	private boolean stopCallback() {
		Log.i(TAG, "stop callback");
		// Nothing is running before init, so that case counts as a successful stop.
		if (!initialized) return true;
		int status = tts.stop();
		if (status != TextToSpeech.SUCCESS) {
			Log.w(TAG, "stop failed");
			return false;
		}
		// All TTS highlights are released and both queues and the counter are reset, so the next
		// session starts fresh at ordinal 1.
		synchronized (this) {
			started = paused = false;
			ScrManager smgr = ReaderContext.findScrManager(smgr_id);
			if (smgr != null && !smgr.isExiting()) {
				smgr.updateScrElements();
				for (ScrSelection ss : smgr.getAllSelections())
					if (ss.type == SelectionType.TTS)
						ss.release();
			}
			pending_texts.clear();
			speaking_texts.clear();
			text_counter = 0;
		}
		ScrSelection ssel = ReaderContext.ctx_dlg_ssel;
		// Un-hides the generic selection of the context dialog, if playback had hidden it.
		if (ssel != null && ssel.is_deleted && ssel.type == SelectionType.GENERIC)
			ssel.is_deleted = false;
		ReaderContext.guiUpdateAll();
		return true;
	}

	/**
	 * Feeds the engine while the queued text after the head stays under LOW_BUFFER_SIZE
	 * characters. With a head plus a 30-character sentence the size is 30, so one more is added;
	 * if that one has 25 characters the size becomes 55 and filling stops. Each sentence follows
	 * 50 ms of silence with no id, so that gap raises no callback. The end marker is a 100 ms
	 * silence carrying the "finish" id.
	 */
	private synchronized void speakMore() 
	{
		if (started && !paused) {
			int buffer_size = calcBufferSize(true);
			while (!pending_texts.isEmpty() && buffer_size < LOW_BUFFER_SIZE) {
				final Utterance u = pending_texts.poll();
				if (u == null) continue;

				speaking_texts.addLast(u);
				params.put("utteranceId", u.utteranceId);
				Log.i(TAG, "speak [%s]: '%s'", u.utteranceId, u.text);

				if (u.selection_id >= 8388607) { 
					tts.playSilence(100, TextToSpeech.QUEUE_ADD, params);
				} else {
					tts.playSilence(50, TextToSpeech.QUEUE_ADD, null);
					tts.speak(u.text, TextToSpeech.QUEUE_ADD, params);
				}

				buffer_size = calcBufferSize(true);
				Log.i(TAG, "speak more, buffer size (excluding first): " + buffer_size);
				setBufferSize0(getObjPtr(), buffer_size);
				ScrManager smgr = ReaderContext.findScrManager(smgr_id);
				if (smgr != null && !smgr.isExiting()) {
					scr_sel_shown = false;
					ScrSelection ss = smgr.getScrSelection(u.getSelectionKey());
					if (ss != null) ss.is_deleted = false;
					// A new head needs its highlight shown, so the visibility check is re-armed
					// and a render scheduled.
					smgr.reader.requestRenderIn(35, true);
				}
			}
		}
	}

	private void dumpQueues() {}

	/**
	 * Stored rate and pitch are applied, and initialized is set before setSpeechEngine because
	 * setSpeechLanguage does nothing until it is true. The listener API depends on the platform
	 * level. The result is reported to native only while the handle is alive.
	 */
	@Override public void onInit(int status) 
	{
		if (status == TextToSpeech.SUCCESS) {
			this.tts.setSpeechRate(speech_rate);
			this.tts.setPitch(pitch_value);
			initialized = true;
			TTSEngineInfo.onTTSInitialized(this);
			setSpeechEngine(the_engine, true);
			if (Build.VERSION.SDK_INT < 15) {
				this.tts.setOnUtteranceCompletedListener(this);
			} else {
				tts.setOnUtteranceProgressListener(new ProgressListener());
			}
		} else {
			initialized = false;
		}
		Log.i(TAG, "onInit: successs = " + initialized);
		if (isNativeAlive()) setInitialized0(getObjPtr(), initialized);
		ReaderContext.guiUpdateAll();
	}

	@Override public void onUtteranceCompleted(String utteranceId) 
	{
		removeSpeakingUtterance(utteranceId);
	}

	/**
	 * Sums text lengths, optionally skipping the head: ["ab","cde","f"] gives 4. Not synchronized
	 * itself; the callers that change speaking_texts hold the lock.
	 */
	final int calcBufferSize(boolean exclude_first) {
		int size = 0;
		for (Utterance speaking_text : speaking_texts) {
			if (exclude_first) {
				exclude_first = false;
				continue;
			}
			size += speaking_text.text.length();
		}
		return size;
	}

	/**
	 * "finish" ends the session. Any other id is removed from speaking_texts, and the new buffer
	 * size is sent to native before speakMore refills. The removed sentence's selection is then
	 * deleted and a render scheduled. Returns true only if the id was found, so an id already
	 * removed returns false.
	 */
	final boolean removeSpeakingUtterance(String utteranceId) {
		Log.i(TAG, "completed utterance: " + utteranceId);
		boolean ok = false;
		if ("finish".equals(utteranceId)) {
			stopActor();
			stopCallback();
		} else {
			Utterance first = null;
			int buffer_size;
			synchronized (this) {
				for (Utterance u : speaking_texts) {
					if (u.utteranceId.equals(utteranceId)) {
						speaking_texts.remove(first = u);
						break;
					}
				}
				buffer_size = calcBufferSize(true);
				setBufferSize0(getObjPtr(), buffer_size);
			}
			Log.i(TAG, "completed utterance, buffer size (excluding first): " + buffer_size);
			speakMore();

			if (first != null) {
				ScrManager smgr = ReaderContext.findScrManager(smgr_id);
				if (smgr != null && !smgr.isExiting()) {
					ScrSelection ss = smgr.getScrSelection(first.getSelectionKey());
					if (ss != null) {
						ss.is_deleted = true;
						smgr.removeSelection(ss);
					}
					scr_sel_shown = false;
					smgr.reader.requestRenderIn(35, true);
				}
			}
			ok = first != null;
		}
		return ok;
	}

	public void updateScrSelection() 
	{
		// Scrolls to the head sentence if its selection is off screen and not hidden, at most once
		// per head.
		if (scr_sel_shown) return;
		Utterance first = speaking_texts.peek();
		if (first != null) {
			ScrManager smgr = ReaderContext.findScrManager(smgr_id);
			if (smgr != null && !smgr.isExiting()) {
				scr_sel_shown = true;
				ScrSelection ssel = smgr.getScrSelection(first.getSelectionKey());
				if (ssel != null && !ssel.is_visible && !ssel.is_deleted) {
					Log.d("ssel vis", "ScrSel [%03d] is not fully visible, jumping to %s", 
							ssel.getIndex(), ssel.getStartUri());
					smgr.scrollToUri(ssel.getStartUri(), false);
					smgr.reader.requestRenderIn(35, true);
				}
			}
		}
	}

	/**
	 * Buffer threshold in characters of queued text beyond the head. The ids below are the command
	 * codes sent through actorCommand0 and handled by processCommans.
	 */
	public static final int LOW_BUFFER_SIZE = 40;
	public static final int TTS_LANG = 1;
	public static final int TTS_START = 2;
	public static final int TTS_PAUSE = 3;
	public static final int TTS_RESUME = 4;
	public static final int TTS_STOP = 5;
	public static final int TTS_CHECK_LANG = 6;

	@TargetApi(8) final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		final int stream;

		AudioFocusListener(int stream) {
			this.stream = stream;
		}

		/**
		 * Negative focus changes are the loss kinds. Pausing runs both the native request and the
		 * local pause at once, without waiting for native to call back.
		 */
		@Override public void onAudioFocusChange(int focusChange) {
			if (focusChange < 0) {
				//Loss of audio priority
				pauseActor();
				pauseCallback();
			}
		}
	}

	@TargetApi(15) final class ProgressListener extends UtteranceProgressListener {

		/**
		 * Utterances ahead of the started one in speaking_texts are handled as completed and
		 * removed, so the head matches what is heard; the loop stops when a removal fails, so it
		 * cannot spin. The started sentence's highlight is then shown.
		 */
		@Override public void onStart(String utteranceId) {
			if ("finish".equals(utteranceId)) {
				stopActor();
				stopCallback();
			} else {
				Utterance u;
				while ((u = speaking_texts.peek()) != null && !u.utteranceId.equals(utteranceId)) {
					if (!removeSpeakingUtterance(u.utteranceId))
						break;
				}
				u = speaking_texts.peek();
				if (u != null && started) {
					ScrManager smgr = ReaderContext.findScrManager(smgr_id);
					if (smgr == null || smgr.isExiting()) return;
					ScrSelection ss = smgr.getScrSelection(u.getSelectionKey());
					if (ss != null) ss.is_deleted = false;
				}
			}
		}

		@Override public void onDone(String utteranceId) {
			removeSpeakingUtterance(utteranceId);
		}

		@Override public void onError(String utteranceId) {
			removeSpeakingUtterance(utteranceId);
		}
	}

	private static native void actorCommand0(int tts_ptr, int cmd_id, String text, String text2);
	private static native void setScrManager0(int tts_ptr, int smgr_id);
	private static native void setBufferSize0(int tts_ptr, int bufferSize);
	private static native boolean setInitialized0(int tts_ptr, boolean value);
}
