/*
 * Walks an XML pull parser from its current event to the end of the document, filling a new
 * MimeTypes from each type element that carries both attributes.
 */
package com.cyvevo.books;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads R.xml.mimetypes: &lt;MimeTypes&gt; holding &lt;type extension=".txt" mimetype="text/plain"/&gt;.
 */
public class MimeTypeParser {

    public static final String TAG_TYPE = "type";
    public static final String ATTR_EXTENSION = "extension";
    public static final String ATTR_MIMETYPE = "mimetype";

    public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
        MimeTypes mimeTypes = new MimeTypes();
        int eventType = in.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
                String extension = in.getAttributeValue(null, ATTR_EXTENSION);
                String mimeType = in.getAttributeValue(null, ATTR_MIMETYPE);
                // A type tag missing either attribute is skipped rather than stored with null; a
                // repeated extension replaces the earlier value through MimeTypes.put.
                if (extension != null && mimeType != null) {
                    mimeTypes.put(extension, mimeType);
                }
            }
            eventType = in.next();
        }
        return mimeTypes;
    }
}
