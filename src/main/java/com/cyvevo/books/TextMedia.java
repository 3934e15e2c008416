/*
 * Text content kept as a string together with its mime type, turned into displayable text on
 * demand. Only "text/plain" and "text/html" are understood.
 */
package com.cyvevo.books;

import android.text.Html;

public final class TextMedia extends BaseMedia {

    protected final String data;

    public TextMedia(String uri, String mime_type, String data) {
        super(uri, mime_type);
        this.data = data;
    }

    public String getString() {
        return data;
    }

    /**
     * Plain text is returned as is and HTML is parsed by Html.fromHtml into styled text. Null data
     * or any other mime type yields null.
     */
    public CharSequence toCharSequence() {
        CharSequence sequence = null;
        if (data != null) {
            if ("text/plain".equals(mime_type)) {
                sequence = data;
            } else if ("text/html".equals(mime_type)) {
                sequence = Html.fromHtml(data);
            }
        }
        return sequence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextMedia)) return false;

        TextMedia that = (TextMedia) o;

        // The uri is not compared, so the same text and type from two places are equal.
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        // mime_type is compared by content.
        if (mime_type != null ? !mime_type.equals(that.mime_type) : that.mime_type != null) return false;

        return true;
    }

    /**
     * Unlike the constructor, this factory rejects any other mime type with
     * IllegalArgumentException, so toCharSequence then never returns null for a non-null text.
     */
    public static TextMedia fromString(String uri, String mime_type, String text) {
        TextMedia media;
        if ("text/plain".equals(mime_type)) {
            media = new TextMedia(uri, "text/plain", text);
        } else if ("text/html".equals(mime_type)) {
            media = new TextMedia(uri, "text/html", text);
        } else {
            throw new IllegalArgumentException("Unsupported mime type: " + mime_type);
        }
        return media;
    }
}
