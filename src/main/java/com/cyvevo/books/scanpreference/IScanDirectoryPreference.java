/*
 * Declares the scanner's folder lists: add and remove calls for each list, both lists as sets of
 * File, the ScanDirectoryType of a folder, and per-list checks taking a folder.
 */
package com.cyvevo.books.scanpreference;

import java.io.File;
import java.util.Set;

/**
 * The folders the book scanner walks (white list) and skips (black list).
 */
public interface IScanDirectoryPreference {
	public void addWhiteDirectory(File directory);

	public void addBlackDirectory(File directory);

	public void removeWhiteDirectory(File directory);

	public void removeBlackDirectory(File directory);

	public ScanDirectoryPreference.ScanDirectoryType getType(File directory);

	public Set<File> getWhiteList();

	public Set<File> getBlackList();

	public boolean containsWhiteSubdirectory(File directory);

	public boolean containsBlackSubdirectory(File directory);
}
