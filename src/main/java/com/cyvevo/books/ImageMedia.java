/*
 * Image content held as raw encoded bytes, with a CRC32 checksum taken once at construction.
 * Equality compares that checksum and the mime type, and fromBitmap encodes a Bitmap into such
 * bytes.
 */
package com.cyvevo.books;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

public final class ImageMedia extends BaseMedia {

    private final byte[] data;
    private final int crc32;

    public ImageMedia(String uri, String mime_type, byte[] data) {
        super(uri, mime_type);
        this.data = data;
        CRC32 crc = new CRC32();
        crc.update(data);
        // CRC32 values fit in 32 bits, so the cast to int keeps the whole checksum. data must be
        // non-null here because update reads it.
        crc32 = (int) crc.getValue();
    }

    /**
     * Returns the held array itself, so changes by the caller change this object.
     */
    public byte[] getByteArray() {
        return data;
    }

    public Bitmap toBitmap() {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageMedia)) return false;

        ImageMedia that = (ImageMedia) o;

        // The uri and the bytes themselves are not compared; two images with the same checksum and
        // mime type count as equal.
        if (crc32 != that.crc32) return false;
        if (mime_type == null ? that.mime_type != null : !mime_type.equals(that.mime_type)) return false;

        return true;
    }

    /**
     * For PNG Android ignores quality, since the format is lossless.
     */
    public static ImageMedia fromBitmap(String uri, String mime_type, Bitmap bitmap, int quality) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        if ("image/jpeg".equals(mime_type)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bout);
        } else if ("image/png".equals(mime_type)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, bout);
        } else {
            throw new IllegalArgumentException("Unsupported mime type: " + mime_type);
        }
        return new ImageMedia(uri, mime_type, bout.toByteArray());
    }
}
