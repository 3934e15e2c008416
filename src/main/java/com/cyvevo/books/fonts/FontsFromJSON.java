/*
 * Reads fonts.json into font families through the manager and writes the manager's families back
 * in the same layout. Parsing adds typeface entries to families directly. Writing drops default
 * values so that reading the output restores them.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class FontsFromJSON {
    private final FontManagerAndroid fmgr;

    FontsFromJSON(final FontManagerAndroid fmgr) {
        this.fmgr = fmgr;
    }

    /**
     * Returns false when the file is missing or unreadable, or when parsing throws; the exception
     * is logged and not rethrown. Families created before the failing entry stay in the manager.
     */
    boolean loadFontCfg(final String fname, final String defaultDir) {
        final File cfg = new File(fname);
        if (!(cfg.exists() && cfg.canRead())) {
            return false;
        }
        try {
            Log.i("font mgr", "Parsing config file %s", fname);
            parseFontCfg(cfg, defaultDir);
        } catch (final Exception e) {
            Log.e("font mgr", e, "Error while parsing font config file %s", fname);
            return false;
        }
        return true;
    }

    private void parseFontCfg(final File file, final String defaultDir) throws Exception {
        // Expects a top-level "fonts" array of objects with "family", "name" and a "typefaces"
        // array; a missing required key throws and ends the whole parse.
        final JSONObject cfg = new JSONObject(GlobalUtils.readFileFrom(null, file.getAbsolutePath()));
        final JSONArray jfonts = cfg.getJSONArray("fonts");
        for (int i = 0; i < jfonts.length(); i++) {
            final JSONObject jfont = jfonts.getJSONObject(i);
            // valueOf throws on an unknown family name, which aborts the rest of the file.
            final FontBaseFamily fbf = FontBaseFamily.valueOf(jfont.getString("family"));
            // Predefined families are not consulted here, so an existing working family of this
            // name is reused and otherwise a new one is made.
            final FontFamilyInfo font = fmgr.makeFontFamilyInfo(fbf, jfont.getString("name"), false);
            // A missing key reads as false and overwrites the flag on a reused family.
            font.disabled = jfont.optBoolean("disabled");
            if (jfont.has("force-langs") && jfont.get("force-langs") instanceof JSONArray) {
                final JSONArray jlangs = jfont.getJSONArray("force-langs");
                final ArrayList<String> langs = new ArrayList<String>(jlangs.length());
                for (int l = 0; l < jlangs.length(); l++) {
                    // Non-string and empty entries are skipped. If none remain, any earlier
                    // force_langs value is kept.
                    if (jlangs.opt(l) instanceof String && jlangs.getString(l).length() > 0)
                        langs.add(jlangs.getString(l));
                }
                if (langs.size() > 0)
                    font.force_langs = langs.toArray(new String[langs.size()]);
            }
            final JSONArray jtypefaces = jfont.getJSONArray("typefaces");
            for (int t = 0; t < jtypefaces.length(); t++) {
                final JSONObject jtf = jtypefaces.getJSONObject(t);
                String fname = jtf.getString("file");
                // Null means the file is missing, unreadable or already registered, and the
                // typeface is dropped. A typeface whose file name has no leading slash is resolved
                // against defaultDir when one is given.
                fname = fmgr.checkFontFile(fname, defaultDir);
                if (fname != null) {
                    FontLanguage lang = FontLanguage.Unspecified;
                    FontWeight weight = FontWeight.FW_400_NORMAL;
                    FontStyle style = FontStyle.REGULAR;
                    boolean disabled = false;
                    if (jtf.has("lang"))
                        lang = FontLanguage.fromString(jtf.getString("lang"));
                    if (jtf.has("style"))
                        style = FontStyle.fromString(jtf.getString("style"));
                    if (jtf.has("weight"))
                        weight = FontWeight.fromString(jtf.getString("weight"));
                    if (jtf.has("disabled"))
                        disabled = jtf.optBoolean("disabled");
                    // Added straight to the family's list, without registering the path in the
                    // manager's file set.
                    final FontFileInfo tf = new FontFileInfo(fname, font.name, weight, style, lang, disabled);
                    font.files.add(tf);
                }
            }
        }
    }

    void generateConfig(final String fname, final FontFamilyInfo[] families) {
        try {
            writeConfigFile(fname, families);
        } catch (final Exception e) {
            Log.e("font mgr", e, "Error while creating system_fonts.xml");
        }
    }

    /**
     * Builds the JSON in memory and hands the bytes to the manager, which writes them only if they
     * differ from the file on disk.
     */
    private void writeConfigFile(final String fname, final FontFamilyInfo[] families) throws Exception {
        final JSONArray jfonts = new JSONArray();
        for (int i = 0; i < families.length; i++) {
            final FontFamilyInfo font = families[i];
            // Families with no files are left out of the output.
            if (font.files.isEmpty())
                continue;
            final JSONObject jfont = new JSONObject();
            jfont.put("family", font.fbf.name());
            jfont.put("name", font.name);
            if (font.disabled)
                jfont.put("disabled", true);
            if (font.force_langs != null && font.force_langs.length > 0) {
                final JSONArray jlangs = new JSONArray();
                for (String l : font.force_langs)
                    jlangs.put(l);
                jfont.put("force-langs", jlangs);
            }
            final JSONArray jtypefaces = new JSONArray();
            for (FontFileInfo tf : font.files) {
                final JSONObject jtf = new JSONObject();
                jtf.put("file", tf.file);
                if (tf.lang != FontLanguage.Unspecified)
                    jtf.put("lang", tf.lang.abbr[0]);
                if (tf.weight != FontWeight.FW_400_NORMAL)
                    jtf.put("weight", Integer.toString((tf.weight.ordinal() + 1) * 100));
                if (tf.style != FontStyle.REGULAR)
                    jtf.put("style", tf.style.name().toLowerCase(Locale.ENGLISH));
                if (tf.disabled)
                    jtf.put("disabled", true);
                jtypefaces.put(jtf);
            }
            jfont.put("typefaces", jtypefaces);
            jfonts.put(jfont);
        }
        final JSONObject jconfig = new JSONObject();
        jconfig.put("fonts", jfonts);
        // Pretty-printed with two-space indentation and encoded as UTF-8.
        final byte[] data = jconfig.toString(2).getBytes("UTF-8");
        fmgr.writeConfigFile(fname, data);
    }
}
