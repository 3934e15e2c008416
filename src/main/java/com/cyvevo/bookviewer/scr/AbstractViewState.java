/*
 * Common base for reader view states, holding the screen manager and position that subclasses
 * resolve and draw. The constructors take them from a position, a manager alone, or a previous
 * state, leaving both null when given null. nextTransit refreshes the position each frame and
 * reports through its return code whether drawing can proceed.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

abstract class AbstractViewState implements ReaderViewState {
	/**
	 * Shared scratch rectangle; callers read it right after the call that fills it.
	 */
	final static RectF temp_rect = new RectF();
	final ScrManager smgr;
	final ScrPos spos;
	ViewSlot slot;
	
	AbstractViewState(ScrPos spos) {
		if(spos != null) {
			this.smgr = spos.smgr;
			this.spos = spos;
		} else {
			this.smgr = null;
			this.spos = null;
		}
	}
	AbstractViewState(ScrManager smgr) {
		this.smgr = smgr;
		this.spos = null;
	}
	AbstractViewState(ReaderViewState rvs) {
		if(rvs == null) {
			this.smgr = null;
			this.spos = null;
		} else {
			this.spos = rvs.getScrPos();
			this.smgr = rvs.getScrMgr();
		}
	}

	@Override
	public final ScrManager getScrMgr() {
		return smgr;
	}
	
	@Override
	public final ScrPos getScrPos() {
		return spos;
	}
	
	@Override
	public ViewSlot getSlot() {
		return slot;
	}
	@Override
	public boolean isStable() { return false; }
	@Override
	public int nextTransit(long atime, int draw_flags) {
		// 25: nothing to do, 16: position not resolved yet, 0: ready
		if(smgr == null)
			return 25;
		// Ends the transit once native code is gone or the manager is exiting.
		if(!smgr.isNativeAlive() || smgr.isExitingNow()) {
			stopTransit();
			return 25;
		}
		if(spos != null) {
			smgr.updateScrPos(spos);
			if(!spos.isResolved())
				return 16;
		} else {
			ScrPos cpos = smgr.getCurrPos();
			if(cpos != null) {
				smgr.updateScrPos(cpos);
				if(!cpos.isResolved())
					return 16;
			}
		}
		return 0;
	}
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {}
	@Override
	public void stopTransit() { if(slot != null && slot != ViewSlot.trash) slot.clear(); }
	@Override
	public boolean isTransition() { return false; }
}
