/*
 * Callbacks that report state changes, errors, primary view setup and frame switches, so test code
 * can follow the reader.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderFrame;

/**
 * Hooks for automated tests of the reader.
 */
public interface TestsListener {
	public void notifyStateChange(StateChange sc);
	public void notifyError(ErrLevel lvl, ErrSource src, String message);
	public void notifyPrimaryView(DisplayParams params, boolean created);
	public void notifyFrameChanged(ReaderFrame frame);
}
