package com.cyvevo.books;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extension to MIME type table read from R.xml.mimetypes. Extensions are kept with their dot,
 * in lower case (".fb2.zip", ".txt").
 */
public class MimeTypes {

    private final Map<String, String> mMimeTypes = new LinkedHashMap<String, String>();

    public void put(String extension, String mimeType) {
        mMimeTypes.put(extension.toLowerCase(Locale.US), mimeType);
    }

    /**
     * name may be a file name, a path or just an extension. The longest matching extension wins,
     * so "a.fb2.zip" is an fb2 book, not a plain zip. Returns null for an unknown type.
     */
    public String getMimeType(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.US);
        String best = null;
        for (String ext : mMimeTypes.keySet()) {
            if (lower.endsWith(ext) && (best == null || ext.length() > best.length())) {
                best = ext;
            }
        }
        return best == null ? null : mMimeTypes.get(best);
    }

    /**
     * The first extension listed for the type, with its dot, or null.
     */
    public String getExtension(String mimeType) {
        for (Map.Entry<String, String> e : mMimeTypes.entrySet()) {
            if (e.getValue().equals(mimeType)) {
                return e.getKey();
            }
        }
        return null;
    }
}
