package com.cyvevo.bookviewer.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the reader properties the native engine (libpbbookviewer_jni) declares: the prf.*
 * properties the reader's code reads, each with its value class as the code reads it, its flags,
 * its default and what its description gives (a range, or the values of an enum). Engine takes
 * the defaults; ShadowJniWrapper reports the types and descriptions.
 */
final class PropertyTree {
	/**
	 * name | class (b bool, e enum, i integer, r real, l CSS length, s string, j JSON), then h
	 * for hidden or a for advanced | default | "min max" of a number, or the values of an enum.
	 */
	private static final String[] TABLE = {
		"prf.font_size|r|12|6 48",
		"prf.background.file|s|",
		"prf.css.color_preset|e|day|day night newspaper gray_invert user_setup",
		"prf.css.color_background|s|#FFFFFF",
		"prf.css.font_style|e|unset|unset serif sans mono",
		"prf.css.page.margin_preset|e|normal|unset none normal large custom",
		"prf.css.page.margin_left|l|3%",
		"prf.css.page.margin_right|l|3%",
		"prf.css.page.margin_top|l|3%",
		"prf.css.page.margin_bottom|l|3%",
		"prf.display.backlight-lock|b|false",
		"prf.display.backlight-manual|b|false",
		"prf.display.backlight-value|r|0.5|0 1",
		"prf.display.backlight-min-timeout|r|5|1 60",
		"prf.display.backlight-max-timeout|r|60|1 600",
		"prf.display.orientation-lock|b|false",
		"prf.display.orientation-mode|e|current|current port revport land revland",
		"prf.display.sbar.show|b|false",
		"prf.display.sbar.bottom|b|false",
		"prf.display.sbar.text_size|r|6|3 18",
		"prf.display.zoom-orig|b|false",
		"prf.display.opengl|ba|false",
		"prf.display.truecolor|ba|false",
		// pages are drawn by a plain View on the UI thread: this host composites no SurfaceView
		"prf.display.main_thread|bh|true",
		"prf.export.dir|s|",
		"prf.export.shots_count|i|1|1 100",
		// the reader's style follows the screen size (ReaderContext.setAppStyle)
		"prf.gui.style|e|Auto|Auto XSmall Small Normal Large Dark_Auto Dark_XSmall Dark_Small Dark_Normal Dark_Large",
		"prf.gui.theme|e|default-theme.json|default-theme.json",
		"prf.gui.immersive|b|false",
		"prf.gui.immersive-statusbar|b|false",
		"prf.gui.immersive-navigation|b|false",
		"prf.gui.render_mode|e|default|default page screen book scroll",
		"prf.gui.render_scale|e|default|default original fit_width fit_height fit_page",
		"prf.gui.render_mode_per_doc|b|false",
		"prf.gui.render_mode_per_pdf|b|false",
		"prf.gui.anim.type|e|none|none pop slide open curl3d",
		"prf.gui.anim.align|b|true",
		"prf.gui.anim.time|r|1|0.1 5",
		"prf.gui.anim.volume|r|0.5|0 1",
		"prf.gui.fling.accelerate|e|normal|xslow slow normal fast xfast",
		"prf.gui.fling.paged|b|false",
		"prf.gui.scale.min_page|r|1|0.1 1",
		"prf.gui.scale.max_page|r|2|1 10",
		"prf.gui.input.volume_keys|e|use|use useswap bypass",
		"prf.gui.input.swap_volume_keys|bh|false",
		"prf.gui.input.page.gesturing|b|true",
		"prf.gui.input.page.scaling|b|true",
		"prf.gui.input.page.scrolling|b|true",
		"prf.gui.input.page.selecting|b|true",
		"prf.gui.input.page.prefere|e|none|none gesturing scaling scrolling selecting",
		"prf.gui.input.scrn.gesturing|b|true",
		"prf.gui.input.scrn.scaling|b|true",
		"prf.gui.input.scrn.scrolling|b|true",
		"prf.gui.input.scrn.selecting|b|true",
		"prf.gui.input.scrn.prefere|e|none|none gesturing scaling scrolling selecting",
		"prf.gui.input.scrl.gesturing|b|true",
		"prf.gui.input.scrl.scaling|b|true",
		"prf.gui.input.scrl.scrolling|b|true",
		"prf.gui.input.scrl.selecting|b|true",
		"prf.gui.input.scrl.prefere|e|none|none gesturing scaling scrolling selecting",
		"prf.gui.touchless.dialog|b|true",
		"prf.gui.toolbars.show_all|b|false",
		"prf.gui.toolbars.left|j|",
		"prf.gui.toolbars.right|j|",
		"prf.gui.ctxmenu.max_visible_items|r|5|1 20",
		"prf.gui.ctxmenu.select_highlights|b|true",
		"prf.gui.ctxmenu.order_items|sa|",
		"prf.gui.bookmarks.icons|b|false",
		"prf.gui.search.advanced|b|false",
		// the dictionary app of the context menu's translate (an intent URI); none chosen yet
		"prf.gui.translate.intent|s|",
		"prf.gui.translate.large|b|false",
		"prf.gui.start_menu_count|ih|0",
		"prf.help.show_menu|bh|false",
		"prf.help.show_nav|bh|false",
		"prf.tts.engine|s|",
		"prf.tts.pitch|r|1|0.5 2",
		"prf.tts.speech_rate|r|1|0.5 3",
	};

	private static final Map<String, String[]> PROPS = new LinkedHashMap<String, String[]>();
	static {
		for (String row : TABLE) {
			String[] p = row.split("\\|", -1);
			PROPS.put(p[0], p);
		}
	}

	private PropertyTree() {}

	/** The declared names, in the order of the table. */
	static List<String> names() {
		return new ArrayList<String>(PROPS.keySet());
	}

	static String dflt(String name) {
		return PROPS.get(name)[2];
	}

	/** ReaderProperty's flags of a declared property (class, hidden or advanced, prf role); 0 if none. */
	static int type(String name) {
		String[] p = PROPS.get(name);
		if (p == null)
			return 0;
		int flags = 0x80000000 | ("beirlsj".indexOf(p[1].charAt(0)) + 1);
		if (p[1].indexOf('h') > 0)
			flags |= 32768;
		if (p[1].indexOf('a') > 0)
			flags |= 16384;
		return flags;
	}

	/** The description the editors read: dflt, and min and max or the enum's values; null if not declared. */
	static String describe(String name) {
		String[] p = PROPS.get(name);
		if (p == null)
			return null;
		try {
			JSONObject d = new JSONObject();
			char c = p[1].charAt(0);
			d.put("dflt", c == 'b' ? (Object) Boolean.valueOf(p[2]) : c == 'i' || c == 'r' ? (Object) Double.valueOf(p[2]) : p[2]);
			if (p.length > 3 && c == 'e')
				d.put("values", new JSONArray(p[3].split(" ")));
			else if (p.length > 3) {
				d.put("min", Double.valueOf(p[3].split(" ")[0]));
				d.put("max", Double.valueOf(p[3].split(" ")[1]));
			}
			return d.toString();
		} catch (JSONException e) {
			return null;
		}
	}
}
