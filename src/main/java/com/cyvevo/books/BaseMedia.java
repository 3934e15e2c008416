package com.cyvevo.books;

/**
 * Data attached to a bookmark or note: where it comes from (uri) and its MIME type.
 */
public abstract class BaseMedia {

    protected String uri;
    protected final String mime_type;

    public BaseMedia(String uri, String mime_type) {
        this.uri = uri;
        this.mime_type = mime_type;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
