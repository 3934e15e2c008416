/*
 * Enumerates state-change flags shared with native code; each constant passes its name and ordinal
 * to a native check as it is constructed, so declaration order matters.
 */
package com.cyvevo.bookviewer.lib;

/**
 * Flags used for communication between native and Java library parts.
 */
public enum StateChange {
	SC_EXT_LIB_START,
	SC_EXT_LIB_STOP,
	SC_DOCUMENT_LOADED,
	SC_DOCUMENT_LOAD_ERROR,
	SC_DOCUMENT_CLOSED,
	SC_READER_LIB_STOP,
	SC_START_THREAD,
	SC_STOP_THREAD,
	SC_LAYOUT_SECTION_UPDATED,
	SC_TOC_CHANGED,
	SC_SCTRL_ALL_VIS_DRAWN;
	
	public static final StateChange[] VALUES = values();
	StateChange() {
		checkDeclaration(name(), ordinal());
	}
	private static native void checkDeclaration(String name, int ordinal);
}
