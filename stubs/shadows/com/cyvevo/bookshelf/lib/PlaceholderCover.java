/*
 * Writes a PNG by hand at 8-bit RGB: every row is filter byte 0 followed by width copies of the
 * colour, the rows are deflated into one IDAT chunk, and each chunk ends with a CRC-32 over its
 * type and data. The colour index is the masked path hash modulo 6.
 */
package com.cyvevo.bookshelf.lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands for the covers the native engine renders from a book's first page: a plain PNG of one
 * solid colour, chosen from the book's path, so that each book keeps its own colour.
 */
public final class PlaceholderCover {

    private static final int[] COLOURS = { 0x8E3B46, 0x3B6E8E, 0x4E8E3B, 0x8E7A3B, 0x5E3B8E, 0x3B8E7F };

    private PlaceholderCover() {
    }

    public static byte[] png(String bookPath, int width, int height) {
        int rgb = COLOURS[(bookPath.hashCode() & 0x7fffffff) % COLOURS.length];
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            byte[] row = new byte[1 + 3 * width];
            for (int x = 0; x < width; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < height; y++) z.write(row);
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.write(new byte[] { 8, 2, 0, 0, 0 });
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
