package com.cyvevo.bookviewer.engine;

import android.graphics.Bitmap;

import com.cyvevo.bookviewer.lib.ScrImage;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for the ScrImage natives of libpbbookviewer_jni: a page tile's place and pixels. */
@Implements(ScrImage.class)
public class ShadowScrImage {
	private static Engine.Tile tile(int h) {
		Object o = Engine.object(h);
		return o instanceof Engine.Tile ? (Engine.Tile) o : null;
	}

	@Implementation protected static boolean needSurfaceData0(int h) {
		Engine.Tile t = tile(h);
		return t != null && t.alive && t.smgr.keep(t.scrn);
	}

	@Implementation protected static boolean fillBitmap0(int h, Bitmap bitmap) {
		return Engine.get().fill(h, bitmap);
	}

	@Implementation protected static boolean fillBuffer0(int h, ByteBuffer bb, int pels, int lines, int stride, int bpp) {
		Bitmap b = Bitmap.createBitmap(pels, lines, bpp == 4 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		if (!Engine.get().fill(h, b))
			return false;
		b.copyPixelsToBuffer(bb);
		return true;
	}

	@Implementation protected static int getSectNo0(int h) { return 0; }
	@Implementation protected static int getScreNo0(int h) { Engine.Tile t = tile(h); return t == null ? 0 : t.imageScreen(); }
	@Implementation protected static int getXoffs0(int h) { Engine.Tile t = tile(h); return t == null ? 0 : t.ix; }
	@Implementation protected static int getYoffs0(int h) { Engine.Tile t = tile(h); return t == null ? 0 : t.imageY(); }
	@Implementation protected static int getWidth0(int h) { Engine.Tile t = tile(h); return t == null ? 0 : t.w; }
	@Implementation protected static int getHeight0(int h) { Engine.Tile t = tile(h); return t == null ? 0 : t.h; }
}
