package com.cyvevo.books;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Texts of the engine's keys (property names, values, areas, messages), read from
 * translations.xml: &lt;translations&gt; holding &lt;t key="..."&gt;text&lt;/t&gt;.
 */
public class Translations {

    private final HashMap<String, String> mTexts = new HashMap<String, String>();

    public static Translations fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        Translations tr = new Translations();
        int eventType = in.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && "t".equals(in.getName())) {
                String key = in.getAttributeValue(null, "key");
                String text = in.nextText();
                if (key != null) {
                    tr.mTexts.put(key, text);
                }
            }
            eventType = in.next();
        }
        return tr;
    }

    /**
     * The text of key, or key itself when it has none.
     */
    public String translate(String key) {
        String text = mTexts.get(key);
        return text == null ? key : text;
    }

    /**
     * The text of key, or null when it has none.
     */
    public String translate_raw(String key) {
        return mTexts.get(key);
    }
}
