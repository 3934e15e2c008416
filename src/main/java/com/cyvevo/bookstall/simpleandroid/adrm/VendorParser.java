/*
 * Reads an XML stream and turns each signInMethod element into a VendorStruct: the nodeId and
 * method attributes become fields and the trimmed element text becomes the name. The list keeps
 * document order. If reading or parsing throws, the stack trace is printed and an empty list is
 * returned rather than a partial one.
 */
package com.cyvevo.bookstall.simpleandroid.adrm;

import android.text.TextUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class VendorParser {
    public static class VendorStruct {
        public String nodeId;
        public String name;
        public String method;
    }

    public static List<VendorStruct> parse(final InputStream in) {
        List<VendorStruct> ret = new ArrayList<VendorStruct>();
        try {
            final XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            final InputStreamReader isr = new InputStreamReader(in);
            final XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(isr);
            int evType = parser.getEventType();

            // Walks the parser events until END_DOCUMENT. getName is only used for START_TAG
            // events, where it is not null.
            for (; evType != XmlPullParser.END_DOCUMENT; evType = parser.next()) {
                final String name = parser.getName();
                switch (evType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("signInMethod")) {
                            VendorStruct next = new VendorStruct();
                            final int count = parser.getAttributeCount();
                            int i = 0;
                            for (; i < count; i++) {
                                // Only attributes named exactly nodeId or method are read, and
                                // their values are trimmed. nodeId stays null if that attribute is
                                // absent.
                                if (parser.getAttributeName(i).equals("nodeId")) {
                                    next.nodeId = parser.getAttributeValue(i).trim();
                                } else if (parser.getAttributeName(i).equals("method")) {
                                    next.method = parser.getAttributeValue(i).trim();
                                }
                            }
                            // nextText moves the parser to the element's END_TAG, so the loop
                            // carries on after the element. It throws if the element contains
                            // child elements, and the catch then clears the whole list.
                            next.name = parser.nextText().trim();
                            // An entry is dropped when its name or method is empty or when its
                            // method is anonymous. For example, <signInMethod
                            // method="anonymous">Guest</signInMethod> is skipped.
                            if (!TextUtils.isEmpty(next.name) && !TextUtils.isEmpty(next.method)) {
                                if (!"anonymous".equals(next.method)) {
                                    ret.add(next);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            isr.close();
        } catch (Exception e) {
            e.printStackTrace();
            ret.clear();
        }
        return ret;
    }
}
