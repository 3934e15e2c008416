/*
 * Represents a reading position by section, screen and x/y offset, with a page number that stays
 * NaN until resolved. r_id identifies the section to native code when resolvePage asks for the
 * page, using the y offset in scroll mode or the screen index otherwise. Construction and moveTo
 * set modified.
 */
package com.cyvevo.bookviewer.lib;

import java.util.Locale;

public final class ScrPos implements ScrCoords
	{
	public final ScrManager smgr;
	int r_id, sect, scrn, x, y;
	float page;
	boolean modified;

	ScrPos(ScrManager smgr, int r_id, float pageno, int sec, int sci,
			int x, int y) {
		this.smgr = smgr;
		this.r_id = r_id;
		this.page = pageno;
		this.sect = sec;
		this.scrn = sci;
		this.x = x;
		this.y = y;
		this.modified = true;
	}

	/**
	 * Builds a position shifted by delta_srcs screens within the same section. Its page starts as
	 * NaN, so it counts as unresolved, and its offsets stay 0.
	 */
	ScrPos(ScrManager smgr, ScrPos spos, int r_id, int delta_srcs) {
		this.smgr = smgr;
		this.r_id = r_id;
		this.page = Float.NaN;
		this.sect = spos.sect;
		this.scrn = spos.scrn + delta_srcs;
		this.modified = true;
	}

	/**
	 * A null argument sorts first, and offsets are ignored. For example, section 2, screen 0
	 * compares above section 1, screen 9 because 2-1 = 1.
	 */
	public int compare(ScrPos othr) {
		if (othr == null)
			return 1;
		if (sect != othr.sect)
			return sect - othr.sect;
		return scrn - othr.scrn;
	}

	public int getPageNo() {
		// An unresolved page gives -1, and fractional pages are truncated, so 4.7 gives 4.
		return Float.isNaN(page) ? -1 : (int) page;
	}

	@Override
	public int getSectNo() {
		return sect;
	}

	@Override
	public int getScreNo() {
		return scrn;
	}

	@Override
	public int getXoffs() {
		return x;
	}

	@Override
	public int getYoffs() {
		return y;
	}

	public boolean isResolved() {
		// A negative page also counts as unresolved.
		return !Float.isNaN(page) && page >= 0;
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
		modified = true;
	}

	float resolvePage() {
		// The result is only returned; page is not updated here.
		return smgr.dmode == DisplayMode.SCROLL ? resolveScrollPage0(
		                                                             smgr.getObjPtr(),
		                                                             r_id,
		                                                             sect, y)
		                                        : resolveScreenPage0(
		                                                             smgr.getObjPtr(),
		                                                             r_id,
		                                                             sect,
		                                                             scrn);
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH,
		                     "ScrPos[id=%d; page=%f; sect=%d; screen=%d; offs=%d:%d]",
		                     r_id, page, sect, scrn, x, y);
	}

	private native float resolveScreenPage0(int smgr_ptr, int real_sect_id,
	                                        int secno, int scrno);

	private native float resolveScrollPage0(int smgr_ptr, int real_sect_id,
	                                        int secno, int yoffs);
}
