package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * A state of a reader view: a resting page or scroll view, or a transition between such states.
 * Each frame the render thread asks nextTransit for flags, then drawTransit draws the state.
 */
public interface ReaderViewState {
	public ScrManager getScrMgr();
	public ScrPos getScrPos();
	public ViewSlot getSlot();
	public boolean isStable();
	public boolean isTransition();
	public int nextTransit(long atime, int draw_flags);
	public void drawTransit(DrawWrapper drawer, int draw_flags);
	public void stopTransit();
}
