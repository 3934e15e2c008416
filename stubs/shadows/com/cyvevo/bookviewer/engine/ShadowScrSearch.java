package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.ScrSearch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the ScrSearch natives of libpbbookviewer_jni: a text search over the whole
 * plain-text book whose hits become SEARCH selections (see Marks).
 */
@Implements(ScrSearch.class)
public class ShadowScrSearch {

	private static Marks.Search search(int ptr) {
		Object o = Marks.obj(ptr);
		return o instanceof Marks.Search ? (Marks.Search) o : null;
	}

	@Implementation protected static int newScrSearch0(int smgr_ptr, String text, int level, boolean whole_words, int fwd_stocksize, int bak_stocksize) {
		return Marks.newSearch(smgr_ptr, text, level, whole_words);
	}

	@Implementation protected static boolean searchStart0(int ptr) {
		Marks.Search s = search(ptr);
		return s != null && Marks.start(s);
	}

	@Implementation protected static void searchStop0(int ptr) {
		Marks.Search s = search(ptr);
		if (s != null)
			s.finished = true;
	}

	@Implementation protected static int getValue0(int ptr, int param_type) {
		Marks.Search s = search(ptr);
		return s == null ? 0 : Marks.value(s, param_type);
	}

	@Implementation protected static void searchPause0(int ptr) {
		Marks.Search s = search(ptr);
		if (s != null)
			s.paused = true;
	}

	@Implementation protected static void searchResume0(int ptr, int curr_selection_idx) {
		Marks.Search s = search(ptr);
		if (s != null)
			s.paused = false;
	}

	@Implementation protected static int[] getSelections0(int ptr) {
		Marks.Search s = search(ptr);
		return s == null ? new int[0] : Marks.keys(s);
	}

	@Implementation protected static void updateSelections0(int ptr) {
	}
}
