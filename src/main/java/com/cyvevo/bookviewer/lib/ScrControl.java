/*
 * Tracks a draggable on-screen handle whose position is kept in book-text coordinates. When stk is
 * 0 or 1, the handle marks the start or end of a selection and is read from the selection's coords
 * by updatePosition(ScrManager). Larger stk values are KIND_* bit sets that place the handle on
 * the edges of a rectangle, and updatePosition(RectF, RectF, int) computes them. getPosition turns
 * the stored text point into a rectangle for a given section, adding any live drag offset.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.ReaderContext;

public final class ScrControl {
	public static final int KIND_BEGIN = 0, KIND_END = 1, KIND_LEFT = 2,
			KIND_TOP = 4, KIND_RIGHT = 8, KIND_BOTTOM = 16,
			KIND_FAST_RECT = 32;
	public static final ScrControl[] EMPTY_ARRAY = new ScrControl[0];

	/**
	 * stk 0 means the begin handle and 1 the end handle; any other value is read as a combination
	 * of KIND_LEFT/RIGHT/TOP/BOTTOM bits.
	 */
	public final int smgr_id, ssel_id, ssel_key, stk;
	public final RectF bounds = new RectF();
	public final PointF anchor = new PointF();
	public final Rect position = new Rect();
	public final JniWrapper jdev;
	private int text_sect, text_l, text_t, text_h;
	public boolean not_drawn_yet, not_drawn_at_all;
	public int flip_mode;

	public ScrControl(ScrManager smgr, int stk) {
		this.jdev = smgr.jdev;
		this.smgr_id = smgr.smgr_id;
		// These constructors use selection key 0 when updatePosition looks up the selection.
		this.ssel_id = ssel_key = 0;
		this.stk = stk;
		updatePosition(smgr);
	}

	public ScrControl(int smgr_id, int stk) {
		this.jdev = ReaderContext.getJniWrapper();
		this.smgr_id = smgr_id;
		this.ssel_id = ssel_key = 0;
		this.stk = stk;
		updatePosition(null);
	}

	public ScrControl(ScrSelection ssel, int stk) {
		this.jdev = ReaderContext.getJniWrapper();
		this.smgr_id = ssel.smgr_id;
		this.ssel_id = ssel.ssel_id;
		this.ssel_key = ssel.key;
		this.stk = stk;
		updatePosition(null);
	}

	public void updatePosition(ScrManager smgr) {
		if (stk < 0 || stk > 1)
			return;
		if (smgr == null || smgr.smgr_id != this.smgr_id)
			smgr = jdev.findScrManager(this.smgr_id);
		// The selection coords come in groups of six ints. The begin handle reads the first group
		// and the end handle reads the last one. For example, if the length is 12 and stk is 1,
		// then ci is 6 and text_l = coords[8] + coords[10], which places the handle at the right
		// edge of the last piece.
		ScrSelection soe = smgr.getScrSelection(ssel_key);
		if (soe == null || soe.coords.length < 6)
			return;
		int ci = 0;
		if (stk == 1) {
			ci = soe.coords.length - 6;
		}
		text_sect = soe.coords[ci + 0];
		text_l = soe.coords[ci + 2];
		text_t = soe.coords[ci + 3];
		if (stk == 1) {
			text_l += soe.coords[ci + 4];
		}
		text_h = soe.coords[ci + 5];
	}

	public void updatePosition(RectF book_rect, RectF scrn_rect, int sz) {
		if (stk <= 1)
			return;

		// The padding is doubled on the side the handle sits on. With sz = 10 and KIND_LEFT |
		// KIND_TOP, the bounds become (sx-20, sy-20, sx+10, sy+10) around the screen anchor.
		int pl = sz, pt = sz, pr = sz, pb = sz;
		float bx, sx, by, sy;
		if ((stk & KIND_LEFT) == KIND_LEFT) {
			bx = book_rect.left;
			sx = scrn_rect.left;
			pl = sz + sz;
		} else if ((stk & KIND_RIGHT) == KIND_RIGHT) {
			bx = book_rect.right;
			sx = scrn_rect.right;
			pr = sz + sz;
		} else {
			bx = book_rect.centerX();
			sx = scrn_rect.centerX();
		}
		if ((stk & KIND_TOP) == KIND_TOP) {
			by = book_rect.top;
			sy = scrn_rect.top;
			pt = sz + sz;
		} else if ((stk & KIND_BOTTOM) == KIND_BOTTOM) {
			by = book_rect.bottom;
			sy = scrn_rect.bottom;
			pb = sz + sz;
		} else {
			by = book_rect.centerY();
			sy = scrn_rect.centerY();
		}
		text_l = (int) bx;
		text_t = (int) by;
		// For edge handles, position collapses to a single point in book coordinates, and
		// getPosition returns it unchanged.
		position.set(text_l, text_t, text_l, text_t);

		bounds.set(sx - pl, sy - pt, pr + sx, pb + sy);
		anchor.set(sx, sy);
	}

	public Rect getPosition(ScrManager smgr, final int secno) {
		if (stk < 0 || stk > 1)
			return position;
		int x = text_l, y = text_t;
		if (smgr == null || smgr.smgr_id != this.smgr_id)
			smgr = jdev.findScrManager(this.smgr_id);
		ReaderContext.DragControls drag = ReaderContext.getDragControls();
		if (drag != null && this == drag.getCurrControl()) {
			x += drag.getDragOffsX();
			y += drag.getDragOffsY();
		}
		// When the handle lies in another section, the vertical distance between the sections is
		// subtracted. The long is clamped first, leaving 32767 of headroom, so that the int cast
		// and the subtraction from y stay within range.
		if (this.text_sect != secno) {
			long sect_dist_y = smgr.getSectionsOffs(secno, this.text_sect);
			if (sect_dist_y > Integer.MAX_VALUE - 32767)
				sect_dist_y = (Integer.MAX_VALUE - 32767);
			else if (sect_dist_y < -(Integer.MAX_VALUE - 32767))
				sect_dist_y = -(Integer.MAX_VALUE - 32767);
			y -= (int) sect_dist_y;
		}
		// The rectangle has zero width and spans the text line height below the point.
		position.set(x, y, x, y + text_h);
		return position;
	}

}
