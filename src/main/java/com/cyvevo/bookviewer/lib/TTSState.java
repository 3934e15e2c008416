package com.cyvevo.bookviewer.lib;

/**
 * Read-aloud states as the GUI shows them.
 */
public enum TTSState {
	Down,
	Ready,
	Paused,
	Playing
}
