/*
 * Builds the list of font families from several sources and writes it back as fonts.json.
 * initialize loads the bundled config first and keeps it as a predefined template. It then loads
 * the user JSON, XML configs and font directories into the working family map. Registered
 * canonical paths are tracked so a file added by one source is rejected by later ones. Families
 * must be built with initialize or generateConfig before getFontFamilies returns anything.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

public class FontManagerAndroid {
    /**
     * Families read from the bundled fonts.json. Paths found later are matched against their file
     * names to copy metadata, and family names are matched to reuse the base family and disabled
     * flag.
     */
    private final LinkedHashMap<String, FontFamilyInfo> predefinedFontFamilies = new LinkedHashMap<String, FontFamilyInfo>();
    /**
     * Working families keyed by name. Insertion order sets the order of getFontFamilies and of the
     * generated fonts.json.
     */
    private final LinkedHashMap<String, FontFamilyInfo> fontFamilies = new LinkedHashMap<String, FontFamilyInfo>();
    /**
     * Canonical paths already registered; both checkFontFile and addFontFile treat a path in this
     * set as a duplicate.
     */
    private final HashSet<String> fontFiles = new HashSet<String>();

    public FontManagerAndroid() {
    }

    public FontFamilyInfo[] getFontFamilies() {
        return fontFamilies.values().toArray(new FontFamilyInfo[fontFamilies.size()]);
    }

    public void initialize() {
        final String extDir = GlobalUtils.getExternalResourcesDir();
        final String resDir = GlobalUtils.getResourcesDir();

        // Clear every map so repeated initialize calls start from empty state.
        predefinedFontFamilies.clear();
        fontFamilies.clear();
        fontFiles.clear();

        final FontsFromJSON fcfg = new FontsFromJSON(this);
        // The bundled config is parsed into the working map with a null default directory, so its
        // paths are taken as written without an existence check. The result is then moved into the
        // predefined map, and the working state is emptied again.
        fcfg.loadFontCfg(resDir + "/fonts/fonts.json", null);
        predefinedFontFamilies.putAll(fontFamilies);
        fontFamilies.clear();
        fontFiles.clear();

        final FontsFromJSON fcfg2 = new FontsFromJSON(this);
        // Relative file names in the user config resolve against /system/fonts and must exist
        // there.
        fcfg2.loadFontCfg(extDir + "/fonts.json", "/system/fonts");

        final FontsFromXML fxml = new FontsFromXML(this);
        fxml.loadFontCfg("/system/etc/system_fonts.xml", "/system/fonts");
        fxml.loadFontCfg(resDir + "/fonts/adobe_fonts.xml", resDir + "/fonts");
        fxml.loadFontCfg("/system/etc/fallback_fonts.xml", "/system/fonts");
        fxml.loadFontCfg("/vendor/etc/fallback_fonts.xml", "/system/fonts");

        final FontsFromDir fdir = new FontsFromDir(this);
        // /system/fonts is scanned directly only when the system XML list is absent.
        if (!new File("/system/etc/system_fonts.xml").exists()) {
            fdir.loadFontDir("/system/fonts");
        }
        fdir.loadFontDir(extDir + "/fonts");

        fdir.loadFontDir("/sdcard/fonts");
        fdir.loadFontDir("/sdcard/Fonts");

        // disable families whose files are all disabled
        for (FontFamilyInfo ffi : fontFamilies.values()) {
            // Starts true, so a family with no files is disabled as well.
            boolean disable = true;
            for (FontFileInfo fi : ffi.files) {
                if (!fi.disabled) {
                    disable = false;
                    break;
                }
            }
            if (disable) {
                ffi.disabled = true;
            }
        }
        // Writes the generated configs from the families just collected.
        updateConfig();
    }

    /**
     * Returns the working family with this name if one exists; the given base family is then
     * ignored. Otherwise, when checkPredefined is set and a predefined family has the name, a new
     * working family takes that family's base family and disabled flag. Failing both, a new family
     * is created from the given base family. Each new family is stored under its name.
     */
    FontFamilyInfo makeFontFamilyInfo(final FontBaseFamily fbf, final String name, final boolean checkPredefined) {
        FontFamilyInfo ffi = fontFamilies.get(name);
        if (ffi == null && checkPredefined) {
            ffi = predefinedFontFamilies.get(name);
            if (ffi != null) {
                boolean disabled = ffi.disabled;
                ffi = new FontFamilyInfo(ffi.fbf, name);
                ffi.disabled = disabled;
                fontFamilies.put(ffi.name, ffi);
            }
        }
        if (ffi == null) {
            ffi = new FontFamilyInfo(fbf, name);
            fontFamilies.put(ffi.name, ffi);
        }
        return ffi;
    }

    /**
     * Only validates and does not register the path. With a null defaultDir the trimmed name is
     * returned unchecked. Otherwise a relative name is joined to the directory, for example
     * "Roboto.ttf" with "/system/fonts" gives "/system/fonts/Roboto.ttf", and the file must exist
     * and be readable. The path is then canonicalized. Null means the file is missing, unreadable
     * or already registered.
     */
    String checkFontFile(final String fname, final String defaultDir) {
        String path = fname.trim();
        if (defaultDir != null) {
            if (!path.startsWith("/"))
                path = defaultDir + "/" + path;
            try {
                File f = new File(path);
                if (f.exists() && f.canRead())
                    path = f.getCanonicalPath();
                else
                    return null;
            } catch (IOException e) {
                return null;
            }
        }
        return !fontFiles.contains(path) ? path : null;
    }

    /**
     * Resolves and canonicalizes the path, then registers it once. Metadata comes from a
     * predefined entry if one matches, otherwise from probing the file. Returns the path, or null
     * if the file is missing, unreadable, already registered or not recognized.
     */
    String addFontFile(final FontBaseFamily fbf, final String fname, final String lang_code, final String defaultDir, boolean disabled) {
        String path;
        String trim = fname.trim();
        if (!trim.startsWith("/"))
            path = defaultDir + "/" + trim;
        else
            path = trim;

        try {
            File f = new File(path);
            if (f.exists() && f.canRead())
                path = f.getCanonicalPath();
            else
                return null;
        } catch (IOException e) {
            return null;
        }

        if (!fontFiles.contains(path)) {
            // check in predefined fonts list
            for (FontFamilyInfo ffi : predefinedFontFamilies.values()) {
                for (FontFileInfo fi : ffi.files) {
                    // The first predefined entry whose file string is a suffix of the canonical
                    // path supplies name, weight, style, language and disabled flag. Only the path
                    // comes from the found file.
                    if (path.endsWith(fi.file)) {
                        FontFileInfo fi2 = new FontFileInfo(path, fi.name, fi.weight, fi.style, fi.lang, fi.disabled);
                        FontFamilyInfo ffi2 = makeFontFamilyInfo(fbf, fi2.name, true);
                        ffi2.addFile(fi2);
                        fontFiles.add(path);
                        return path;
                    }
                }
            }
            // detect font features from font file
            final FontFileInfo ffi = GlobalUtils.getFontFileInfo(path);
            if (ffi == null)
                return null;
            if (ffi.lang == FontLanguage.Unspecified) {
                FontLanguage lang = FontLanguage.Unspecified;
                // The caller's code seeds the language, but a keyword found in the lower-cased
                // font name replaces it. Checks run in order and the first match wins. For
                // example, "Noto Naskh Arabic" contains "arabic" and becomes Arabic, while a name
                // containing both "symbol" and "thai" becomes Symbols.
                if (lang_code != null && lang_code.length() > 0)
                    lang = FontLanguage.fromString(lang_code);
                String nm = ffi.name.toLowerCase(Locale.ENGLISH);
                if (nm.contains("emoji"))
                    lang = FontLanguage.Symbols;
                else if (nm.contains("symbol"))
                    lang = FontLanguage.Symbols;
                else if (nm.contains("clock"))
                    lang = FontLanguage.Symbols;
                else if (nm.contains("fallback"))
                    lang = FontLanguage.Fallback;
                else if (nm.contains("arabic"))
                    lang = FontLanguage.Arabic;
                else if (nm.contains("naskh"))
                    lang = FontLanguage.Arabic;
                else if (nm.contains("hebrew"))
                    lang = FontLanguage.Hebrew;
                else if (nm.contains("ethiop"))
                    lang = FontLanguage.Ethiopic;
                else if (nm.contains("armen"))
                    lang = FontLanguage.Armenian;
                else if (nm.contains("georg"))
                    lang = FontLanguage.Georgian;
                else if (nm.contains("japan")) // fonts [_]Japan[ese]
                    lang = FontLanguage.Japan;
                else if (nm.contains("motoya"))
                    lang = FontLanguage.Japan;
                else if (nm.contains("nanum")) // nanum-gothic/myeongjo
                    lang = FontLanguage.Korea;
                else if (nm.contains("malayalam"))
                    lang = FontLanguage.Malayalam;
                else if (nm.contains("anjali"))
                    lang = FontLanguage.Malayalam;
                else if (nm.contains("nagari"))
                    lang = FontLanguage.Devanagari;
                else if (nm.contains("tamil"))
                    lang = FontLanguage.Tamil;
                else if (nm.contains("thai"))
                    lang = FontLanguage.Thai;
                else if (nm.contains("bengali"))
                    lang = FontLanguage.Bengali;
                else if (nm.contains("kannada"))
                    lang = FontLanguage.Kannada;
                else if (nm.contains("telugu"))
                    lang = FontLanguage.Telugi;
                else if (nm.contains("khmer"))
                    lang = FontLanguage.Khmer;
                else if (nm.contains("gujarati"))
                    lang = FontLanguage.Gujarati;
                else if (nm.contains("lao"))
                    lang = FontLanguage.Lao;
                if (lang != FontLanguage.Unspecified)
                    ffi.lang = lang;
            }
            // The caller's flag replaces whatever the probe returned.
            ffi.disabled = disabled;
            // The family is chosen by the font's internal name, so files sharing that name join
            // one family.
            final FontFamilyInfo ffi2 = makeFontFamilyInfo(fbf, ffi.name, true);
            ffi2.addFile(ffi);
            fontFiles.add(path);
        } else
            return null;
        return path;
    }

    /**
     * Replaces the working families with the given array, keyed by name so a later duplicate name
     * wins, then regenerates the configs.
     */
    public void generateConfig(final FontFamilyInfo[] families) {
        fontFamilies.clear();
        for (FontFamilyInfo ffi : families)
            fontFamilies.put(ffi.name, ffi);

        updateConfig();
    }

    /**
     * Writes the XML config with a single fallback family listing the system Droid Sans Fallback
     * and the bundled DejaVu Sans, then writes fonts.json from the current working families.
     */
    public void updateConfig() {
        final FontsFromXML fxml = new FontsFromXML(this);
        final FontFamilyInfo[] fakeFamilies = new FontFamilyInfo[]{
                new FontFamilyInfo(FontBaseFamily.Fallback, "fallback"),
        };
        fakeFamilies[0].files.add(new FontFileInfo("/system/fonts/DroidSansFallback.ttf", "Droid Sans Fallback"));
        String resDir = GlobalUtils.getResourcesDir();
        // Adds a trailing slash if missing, so "res" and "res/" both yield
        // "res/fonts/DejaVuSans.ttf".
        if (resDir.charAt(resDir.length() - 1) != '/') resDir = resDir + "/";
        fakeFamilies[0].files.add(new FontFileInfo(resDir + "fonts/DejaVuSans.ttf", "DejaVu Sans"));
        fxml.generateConfig(fakeFamilies);

        /** fonts.json */
        final FontsFromJSON fcfg = new FontsFromJSON(this);
        fcfg.generateConfig("fonts.json", getFontFamilies());
    }

    /**
     * Writes into the external resources directory, skipping the write when the existing file
     * already holds exactly these bytes. Lengths are compared first, so a file of a different size
     * is never read into memory.
     */
    void writeConfigFile(final String fname, final byte[] data) throws IOException {
        File dir = new File(GlobalUtils.getExternalResourcesDir());
        File file = new File(dir, fname);
        if (file.exists() && file.canRead()) {
            final RandomAccessFile raf = new RandomAccessFile(file, "r");
            if (raf.length() == data.length) {
                final byte[] content = new byte[(int) raf.length()];
                raf.readFully(content);
                raf.close();
                if (Arrays.equals(data, content)) {
                    return;
                }
            }
            raf.close();
        }
        // write if content changed
        final OutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
