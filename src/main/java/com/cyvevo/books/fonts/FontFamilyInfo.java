package com.cyvevo.books.fonts;

import java.util.ArrayList;
import java.util.List;

/**
 * A font family: its generic family, name, the languages it is forced for and its typeface files.
 */
public class FontFamilyInfo {
	public final FontBaseFamily fbf;
	public final String name;
	public boolean disabled;
	public String[] force_langs;
	public final List<FontFileInfo> files = new ArrayList<FontFileInfo>();

	public FontFamilyInfo(final FontBaseFamily fbf, final String name) {
		this.fbf = fbf;
		this.name = name;
	}

	/**
	 * A file already listed (same path) is not added twice.
	 */
	public void addFile(final FontFileInfo fi) {
		if (!files.contains(fi))
			files.add(fi);
	}
}
