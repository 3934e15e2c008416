/*
 * Maps language or script groups to lists of code aliases, so a font's language can be stored as a
 * short code and parsed back.
 */
package com.cyvevo.books.fonts;

public enum FontLanguage {
	/**
	 * Its only alias is empty, and fromString rejects empty input before scanning, so this
	 * constant is reached only as the fallback.
	 */
	Unspecified(""),

	Japan("ja", "jp"),

	// simplified Chinese
	China("zh", "zh-CN", "zh-SP", "zh-Hans"),

	Taiwan("zh-TW", "zh-HK", "zh-MO", "zh-Hant"),

	Korea("kr", "kp", "ko"),

	Arabic("ar", "ara"),

	Hebrew("he", "heb", "hbo"),

	Armenian("hy", "arm", "hye"),

	Georgian("ka", "geo", "kat"),

	Ethiopic("eth"),

	Malayalam("ml", "mal"),

	Devanagari("hi", "hin", "mr", "mar", "omr", "ne", "nep", "awa", "brx", "bho", "gju", "gbm", "kfy", "kok", "mag"),

	Tamil("ta", "tam"),

	Thai("th", "tha"),

	Bengali("bn", "ben"),

	Kannada("kn", "kan"),

	Telugi("te", "tel"),

	Khmer("km", "khm", "kxm"),

	Lao("lo", "lao", "tts"),

	Myanmar("my", "bur", "mya", "int", "tvn", "tco", "rki", "rmz"),

	Gujarati("gu", "guj"),

	Punjabi("pa", "pan", "pnb"),

	Sinhala("si", "sin"),

	Other("other"),

	// symbols fonts
	Symbols("ding", "symbols", "wingdings", "emoji"),

	Fallback("fb", "fallback");

	/**
	 * The first alias is the one written to fonts.json for a file's language, so it must parse
	 * back to the same constant.
	 */
	public final String abbr[];

	FontLanguage(final String... abbr) {
		this.abbr = abbr;
	}

	/**
	 * Scans constants in declaration order, trying the constant name and then each alias without
	 * regard to case. For example, "JAPAN" matches by name and "zh-hk" by alias to Taiwan. Null,
	 * empty or unknown input gives Unspecified.
	 */
	public static FontLanguage fromString(final String name) {
		if (name != null && name.length() != 0) {
			for (FontLanguage lang : values()) {
				if (lang.name().equalsIgnoreCase(name))
					return lang;
				for (String abbr : lang.abbr) {
					if (abbr.equalsIgnoreCase(name))
						return lang;
				}
			}
		}
		return Unspecified;
	}
}
