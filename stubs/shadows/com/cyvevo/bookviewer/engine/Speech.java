package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.JniWrapper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Part of the stand-in for the native reader engine (libpbbookviewer_jni): the read-aloud actor.
 * It reads the plain-text book sentence by sentence from a location on, handing each sentence to
 * the Java side (processScrTTSText, with a TTS selection over it) while fewer than BUFFER chars are
 * queued there, and answers start, pause, resume, stop and language commands through
 * processScrTTSCommand.
 */
final class Speech {
	static final int LANG = 1, START = 2, PAUSE = 3, RESUME = 4, STOP = 5;
	static final int END_OF_TEXT = 0x7FFFFF;
	static final int BUFFER = 40;

	int ptr, smgr_ptr, queued, next, upto, sentence;
	boolean initialized, started, paused;

	static int open(int smgr_ptr) {
		Speech s = new Speech();
		s.smgr_ptr = smgr_ptr;
		return s.ptr = Engine.get().register(s);
	}

	static Speech of(int ptr) {
		Object o = Engine.object(ptr);
		return o instanceof Speech ? (Speech) o : null;
	}

	private static boolean upcall(String method, int ptr, int a, String text) {
		JniWrapper jni = Engine.get().jni;
		Object r = method.equals("processScrTTSText")
				? ReflectionHelpers.callInstanceMethod(jni, method, ClassParameter.from(int.class, ptr), ClassParameter.from(String.class, text), ClassParameter.from(int.class, a))
				: ReflectionHelpers.callInstanceMethod(jni, method, ClassParameter.from(int.class, ptr), ClassParameter.from(int.class, a), ClassParameter.from(String.class, text));
		return Boolean.TRUE.equals(r);
	}

	void command(final int cmd, final String text, final String text2) {
		final Engine e = Engine.get();
		e.post(new Runnable() {
			public void run() {
				switch (cmd) {
				case START: {
					String t = e.doc.book.text;
					Object o = Engine.object(smgr_ptr);
					int from = e.doc.book.charOfLocation(text);
					if (from < 0 && o instanceof Engine.Smgr)
						from = ((Engine.Smgr) o).layout.firstChar(((Engine.Smgr) o).curr_scrn);
					next = Math.max(0, from);
					upto = text2 == null ? t.length() : Math.min(t.length(), e.doc.book.charOfLocation(text2) + 1);
					started = true;
					paused = false;
					queued = 0;
					upcall("processScrTTSCommand", ptr, START, null);
					feed();
					break;
				}
				case PAUSE:
					paused = true;
					upcall("processScrTTSCommand", ptr, PAUSE, null);
					break;
				case RESUME:
					paused = false;
					upcall("processScrTTSCommand", ptr, RESUME, null);
					feed();
					break;
				case STOP:
					started = paused = false;
					upcall("processScrTTSCommand", ptr, STOP, null);
					break;
				default:
					upcall("processScrTTSCommand", ptr, cmd, text);
				}
			}
		});
	}

	/** Hands on sentences while the Java side has room for them; the end of the text once read. */
	void feed() {
		if (!started || paused)
			return;
		String t = Engine.get().doc.book.text;
		while (queued < BUFFER && next < upto) {
			int end = next;
			while (end < upto && ".!?\n".indexOf(t.charAt(end)) < 0)
				end++;
			end = Math.min(upto, end + 1);
			String s = t.substring(next, end).trim();
			int from = t.indexOf(s, next);
			next = end;
			if (s.length() == 0)
				continue;
			queued += s.length();
			int id = ++sentence & 0xFFFFF;
			// the sentence is shown as a TTS selection, which the Java side follows on the screens
			Object o = Engine.object(smgr_ptr);
			if (o instanceof Engine.Smgr)
				Marks.addSelection((Engine.Smgr) o, Marks.TTS, id, from, from + s.length());
			upcall("processScrTTSText", ptr, id, s);
		}
		if (next >= upto && started) {
			started = false;
			upcall("processScrTTSText", ptr, END_OF_TEXT, "");
		}
	}

	/** The Java side reports how many chars it still has queued. */
	void setBuffer(int size) {
		queued = size;
		final Engine e = Engine.get();
		e.post(new Runnable() {
			public void run() {
				feed();
			}
		});
	}
}
