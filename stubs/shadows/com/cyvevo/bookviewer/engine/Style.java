package com.cyvevo.bookviewer.engine;

import android.graphics.Color;
import android.graphics.Typeface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native engine's styling of a reflowed book (libpbbookviewer_jni): the colours
 * of the colour preset (prf.css.color_preset) and the face the text is laid out in, taken from
 * the font list the app's font manager writes (fonts.json in the external resources folder).
 */
final class Style {
	/** The properties a layout reads besides the font size; the open book takes a change at once. */
	static final List<String> PROPERTIES = Arrays.asList("prf.css.color_preset", "prf.css.color_background", "prf.css.font_style");

	private static final Map<String, Typeface> faces = new HashMap<String, Typeface>();

	private Style() {}

	/** A layout of the open book in the style now set. */
	static TextBook.Layout layout(Engine e, int width, int height, float text_px) {
		int[] colors = colors(e);
		return e.doc.book.new Layout(width, height, text_px, face(e), colors[0], colors[1]);
	}

	/**
	 * Text and page colours of the preset, the page as ReaderActivity paints the frame around it:
	 * night and gray_invert on black, newspaper on cream, user_setup on prf.css.color_background
	 * (with text that stands out from it), day black on white.
	 */
	static int[] colors(Engine e) {
		String preset = e.getProperty("prf.css.color_preset");
		if (preset.equals("night"))
			return new int[] { 0xFFB0B0B0, Color.BLACK };
		if (preset.equals("gray_invert"))
			return new int[] { Color.WHITE, Color.BLACK };
		if (preset.equals("newspaper"))
			return new int[] { 0xFF3A2E1C, 0xFFFCF7E5 };
		if (preset.equals("user_setup"))
			try {
				int bg = Color.parseColor(e.getProperty("prf.css.color_background"));
				int luma = (Color.red(bg) * 299 + Color.green(bg) * 587 + Color.blue(bg) * 114) / 1000;
				return new int[] { luma < 128 ? Color.WHITE : Color.BLACK, bg };
			} catch (IllegalArgumentException ex) {
			}
		return new int[] { Color.BLACK, Color.WHITE };
	}

	/**
	 * The face of the book's forced font (doc.css_force_font), else of the family bound to the
	 * book's language, else of the generic family of prf.css.font_style; null for the default.
	 */
	static Typeface face(Engine e) {
		JSONArray fonts = fontList(e);
		String file = fileOf(fonts, "name", e.getProperty("doc.css_force_font"));
		if (file == null)
			file = fileOf(fonts, "force-langs", language(e));
		if (file == null) {
			int i = Arrays.asList("serif", "sans", "mono").indexOf(e.getProperty("prf.css.font_style"));
			file = i < 0 ? null : fileOf(fonts, "family", new String[] { "Serif", "Sans", "Mono" }[i]);
		}
		if (file == null)
			return null;
		// a list written on another start may name the file where the resource folder was then
		File f = new File(file);
		for (int i = 0; !f.isFile() && i < e.res_dirs.length; i++)
			f = new File(e.res_dirs[i] + "/fonts", new File(file).getName());
		if (!f.isFile())
			return null;
		Typeface face = faces.get(f.getPath());
		if (face == null)
			faces.put(f.getPath(), face = Typeface.createFromFile(f));
		return face;
	}

	/** The book's language as the font dialog takes it: doc.language, else the library's, else the device's. */
	private static String language(Engine e) {
		String lang = e.getProperty("doc.language");
		if (lang.length() == 0)
			lang = e.getProperty("lib.default-language");
		return lang.length() == 0 ? Locale.getDefault().getLanguage() : lang.split("[-_]")[0];
	}

	private static JSONArray fontList(Engine e) {
		try {
			File f = new File(e.res_dirs.length > 0 ? e.res_dirs[0] : ".", "fonts.json");
			return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("fonts");
		} catch (Exception ex) {
			return new JSONArray();
		}
	}

	/**
	 * The regular face's file of the first family whose key has the value (for force-langs: holds
	 * it), or its first file; null when none has.
	 */
	private static String fileOf(JSONArray fonts, String key, String value) {
		if (value.length() == 0)
			return null;
		for (int i = 0; i < fonts.length(); i++) {
			JSONObject font = fonts.optJSONObject(i);
			if (font == null || font.optBoolean("disabled"))
				continue;
			JSONArray langs = font.optJSONArray(key);
			boolean match = langs == null ? value.equals(font.optString(key)) : langs.toString().contains("\"" + value + "\"");
			JSONArray faces = font.optJSONArray("typefaces");
			if (!match || faces == null || faces.length() == 0)
				continue;
			for (int t = 0; t < faces.length(); t++) {
				JSONObject face = faces.optJSONObject(t);
				if (face != null && !face.has("weight") && !face.has("style"))
					return face.optString("file");
			}
			return faces.optJSONObject(0).optString("file");
		}
		return null;
	}
}
