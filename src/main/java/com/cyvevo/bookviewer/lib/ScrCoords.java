package com.cyvevo.bookviewer.lib;

/**
 * A point of a laid-out screen: section, screen within the section and offsets within the screen.
 */
public interface ScrCoords {
	public int getSectNo();
	public int getScreNo();
	public int getXoffs();
	public int getYoffs();
}
