package com.cyvevo.opds.model;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Book formats an OPDS acquisition link may offer, by MIME type. The label is shown on the
 * download button, the extension names the downloaded file.
 */
public enum BookType {
	FB2("FB2", "fb2", false, "application/fb2", "application/x-fictionbook+xml", "application/x-fictionbook", "text/fb2+xml"),
	FB2_ZIP("FB2.ZIP", "fb2.zip", true, "application/fb2+zip", "application/x-zip-compressed-fb2"),
	EPUB("EPUB", "epub", false, "application/epub+zip"),
	PDF("PDF", "pdf", false, "application/pdf"),
	DJVU("DJVU", "djvu", false, "image/vnd.djvu", "image/x-djvu"),
	MOBI("MOBI", "mobi", false, "application/x-mobipocket-ebook"),
	RTF("RTF", "rtf", false, "application/rtf", "text/rtf"),
	RTF_ZIP("RTF.ZIP", "rtf.zip", true, "application/rtf+zip", "application/x-zip-compressed-rtf"),
	TXT("TXT", "txt", false, "text/plain"),
	TXT_ZIP("TXT.ZIP", "txt.zip", true, "application/txt+zip", "application/x-zip-compressed-txt"),
	DOC("DOC", "doc", false, "application/msword"),
	CHM("CHM", "chm", false, "application/x-chm", "application/vnd.ms-htmlhelp");

	private final String mLabel;
	private final String mExtension;
	private final boolean mZipped;
	private final String[] mMimeTypes;

	BookType(String label, String extension, boolean zipped, String... mimeTypes) {
		mLabel = label;
		mExtension = extension;
		mZipped = zipped;
		mMimeTypes = mimeTypes;
	}

	/**
	 * @return the type of the MIME type (parameters after ';' ignored), or null when unknown
	 */
	public static BookType getByMimeType(String mimeType) {
		if (mimeType != null) {
			String mime = mimeType.split(";")[0].trim().toLowerCase(Locale.ENGLISH);
			for (BookType type : values())
				for (String m : type.mMimeTypes)
					if (m.equals(mime))
						return type;
		}
		return null;
	}

	/**
	 * @return the type whose extension ends the file name, or null
	 */
	public static BookType getByFileName(String fileName) {
		BookType found = null;
		if (fileName != null) {
			String name = fileName.toLowerCase(Locale.ENGLISH);
			for (BookType type : values())
				if (name.endsWith("." + type.mExtension) && (found == null || type.mExtension.length() > found.mExtension.length()))
					found = type;
		}
		return found;
	}

	public String getMimeType() {
		return mMimeTypes[0];
	}

	/** @return the file extension with its leading dot, e.g. ".fb2.zip" */
	public String getExtension() {
		return "." + mExtension;
	}

	/**
	 * @return whether the reader of this app opens this format
	 */
	public boolean isSupported() {
		String[] exts = GlobalUtils.getSupportedExtentions();
		if (exts != null)
			for (String ext : exts)
				if (ext != null && mExtension.equalsIgnoreCase(ext.startsWith(".") ? ext.substring(1) : ext))
					return true;
		return false;
	}

	/**
	 * @return whether this is a zipped format and the file is a zip archive
	 */
	public boolean isZippedFile(String path) {
		if (!mZipped || path == null)
			return false;
		byte[] head = new byte[4];
		InputStream in = null;
		try {
			in = new FileInputStream(new File(path));
			return in.read(head) == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
		}
	}

	@Override
	public String toString() {
		return mLabel;
	}
}
