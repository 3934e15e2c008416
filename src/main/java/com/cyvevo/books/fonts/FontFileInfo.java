/*
 * Describes one font file by its path, family name, weight, style, language and disabled flag.
 * Equality and hashing use only the path, so two entries for the same file match even when their
 * other fields differ.
 */
package com.cyvevo.books.fonts;

public class FontFileInfo {
	public final String file;
	public final String name;
	/**
	 * Not final: the font manager replaces a detected language of Unspecified with one guessed
	 * from the font name after construction.
	 */
	public FontLanguage lang;
	public final FontStyle style;
	public final FontWeight weight;
	/**
	 * Left false by both public constructors; only the package constructor and later assignments
	 * set it.
	 */
	public boolean disabled;

	public FontFileInfo(final String file, final String name) {
		this.file = file;
		this.name = name;
		this.lang = FontLanguage.Unspecified;
		this.style = FontStyle.REGULAR;
		this.weight = FontWeight.FW_400_NORMAL;
	}

	public FontFileInfo(final String file, final String name, final String weight, final String style) {
		this.file = file;
		this.name = name;
		this.weight = FontWeight.fromString(weight);
		this.style = FontStyle.fromString(style);
		this.lang = FontLanguage.Unspecified;
	}

	FontFileInfo(final String file, final String name,
				 final FontWeight weight, final FontStyle style, final FontLanguage lang, final boolean disabled) {
		this.file = file;
		this.name = name;
		this.weight = weight;
		this.style = style;
		this.lang = lang;
		this.disabled = disabled;
	}

	/**
	 * Hashes the path alone, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof FontFileInfo))
			return false;
		final FontFileInfo other = (FontFileInfo) obj;
		if (!file.equals(other.file))
			return false;
		return true;
	}

}
