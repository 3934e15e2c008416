/*
 * Wraps a native screen image tile, or a synthetic full-page image with pointer 0 used for 3D page
 * flips. The tile's section, screen, offset and size are read from native code once, at
 * construction. In non-OpenGL display mode, tiles that report a need for surface data are rendered
 * into an Android Bitmap kept as surface_data. In OpenGL mode, pixels go into GL textures through
 * loadTextureData or fillFullTextureData. Images sort by section, screen, y and x.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Build;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.BookSurfaceGL;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public final class ScrImage extends NativeHandleWrapper implements
	                                                        Comparable<ScrImage>
	{
	/**
	 * Bit flags kept in the flags field: the 0x1-0x8 group tracks transition and drawing state,
	 * and the 0x100-0x800 group describes 3D page-flip images.
	 */
	public static final int FLAG_KEEP_TRANSITION = 0x01,
			FLAG_DRAWN_STABLE = 0x02,
			FLAG_WAS_DRAWN_PREV = 0x04, FLAG_WAS_DRAWN_NOW = 0x08,
			FLAG_3D_FULLPAGE = 0x100, FLAG_3D_FLIP_FORWARD = 0x200,
			FLAG_3D_HALF_PAGE = 0x400, FLAG_3D_LAST_SCREEN = 0x800;

	public static final ScrImage[] EMPTY_ARRAY = new ScrImage[0];
	/**
	 * when set, bitmaps are filled through a byte buffer instead of the native bitmap fill
	 */
	private static boolean NDK_API_LESS_THEN_8 = Build.VERSION.SDK_INT < 8;

	public final ScrManager smgr;
	/**
	 * ix and iy are the tile's pixel offset within its screen, and iw and ih its size; none of
	 * them change after construction.
	 */
	public final int secno, scrno, ix, iy, iw, ih;
	public int flags;
	/**
	 * sl, st, sr and sb are the tile's on-surface rectangle, which callers set. surfaceContains
	 * treats an empty or inverted rectangle as containing nothing, and the right and bottom edges
	 * are exclusive.
	 */
	public float sl, st, sr, sb;
	private Object surface_data;

	ScrImage(int simg_ptr, ScrManager smgr) {
		super(simg_ptr);
		this.smgr = smgr;
		secno = getSectNo0(simg_ptr);
		scrno = getScreNo0(simg_ptr);
		ix = getXoffs0(simg_ptr);
		iy = getYoffs0(simg_ptr);
		iw = getWidth0(simg_ptr);
		ih = getHeight0(simg_ptr);
		if (!smgr.jdev.isDisplayOpenGL()) {
			if (needSurfaceData())
				loadBitmapData();
		}
	}

	/**
	 * This synthetic full page has no native object. Its flags always gain FLAG_3D_FULLPAGE and
	 * FLAG_KEEP_TRANSITION, and it covers a whole w by h page starting at 0,0.
	 */
	ScrImage(ScrManager smgr, int secno, int scrno, int w, int h, int flags) {
		super(0);
		this.smgr = smgr;
		this.secno = secno;
		this.scrno = scrno;
		ix = 0/* left */;
		iy = 0/* top */;
		iw = w/* right */;
		ih = h/* bottom */;
		this.flags = flags | FLAG_3D_FULLPAGE | FLAG_KEEP_TRANSITION;
		if (!smgr.jdev.isDisplayOpenGL()) {
			if (needSurfaceData())
				loadBitmapData();
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH,
	                         "ScrImage[%08x alive=%b scr %d:%d at %d:%d dim %d:%d]",
	                         getObjPtr(), isNativeAlive(), secno, scrno, ix, iy,
	                         iw, ih);
	}

	@Override
	public void release() {
		// The image is unregistered from its manager before the native handle is released.
		smgr.removeScrImage(this);
		super.release();
	}

	@Override
	public int compareTo(ScrImage another) {
		// Ordering compares section, then screen, then top, then left by int subtraction. For
		// example, (2,0,y=100) sorts after (1,5,y=0) because 2-1 > 0.
		if (this.secno != another.secno)
			return this.secno - another.secno;
		if (this.scrno != another.scrno)
			return this.scrno - another.scrno;
		if (this.iy != another.iy)
			return this.iy - another.iy;
		if (this.ix != another.ix)
			return this.ix - another.ix;
		return 0;
	}

	public boolean surfaceContains(float x, float y) {
		return sl < sr && st < sb
		       && x >= sl && x < sr && y >= st
		       && y < sb;
	}

	public Object getSurfaceData() {
		return surface_data;
	}

	@SuppressLint("NewApi")
	public void loadBitmapData() {
		try {
			Bitmap.Config bmcfg = null;
			// Display formats 1, 2 and 4 give bytes per pixel for the 8-, 16- and 32-bit configs;
			// format 3 has no Bitmap config here.
			switch (smgr.jdev.getDisplayFormat()) {
				case 1:
					bmcfg = Bitmap.Config.ALPHA_8;
					break;
				case 2:
					bmcfg = Bitmap.Config.RGB_565;
					break;
				case 4:
					bmcfg = Bitmap.Config.ARGB_8888;
					break;
			}
			Bitmap bitmap = Bitmap.createBitmap(iw, ih, bmcfg);
			if (bitmap == null)
				return;
			// The byte-buffer path copies pixels through Java memory instead of letting native
			// code write straight into the Bitmap.
			if (NDK_API_LESS_THEN_8) {
				ByteBuffer bb = loadDataToByteBuffer();
				bitmap.copyPixelsFromBuffer(bb);
			} else {
				try {
					boolean ok = fillBitmap0(getObjPtr(), bitmap);
					if (!ok)
						Log.e("scr image", "Failed to load bitmap for " + this);
				} catch (RuntimeException ex) {
					// A native error message containing "ndk api < 8" switches the static flag for
					// every later image and retries once. The retry takes the byte-buffer branch,
					// so it cannot recurse again.
					if (ex.getMessage().contains("ndk api < 8")) {
						NDK_API_LESS_THEN_8 = true;
						loadBitmapData();
						return;
					} else {
						Log.e("scr image", ex,
						      "Failed to load bitmap for " + this);
					}
				}
			}
			// setHasAlpha exists only from API 12, so on older systems the bitmap keeps its
			// default alpha setting.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
				bitmap.setHasAlpha(false);
			surface_data = bitmap;
		} catch (Throwable e) {
			Log.e("scr image", e, "Error allocating bitmap");
			e.printStackTrace();
		}
	}

	@TargetApi (8)
	public void loadTextureData(int tex_id, int tex_width, int tex_height) {
		fillTexture0(getObjPtr(), tex_id, tex_width, tex_height);
	}

	@TargetApi (8)
	public void fillFullTextureData(int tex_width, int tex_height,
	                                final boolean next) {
		// Only full-page images allocate a texture. Storage of tex_width by tex_height is
		// allocated with null data, in a format matching display formats 1 to 4; any other format
		// returns before filling.
		if ((flags & FLAG_3D_FULLPAGE) == 0)
			return;
		switch (smgr.jdev.getDisplayFormat()) {
			case 1:
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
				                    tex_width, tex_height, 0,
				                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
				                    null);
				break;
			case 2:
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
				                    tex_width, tex_height, 0, GLES20.GL_RGB,
				                    GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
				break;
			case 3:
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
				                    tex_width, tex_height, 0, GLES20.GL_RGB,
				                    GLES20.GL_UNSIGNED_BYTE, null);
				break;
			case 4:
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
				                    tex_width, tex_height, 0, GLES20.GL_RGBA,
				                    GLES20.GL_UNSIGNED_BYTE, null);
				break;
			default:
				return;
		}
		BookSurfaceGL.checkError();
		// The native tiles of a single screen are then copied into the texture at their offsets.
		// Without next, that screen is this image's own. Going forward, it is the following
		// screen, or screen 0 of the next section when FLAG_3D_LAST_SCREEN is set. Going backward,
		// it is the previous screen; for example, section 3, screen 0 goes to section 2, screen
		// getSectionScreens(2)-1.
		if (!next) {
			int secno = this.secno, scrno = this.scrno;
			for (ScrImage si : smgr.getAllScrImages()) {
				if ((si.flags & FLAG_3D_FULLPAGE) == 0)
					if (si.secno == secno && si.scrno == scrno)
						ScrImage.fillSubTexture0(si.getObjPtr(), si.ix, si.iy);
			}
		} else if ((flags & FLAG_3D_FLIP_FORWARD) != 0) {
			boolean otolast = (flags & FLAG_3D_LAST_SCREEN) != 0;
			int secno = otolast ? this.secno + 1 : this.secno;
			int scrno = otolast ? 0 : this.scrno + 1;
			for (ScrImage si : smgr.getAllScrImages()) {
				if ((si.flags & FLAG_3D_FULLPAGE) == 0)
					if (si.secno == secno && si.scrno == scrno)
						ScrImage.fillSubTexture0(si.getObjPtr(), si.ix, si.iy);
			}
		} else {
			int secno = this.scrno == 0 ? this.secno - 1 : this.secno;
			int scrno = this.scrno == 0 ? smgr.getSectionScreens(secno) - 1
			                            : this.scrno - 1;
			for (ScrImage si : smgr.getAllScrImages()) {
				if ((si.flags & FLAG_3D_FULLPAGE) == 0)
					if (si.secno == secno && si.scrno == scrno)
						ScrImage.fillSubTexture0(si.getObjPtr(), si.ix, si.iy);
			}
		}
	}

	public ByteBuffer loadDataToByteBuffer() {
		// The stride is width times bytes per pixel. In OpenGL mode it is rounded up to a multiple
		// of four, so iw 101 at format 2 gives 202, padded to 204. The buffer holds ih such rows.
		int color_depth = smgr.jdev.getDisplayFormat(), stride = iw
		                                                         * color_depth;
		boolean is_opengl = smgr.jdev.isDisplayOpenGL();
		if (is_opengl)
			stride = (stride + 3) & ~3;
		ByteBuffer bb = ByteBuffer.allocateDirect(ih * stride);
		ScrImage.fillBuffer0(getObjPtr(), bb, iw, ih, stride, color_depth);
		((Buffer) bb).clear();
		return bb;
	}

	public void setSurfaceData(Object data) {
		surface_data = data;
	}

	public boolean needSurfaceData() {
		return ScrImage.needSurfaceData0(getObjPtr());
	}

	private static native boolean needSurfaceData0(int simg_ptr);

	private static native boolean
	        fillBitmap0(int simg_ptr, Bitmap surface_data);

	private static native boolean fillBuffer0(int simg_ptr,
	                                          ByteBuffer surface_data, int pels,
	                                          int lines, int stride_bytes,
	                                          int bits_per_pixel);

	private static native boolean
	        fillTexture0(int simg_ptr, int tex_id, int tex_width, int tex_height);

	private static native boolean fillSubTexture0(int simg_ptr, int ix, int iy);

	private static native int getSectNo0(int simg_ptr);

	private static native int getScreNo0(int simg_ptr);

	private static native int getXoffs0(int simg_ptr);

	private static native int getYoffs0(int simg_ptr);

	private static native int getWidth0(int simg_ptr);

	private static native int getHeight0(int simg_ptr);

}
