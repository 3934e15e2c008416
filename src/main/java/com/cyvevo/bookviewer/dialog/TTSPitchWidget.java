/*
 * Provides a seek bar for the TTS pitch, bound to prf.tts.pitch unless the config names another
 * property. When the thumb is released, the setting is saved through JniWrapper and the parsed
 * value is applied to the running TTS engine.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.View;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrTTS;

import net.lanlelin.ui.theme.android.widget.SeekerWidget;

public class TTSPitchWidget extends SeekerWidget {

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// A missing or empty property-name falls back to the default key.
		String prop = getConfig().getString("property-name", "");
		if (prop == null || prop.length() == 0)
			getConfig().putOtherRaw("property-name", "prf.tts.pitch");
	}

	@Override
	public void onStartTrackingTouch(View view) {
		super.onStartTrackingTouch(view);
	}

	@Override
	public void onStopTrackingTouch(View view) {
		super.onStopTrackingTouch(view);
		// Without property info nothing is saved or applied.
		if (pinfo == null)
			return;

		JniWrapper jdev = ReaderContext.getJniWrapper();
		jdev.saveSettings(pinfo.getKey());
		ScrTTS tts = jdev.getTTS();
		if (tts == null)
			return;

		String value = pinfo.getValue();
		// The setting is already saved, so a value that fails to parse is only logged.
		try {
			tts.setPitchValue(Float.parseFloat(value));
		} catch (Exception e) {
			Log.e("tts", e, "Error setting tts pitch '%s'", value);
		}
	}
}
