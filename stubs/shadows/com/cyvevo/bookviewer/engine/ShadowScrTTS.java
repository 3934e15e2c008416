/*
 * Forwards each ScrTTS native to the Speech registered under ptr; unknown pointers are ignored.
 */
package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.ScrTTS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the ScrTTS natives of libpbbookviewer_jni: the read-aloud actor over the plain-text
 * book (see Speech).
 */
@Implements(ScrTTS.class)
public class ShadowScrTTS {

	@Implementation protected static void actorCommand0(int ptr, int cmd, String text, String text2) {
		Speech s = Speech.of(ptr);
		if (s != null)
			s.command(cmd, text, text2);
	}

	@Implementation protected static void setScrManager0(int ptr, int smgr_ptr) {
		Speech s = Speech.of(ptr);
		if (s != null)
			s.smgr_ptr = smgr_ptr;
	}

	@Implementation protected static void setBufferSize0(int ptr, int size) {
		Speech s = Speech.of(ptr);
		if (s != null)
			s.setBuffer(size);
	}

	@Implementation protected static boolean setInitialized0(int ptr, boolean value) {
		Speech s = Speech.of(ptr);
		if (s != null)
			s.initialized = value;
		return s != null;
	}
}
