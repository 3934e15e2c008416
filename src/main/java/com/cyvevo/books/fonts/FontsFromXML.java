/*
 * Reads an XML font configuration made of familyset, family, nameset/name and fileset/file
 * elements. Each family is sorted into a FontBaseFamily by matching its names against
 * FAMILY_NAMES, and every listed file and disabled family is registered with the
 * FontManagerAndroid given to the constructor. The reverse path builds two XML documents from
 * FontFamilyInfo records, one holding only the Fallback family and one holding the others, and
 * hands their bytes to the same manager to store. Both directions share FAMILY_NAMES: parsing uses
 * its strings and glob patterns to classify, while writing emits only its plain strings as name
 * elements.
 */
package com.cyvevo.books.fonts;

import android.os.PatternMatcher;
import android.util.Xml;

import com.cyvevo.books.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/** reading and parsing a font configuration file and generating system_fonts.xml/fallback_fonts.xml */
class FontsFromXML {
	private final FontManagerAndroid fmgr;
	FontsFromXML(FontManagerAndroid fmgr) {
		this.fmgr = fmgr;
	}
	/**
	 * A missing or unreadable file is skipped silently. Any exception from parsing is logged and
	 * swallowed, and files or families registered before the failure are not undone here.
	 */
	void loadFontCfg(String fname, String defaultDir) {
		File cfg = new File(fname);
		if (cfg.exists() && cfg.canRead()) {
			try {
				Log.i("font mgr", "Parsing config file %s", fname);
				parseFontCfg(cfg, defaultDir);
			} catch (Exception e) {
				Log.e("font mgr", e, "Error while parsing font config file %s", fname);
			}
		}
	}
	private void parseFontCfg(File f, String defaultDir) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser xpp = factory.newPullParser();
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
		try {
		xpp.setInput(in, "UTF-8");
		// Category of the family being read. It starts as Fallback and is reset when a family
		// starts and when a family or familyset ends, so a family with no matching name stays
		// Fallback.
		FontBaseFamily fbf = FontBaseFamily.Fallback;
		// Stack of open recognised element names, and each END_TAG pops one. The == comparisons
		// below work because every pushed value is one of these string literals.
		Stack<String> tags = new Stack<String>();
		// Accumulated character data. It is non-null only inside name, file or file-ignore, so
		// whitespace between other elements is dropped, and it is set back to null after every end
		// tag.
		String text = null;
		String fileLang = null;
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("familyset".equals(xpp.getName())) {
					tags.push("familyset");
				} else if ("family".equals(xpp.getName())) {
					tags.push("family");
					fbf = FontBaseFamily.Fallback;
				} else if ("nameset".equals(xpp.getName())) {
					tags.push("nameset");
				} else if ("name".equals(xpp.getName())) {
					tags.push("name");
					text = "";
				} else if ("fileset".equals(xpp.getName())) {
					tags.push("fileset");
				} else if ("fileset-ignore".equals(xpp.getName())) {
					tags.push("fileset-ignore");
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						if ("name".equals(xpp.getAttributeName(i))) {
							// The disabled family is created under the category fixed so far, so
							// its nameset must come before this element for the family to land
							// outside Fallback.
							fmgr.makeFontFamilyInfo(fbf, xpp.getAttributeValue(i), true).disabled = true;
						}
					}
				} else if ("file".equals(xpp.getName())) {
					tags.push("file");
					text = "";
					// The lang attribute is taken at the start tag because the path text is only
					// complete at the matching end tag; it is null when the attribute is absent.
					fileLang = xpp.getAttributeValue(null, "lang");
				} else if ("file-ignore".equals(xpp.getName())) {
					tags.push("file-ignore");
					text = "";
					fileLang = xpp.getAttributeValue(null, "lang");
				}
			} else if (eventType == XmlPullParser.TEXT) {
				if (text != null)
					text += xpp.getText();
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = tags.pop();
				if (tag == "familyset" || tag == "family") {
					fbf = FontBaseFamily.Fallback;
				} else if (tag == "name" && text != null) {
					// Names are trimmed and lower-cased with a fixed locale so that they compare
					// against the lower-case entries of FAMILY_NAMES.
					text = text.trim().toLowerCase(Locale.ENGLISH);
					// Categories are tried in Sans, Serif, Mono order and only while the family is
					// still Fallback, so the first matching name decides. For example,
					// "sans-serif" also contains "serif" but becomes Sans, and a later name in the
					// same family cannot change it.
					if (fbf == FontBaseFamily.Fallback && fontNameMatch(text, FontBaseFamily.Sans)) {
						fbf = FontBaseFamily.Sans;
					}
					if (fbf == FontBaseFamily.Fallback && fontNameMatch(text, FontBaseFamily.Serif)) {
						fbf = FontBaseFamily.Serif;
					}
					if (fbf == FontBaseFamily.Fallback && fontNameMatch(text, FontBaseFamily.Mono)) {
						fbf = FontBaseFamily.Mono;
					}
				} else if (tag == "file" || tag == "file-ignore") {
					if (text != null) {
						// The accumulated path is passed untrimmed, together with the current
						// category, the lang value and whether the element was file-ignore.
						fmgr.addFontFile(fbf, text, fileLang, defaultDir, tag == "file-ignore");
					}
				}
				text = null;
			}
		}
		} finally {
			in.close();
		}
	}
	/**
	 * Rows are indexed by FontBaseFamily ordinal, so their order must follow the enum's
	 * declaration order. Each row mixes exact lower-case names with optional PatternMatcher globs.
	 */
	private static final Object FAMILY_NAMES [][] = {
		{"fallback"},
		{"sans-serif", "arial", "helvetica", "tahoma", "verdana", new PatternMatcher(".*sans.*", PatternMatcher.PATTERN_SIMPLE_GLOB)},
		{"serif", "times", "times new roman", "palatino", "georgia", "baskerville", new PatternMatcher(".*serif.*", PatternMatcher.PATTERN_SIMPLE_GLOB)},
		{"monospace", "courier", "monaco"},
		{ "others" },
	};
	/**
	 * Returns true when the already lower-cased name equals one of the row's strings or matches
	 * one of its globs. For example, "noto serif" equals no Serif string but matches the .*serif.*
	 * glob.
	 */
	private boolean fontNameMatch(String name, FontBaseFamily fbf) {
		for (Object pattern : FAMILY_NAMES[fbf.ordinal()]) {
			if (name.equals(pattern)
					|| (pattern instanceof PatternMatcher && ((PatternMatcher)pattern).match(name)))
				return true;
		}
		return false;
	}
	/**
	 * The two files are written in separate try blocks, so a failure on system_fonts.xml does not
	 * stop fallback_fonts.xml from being written.
	 */
	void generateConfig(FontFamilyInfo[] families) {
        try {
        	writeConfigFile(families, false);
        } catch (Exception e) {
            Log.e("font mgr", e, "Error while creating system_fonts.xml");
        }
        try {
        	writeConfigFile(families, true);
        } catch (Exception e) {
            Log.e("font mgr", e, "Error while creating fallback_fonts.xml");
        }
    }
    /**
     * Serialises into an in-memory buffer first, so the manager receives either a complete
     * document or nothing when an exception stops the method.
     */
    private void writeConfigFile(FontFamilyInfo[] families, boolean fallback) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	OutputStream out = new BufferedOutputStream(baos);
		XmlSerializer serializer = Xml.newSerializer();
    	serializer.setOutput(out, "UTF-8");

    	serializer.startDocument(null, Boolean.valueOf(true));
    	serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    	serializer.startTag(null, "familyset");
    	for (FontBaseFamily fbf : FontBaseFamily.values()) {
        	// With fallback true, only the Fallback family is emitted; otherwise every other
        	// category gets its own family element, in enum order.
        	if (fallback == (fbf == FontBaseFamily.Fallback)) {
        		serializer.startTag(null, "family");
        		// Only non-Fallback families get a nameset, and it lists just the String entries
        		// of their row, because glob patterns are skipped.
        		if (fbf != FontBaseFamily.Fallback) {
        			serializer.startTag(null, "nameset");
        			for (Object obj : FAMILY_NAMES[fbf.ordinal()]) {
        				if (obj instanceof String) {
        					serializer.startTag(null, "name");
        					serializer.text((String)obj);
        					serializer.endTag(null, "name");
        				}
        			}
        			serializer.endTag(null, "nameset");
        		}
        		// Every FontFamilyInfo of this category is written, and disabled ones become
        		// fileset-ignore so that a later parse marks them disabled again.
        		for (FontFamilyInfo ffi : families) {
        			if (ffi.fbf == fbf) {
        				serializer.startTag(null, ffi.disabled ? "fileset-ignore" : "fileset");
        				serializer.attribute(null, "name", ffi.name);
        				for (FontFileInfo file : ffi.files) {
        					String fname = file.file;
        					// Paths in the default font directory are stored relative, so
        					// "/system/fonts/A.ttf" is written as "A.ttf"; other paths stay
        					// absolute.
        					if (fname.startsWith("/system/fonts/"))
        						fname = fname.substring("/system/fonts/".length());
        					if (!file.disabled) {
        						serializer.startTag(null, "file");
        						serializer.text(fname);
        						serializer.endTag(null, "file");
        					} else {
            					serializer.startTag(null, "file-ignore");
        						serializer.text(fname);
        						serializer.endTag(null, "file-ignore");
        					}
        				}
        				serializer.endTag(null, ffi.disabled ? "fileset-ignore" : "fileset");
        			}
        		}
        		serializer.endTag(null, "family");
        	}
    	}
    	serializer.endTag(null, "familyset");
        serializer.endDocument();
        serializer.flush();
        // Closing the buffered stream pushes its remaining bytes into baos; without this,
        // toByteArray could return a truncated document.
        out.close();
        String s = fallback ? "fallback_fonts.xml" : "system_fonts.xml";
        fmgr.writeConfigFile(s, baos.toByteArray());
    }
}
