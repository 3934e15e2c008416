package com.cyvevo.bookstall.simpleandroid;

import java.io.File;
import java.util.Comparator;

/**
 * Folder listing order: folders before files, each by name ignoring case.
 */
public class FileComparator implements Comparator<File> {
	@Override
	public int compare(File lhs, File rhs) {
		final boolean ld = lhs.isDirectory();
		if (ld != rhs.isDirectory())
			return ld ? -1 : 1;
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}
}
