/*
 * Each ScrSelection native looks up the Marks.Sel registered under its pointer and delegates to
 * Marks; an unknown pointer yields 0, -1, null, an empty string, an empty array or four zeros
 * rather than failing.
 */
package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.ScrSelection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands for the ScrSelection natives of libpbbookviewer_jni: a selection is a char range of the
 * plain-text book (see Marks).
 */
@Implements(ScrSelection.class)
public class ShadowScrSelection {

	private static Marks.Sel sel(int ptr) {
		Object o = Marks.obj(ptr);
		return o instanceof Marks.Sel ? (Marks.Sel) o : null;
	}

	@Implementation protected static int newScrSelection0(int smgr_ptr, int key, String start_uri, String stop_uri) {
		return Marks.newSelection(smgr_ptr, key, start_uri, stop_uri);
	}

	@Implementation protected static int[] getCoords0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? new int[0] : Marks.coords(s);
	}

	/** pos_type 0 moves the start point, 1 the end point; a negative section clears it. */
	@Implementation protected static void setScrPos0(int ptr, int pos_type, int sect, int scrn, int x, int y) {
		Marks.Sel s = sel(ptr);
		if (s != null && (pos_type == 0 || pos_type == 1))
			s.pos[pos_type] = sect < 0 ? null : new int[] { sect, scrn, x, y };
	}

	@Implementation protected static int getKey0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? 0 : s.key;
	}

	@Implementation protected static String getAnchorUri0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? null : Marks.location(s, false);
	}

	@Implementation protected static String getStartUri0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? null : Marks.location(s, false);
	}

	@Implementation protected static float getStartPage0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? -1 : Marks.page(s, false);
	}

	@Implementation protected static String getStopUri0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? null : Marks.location(s, true);
	}

	@Implementation protected static float getStopPage0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? -1 : Marks.page(s, true);
	}

	@Implementation protected static String getText0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? "" : Marks.text(s);
	}

	@Implementation protected static boolean intersects0(int ptr1, int ptr2) {
		Marks.Sel a = sel(ptr1), b = sel(ptr2);
		return a != null && b != null && a.start < b.stop && b.start < a.stop;
	}

	@Implementation protected static int[] getAnchor0(int ptr) {
		Marks.Sel s = sel(ptr);
		return s == null ? new int[] { 0, 0, 0, 0 } : Marks.anchor(s);
	}
}
