package com.cyvevo.books.fonts;

/**
 * Generic family a font belongs to. FontsFromXML.FAMILY_NAMES is indexed by the ordinal, and
 * fonts.json stores the name.
 */
public enum FontBaseFamily {
	Fallback, Sans, Serif, Mono, Others
}
