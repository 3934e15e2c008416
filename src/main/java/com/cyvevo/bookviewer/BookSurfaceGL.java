/*
 * Renders the reader's pages with OpenGL ES 2 and draws only when a render is requested. The
 * render thread creates the shaders, keeps a pixel-space projection for the surface size and, per
 * frame, clears the surface and lets the reader frame draw through GLDrawWrapper, which turns each
 * 2D drawing call into shader draws under the current matrix and scissor clip. Screen images get
 * textures through loadSurfaceData and lose them through freeSurfaceData; their GL calls need the
 * render thread, to which freeSurfaceDataSafe hands work from other threads. Timed redraws go
 * through a main-thread handler.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AnimationUtils;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.shaders.BookShader;
import com.cyvevo.bookviewer.shaders.CurlShader;
import com.cyvevo.bookviewer.shaders.DarkShader;
import com.cyvevo.bookviewer.shaders.GradShader;
import com.cyvevo.bookviewer.shaders.LineShader;
import com.cyvevo.bookviewer.shaders.RectShader;
import com.cyvevo.bookviewer.shaders.ShadowVertex;
import com.cyvevo.bookviewer.shaders.Vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that draws Reader content with OpenGL ES 2 on its render thread: page tiles are
 * textures, and full pages of the 3D curl carry the curled mesh. Chosen by prf.display.opengl.
 */
@SuppressLint("ViewConstructor")
@TargetApi(8)
public class BookSurfaceGL extends GLSurfaceView implements BookSurface, GLSurfaceView.Renderer {
	private static final String TAG = "PBRD GL";

	/** A tile's texture and its quad: x, y, u, v for each of 4 corners. */
	public static class TextureData {
		public int texture;
		/**
		 * Set only for tiles: 16 floats for the corners top-left, top-right, bottom-right,
		 * bottom-left.
		 */
		public FloatBuffer scrImgVertUV;
	}

	/** The curled page: mesh, normals and texture coordinates of both sides, and its shadows. */
	public static class CurlData {
		/**
		 * Caps the mesh at 128 vertices: 3 floats each for positions and normals, 2 for texture
		 * coordinates. Drop shadows hold 128 points of two vertices each, self shadows 64 points,
		 * as their buffers are half that size.
		 */
		private static final int MAX_VERTICES = 128;
		public final TextureData texture_front = new TextureData();
		public final TextureData texture_back = new TextureData();
		public final FloatBuffer mBufVertices = floats(MAX_VERTICES * 3);
		public final FloatBuffer mBufNormals = floats(MAX_VERTICES * 3);
		public final FloatBuffer mBufTexCoordsFront = floats(MAX_VERTICES * 2);
		public final FloatBuffer mBufTexCoordsBack = floats(MAX_VERTICES * 2);
		public final FloatBuffer mBufShadowVertices = floats(MAX_VERTICES * 2 * 3);
		public final FloatBuffer mBufShadowAlpha = floats(MAX_VERTICES * 2);
		private final FloatBuffer selfShadowVertices = floats(MAX_VERTICES * 3);
		private final FloatBuffer selfShadowAlpha = floats(MAX_VERTICES);
		public int mCountShadowDrop, mCountShadowSelf;

		/**
		 * Must run before a frame's mesh is added: flip leaves each limit at the last frame's end,
		 * and a put past the limit throws.
		 */
		public void clear() {
			mBufVertices.clear();
			mBufNormals.clear();
			mBufTexCoordsFront.clear();
			mBufTexCoordsBack.clear();
			mBufShadowVertices.clear();
			mBufShadowAlpha.clear();
			selfShadowVertices.clear();
			selfShadowAlpha.clear();
			mCountShadowDrop = mCountShadowSelf = 0;
		}

		public void addVertex(Vertex v) {
			// Once the position buffer is full, further vertices are dropped; the other three
			// buffers are sized to fill up at the same vertex.
			if (!mBufVertices.hasRemaining())
				return;
			mBufVertices.put((float) v.x).put((float) v.y).put((float) v.z);
			mBufNormals.put((float) v.norm.x).put((float) v.norm.y).put((float) v.norm.z);
			mBufTexCoordsFront.put(v.mTexX).put(v.mTexY);
			mBufTexCoordsBack.put(v.mTexB).put(v.mTexY);
		}

		/** Each shadow point gives a strip pair: dark at the point, clear at its penumbra edge. */
		public void addShadowVertex(ShadowVertex sv, boolean self) {
			FloatBuffer vb = self ? selfShadowVertices : mBufShadowVertices;
			FloatBuffer ab = self ? selfShadowAlpha : mBufShadowAlpha;
			// A point needs 6 floats, its position and a penumbra-shifted copy at the same z; when
			// there is no room the point is dropped and not counted.
			if (vb.remaining() < 6)
				return;
			vb.put((float) sv.x).put((float) sv.y).put((float) sv.z);
			vb.put((float) (sv.x + sv.mPenumbraX)).put((float) (sv.y + sv.mPenumbraY)).put((float) sv.z);
			ab.put(0.6f).put(1f);
			if (self)
				mCountShadowSelf += 2;
			else
				mCountShadowDrop += 2;
		}

		/** Ends a frame's mesh: self-shadow strips follow the drop-shadow ones, buffers are rewound. */
		public void flip() {
			selfShadowVertices.flip();
			selfShadowAlpha.flip();
			// Self-shadow strips are appended whole or not at all, and only if the drop-shadow
			// buffers still have room for every one of them.
			if (mBufShadowVertices.remaining() >= selfShadowVertices.remaining())
				mBufShadowVertices.put(selfShadowVertices);
			if (mBufShadowAlpha.remaining() >= selfShadowAlpha.remaining())
				mBufShadowAlpha.put(selfShadowAlpha);
			mBufVertices.flip();
			mBufNormals.flip();
			mBufTexCoordsFront.flip();
			mBufTexCoordsBack.flip();
			mBufShadowVertices.flip();
			mBufShadowAlpha.flip();
		}
	}

	/**
	 * A direct buffer in native byte order, 4 bytes per float, the form GLES20 calls accept for
	 * vertex data.
	 */
	static FloatBuffer floats(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	final int DISPLAY_COLOR_DEPTH;
	final ReaderFrame frame;
	final GLDrawWrapper drawer;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable rendreq = new Runnable() {
		public void run() { requestRender(); }
	};
	/**
	 * Set on the render thread when the surface is created and read from other threads, hence
	 * volatile; null until then.
	 */
	volatile Thread render_thread;
	int auto_render_fps, auto_render_times;
	int surf_width, surf_height;
	/**
	 * Projection from surface pixels to clip space, rebuilt on each size change.
	 */
	final float[] proj = new float[16];
	BookShader book_shader;
	CurlShader curl_shader;
	DarkShader dark_shader;
	RectShader rect_shader;
	LineShader line_shader;
	GradShader grad_shader;

	private BookSurfaceGL(ReaderFrame frame, int color_depth) {
		super(frame.getContext());
		this.frame = frame;
		this.DISPLAY_COLOR_DEPTH = color_depth;
		this.drawer = new GLDrawWrapper(frame);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/** A GL surface when the device has OpenGL ES 2, otherwise null. Depth 3 is RGB888, else RGB565. */
	static BookSurfaceGL create(ReaderFrame frame, int color_depth) {
		ActivityManager am = (ActivityManager) frame.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is version 2.0.
		if (am == null || am.getDeviceConfigurationInfo().reqGlEsVersion < 0x20000)
			return null;
		return new BookSurfaceGL(frame, color_depth == 3 ? 3 : 2);
	}

	public static void checkError() {
		int err = GLES20.glGetError();
		if (err != GLES20.GL_NO_ERROR)
			Log.e(TAG, "GL error 0x%x", err);
	}

	// ---- Renderer, on the render thread ----

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		render_thread = Thread.currentThread();
		Context ctx = getContext();
		book_shader = new BookShader();
		curl_shader = new CurlShader();
		dark_shader = new DarkShader();
		rect_shader = new RectShader();
		line_shader = new LineShader();
		grad_shader = new GradShader();
		// The || chain stops at the first create that fails, so the shaders after it are not
		// created.
		if (!book_shader.create(ctx) || !curl_shader.create(ctx) || !dark_shader.create(ctx)
				|| !rect_shader.create(ctx) || !line_shader.create(ctx) || !grad_shader.create(ctx))
			Log.e(TAG, "Shaders not created");
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// Textures were lost with the old context: every image loads again.
		for (com.cyvevo.bookviewer.lib.ScrView sv : frame.jdev.getAllScrViews())
			for (ScrImage si : sv.smgr.getAllScrImages())
				if (si != null)
					si.setSurfaceData(null);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		surf_width = width;
		surf_height = height;
		GLES20.glViewport(0, 0, width, height);
		float depth = Math.max(width, height) * 4;
		// Top is 0 and bottom is the height, so y grows downward as in view pixels; z spans plus
		// or minus 4 times the longer side, for example 7680 for 1080x1920.
		android.opengl.Matrix.orthoM(proj, 0, 0, width, height, 0, -depth, depth);
	}

	/** Clears the surface and draws the book on it, in the GL thread. */
	private void drawBookFrame() {
		// glClear honours the scissor box, so a clip left on by earlier draws is turned off first
		// to clear the whole surface.
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		GLES20.glClearColor(0.46f, 0.46f, 0.46f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Errors from drawing are logged so they do not propagate out of the renderer.
		try {
			frame.drawBook(drawer, 0);
		} catch (Exception e) {
			Log.e(TAG, e, "Error drawing book");
		}
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		frame.fps_surf_frames++;
		frame.printFPS();
		final long ts = AnimationUtils.currentAnimationTimeMillis();
		drawBookFrame();
		if (auto_render_fps > 0) {
			// While page transitions run, frames keep coming and the count is left alone;
			// otherwise the count is decremented and automatic drawing stops when it reaches 0.
			// With times 3 and no transition three frames are drawn; times 0 goes to -1 first and
			// so does not stop there.
			if (frame.hasPageTransions() || --auto_render_times != 0) {
				long delta = AnimationUtils.currentAnimationTimeMillis() - ts;
				// Waits out the rest of the frame period: at 30 fps the period is 33 ms, so a 10
				// ms draw asks again in 23 ms and a 40 ms draw asks at once.
				long render_ms_delta = 1000 / auto_render_fps - delta;
				if (render_ms_delta > 0)
					requestRenderIn(render_ms_delta, true);
				else
					requestRender();
			} else
				setRenderFPS(0, 0);
		}
	}

	// ---- BookSurface ----

	@Override public int getDisplayFormat() { return DISPLAY_COLOR_DEPTH; }
	@Override public Thread getRenderThread() { return render_thread; }

	@Override
	public void setRenderFPS(int fps, int times) {
		auto_render_times = times;
		auto_render_fps = fps;
	}

	@Override
	public void requestRenderIn(long delay, boolean redraw) {
		// With redraw true a pending request is dropped first, so only this delay applies.
		if (redraw)
			handler.removeCallbacks(rendreq);
		handler.postDelayed(rendreq, delay);
	}

	@Override
	public void loadSurfaceData(ScrImage img) {
		if ((img.flags & ScrImage.FLAG_3D_FULLPAGE) != 0) {
			CurlData cd = new CurlData();
			int w = Math.max(1, img.iw), h = Math.max(1, img.ih);
			// Sizes are clamped to at least 1. newTexture leaves its texture bound, so each fill
			// call runs with its own texture bound: the front with false, the back with true.
			cd.texture_front.texture = newTexture();
			img.fillFullTextureData(w, h, false);
			cd.texture_back.texture = newTexture();
			img.fillFullTextureData(w, h, true);
			img.setSurfaceData(cd);
		} else {
			TextureData td = new TextureData();
			td.texture = newTexture();
			img.loadTextureData(td.texture, img.iw, img.ih);
			// The quad covers the image's place on screen with UVs from 0 to 1: ix 100, iy 50, iw
			// 256, ih 128 give corners from (100, 50) to (356, 178).
			float l = img.ix, t = img.iy, r = img.ix + img.iw, b = img.iy + img.ih;
			td.scrImgVertUV = floats(16);
			td.scrImgVertUV.put(new float[] { l, t, 0, 0, r, t, 1, 0, r, b, 1, 1, l, b, 0, 1 });
			td.scrImgVertUV.position(0);
			img.setSurfaceData(td);
		}
	}

	private static int newTexture() {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		// Linear minification, because the default filter needs mipmaps and none are generated
		// here; edges are clamped.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		checkError();
		return tex[0];
	}

	@Override
	public void freeSurfaceData(ScrImage img) {
		if (img == null)
			return;
		Object sd = img.getSurfaceData();
		// Full pages own two textures and tiles one; the surface data is cleared either way.
		if (sd instanceof TextureData)
			GLES20.glDeleteTextures(1, new int[] { ((TextureData) sd).texture }, 0);
		else if (sd instanceof CurlData)
			GLES20.glDeleteTextures(2, new int[] { ((CurlData) sd).texture_front.texture, ((CurlData) sd).texture_back.texture }, 0);
		img.setSurfaceData(null);
	}

	@Override
	public void freeSurfaceDataSafe(final ScrImage img) {
		if (img == null || img.getSurfaceData() == null)
			return;
		// Before the surface exists render_thread is null, so the call is queued.
		if (Thread.currentThread() == render_thread)
			freeSurfaceData(img);
		else
			queueEvent(new Runnable() {
				public void run() { freeSurfaceData(img); }
			});
	}

	/** Reads the frame back on the render thread; null when it does not come within the timeout. */
	@Override
	public Bitmap takeScreenshot(long timeout) {
		final Bitmap[] out = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		queueEvent(new Runnable() {
			public void run() {
				try {
					int w = surf_width, h = surf_height;
					if (w > 0 && h > 0) {
						drawBookFrame();
						IntBuffer px = IntBuffer.allocate(w * h);
						GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px);
						int[] rgba = px.array(), argb = new int[w * h];
						for (int y = 0; y < h; y++)
							for (int x = 0; x < w; x++) {
								// glReadPixels starts at the bottom row, so bitmap row y comes
								// from GL row h - 1 - y. The swap below turns c = 0x80112233 into
								// 0x80332211: A and G stay, and the lowest and third bytes trade
								// places.
								int c = rgba[(h - 1 - y) * w + x];
								// GL gives bytes R, G, B, A; read as a little-endian int that is ABGR
								argb[y * w + x] = (c & 0xff00ff00) | ((c & 0xff) << 16) | ((c >> 16) & 0xff);
							}
						out[0] = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
					}
				} finally {
					done.countDown();
				}
			}
		});
		requestRender();
		try {
			// A timeout of 0 or less waits 1000 ms, and an interrupt ends the wait early. out[0]
			// stays null when the event has not finished or the surface has no size yet.
			done.await(timeout > 0 ? timeout : 1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
		return drawer.page_drawn ? out[0] : null;
	}

	/** Draws with the shaders; the matrix stack gives the model-view part of each draw. */
	final class GLDrawWrapper extends DrawWrapper {
		private final float[] mvp = new float[16];
		private final float[] mv = new float[16];
		private final float[] m9 = new float[9];
		private final float[] line_x = new float[5], line_y = new float[5];
		private final RectF temp = new RectF();

		GLDrawWrapper(ReaderFrame frame) {
			super(frame);
		}

		/**
		 * Turns the 3x3 view matrix into a 4x4 column-major one: scale and skew fill the upper
		 * 2x2, translation goes to indices 12 and 13, and the perspective row is dropped. A
		 * translation by (10, 20) gives mv[12] = 10 and mv[13] = 20. The returned array is shared
		 * and overwritten by the next call.
		 */
		private float[] mvp() {
			peekMatrix().getValues(m9);
			android.opengl.Matrix.setIdentityM(mv, 0);
			mv[0] = m9[Matrix.MSCALE_X]; mv[4] = m9[Matrix.MSKEW_X]; mv[12] = m9[Matrix.MTRANS_X];
			mv[1] = m9[Matrix.MSKEW_Y]; mv[5] = m9[Matrix.MSCALE_Y]; mv[13] = m9[Matrix.MTRANS_Y];
			android.opengl.Matrix.multiplyMM(mvp, 0, proj, 0, mv, 0);
			return mvp;
		}

		@Override
		public int pushMatrix(Matrix matrix) {
			// The matrix is copied, so later changes by the caller leave the stack alone; the
			// returned depth is the token popMatrix needs.
			pushMatrixInternal(new Matrix(matrix));
			return matrices.size();
		}

		@Override
		public void popMatrix(int st) {
			// Pops must match pushes in reverse: after pushes that returned 2 and 3, popping with
			// 2 first throws.
			if (st != matrices.size())
				throw new IllegalStateException("popAffine");
			popMatrixInternal();
		}

		@Override
		public int pushClipRect(RectF r, boolean inherit) {
			temp.set(r);
			// Clips are stored in surface pixels, mapped through the current matrix.
			peekMatrix().mapRect(temp);
			pushClipRectInternal(temp, inherit);
			scissor();
			return cliprects.size();
		}

		@Override
		public void popClipRect(int st) {
			if (st != cliprects.size())
				throw new IllegalStateException("popClipRect");
			popClipRectInternal();
			scissor();
		}

		private void scissor() {
			if (cliprects.isEmpty()) {
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			} else {
				RectF c = cliprects.peek();
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
				// GL puts the scissor origin at the bottom left: on a 1920-high surface, a clip
				// from top 100 to bottom 500 becomes y 1420 and height 400; negative sizes become
				// 0.
				GLES20.glScissor((int) c.left, (int) (surf_height - c.bottom), (int) Math.max(0, c.width()), (int) Math.max(0, c.height()));
			}
		}

		@Override
		public boolean drawScrTileImage(ScrImage si, int draw_flags) {
			if (si == null || (si.flags & ScrImage.FLAG_3D_FULLPAGE) != 0)
				return false;
			if (!(si.getSurfaceData() instanceof TextureData)) {
				// No loaded texture: clears flag bits 0x2, 0x4 and 0x8 and reports nothing drawn.
				si.flags &= ~0xE;
				return false;
			}
			book_shader.use(mvp());
			book_shader.drawScrImage(si);
			// After a draw, bits 0x8 and 0x2 are set, and 0x2 is cleared again when bit 0 of
			// draw_flags is set.
			si.flags |= 8 | 2;
			if ((draw_flags & 1) != 0)
				si.flags &= ~2;
			page_drawn = true;
			return true;
		}

		@Override
		public boolean drawScrFullImage(ScrImage si, int draw_flags) {
			if (si == null || (si.flags & ScrImage.FLAG_3D_FULLPAGE) == 0 || !(si.getSurfaceData() instanceof CurlData))
				return false;
			// One matrix serves all three passes, dark, curl, dark, in that order.
			float[] m = mvp();
			dark_shader.use(m);
			dark_shader.drawScrImage(si, true, false);
			curl_shader.use(m);
			curl_shader.drawScrImage(si);
			dark_shader.use(m);
			dark_shader.drawScrImage(si, false, true);
			page_drawn = true;
			return true;
		}

		@Override
		public void drawRect(RectF r, int color) {
			if (r != null) {
				rect_shader.use(mvp());
				rect_shader.drawRect(r.left, r.top, r.right, r.bottom, color);
			}
		}

		@Override
		public void drawRects(float[] rects, int rcount, int color) {
			if (rcount > 0) {
				rect_shader.use(mvp());
				rect_shader.drawRects(rects, rcount, color);
			}
		}

		@Override
		protected void drawSelectionRect(int color, boolean fill, float l, float t, float r, float b) {
			if (fill) {
				GLES20.glEnable(GLES20.GL_BLEND);
				// Multiply blending: each pixel becomes page colour times selection colour, so a
				// white page takes the selection colour and black text stays black; blending is
				// turned off again for later draws.
				GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
				rect_shader.use(mvp());
				rect_shader.drawRect(l, t, r, b, color);
				GLES20.glDisable(GLES20.GL_BLEND);
			} else {
				outline(l, t, r, b, color, slkt_stroke_width);
			}
		}

		private void outline(float l, float t, float r, float b, int color, float width) {
			line_x[0] = l; line_y[0] = t;
			line_x[1] = r; line_y[1] = t;
			line_x[2] = r; line_y[2] = b;
			line_x[3] = l; line_y[3] = b;
			line_x[4] = l; line_y[4] = t;
			drawStroke(5, line_x, line_y, color, width);
		}

		@Override
		public void drawStroke(int ptn, float[] x, float[] y, int color, float width) {
			// Needs at least two points and draws ptn - 1 segments between consecutive ones; the
			// outline's five points, first repeated, close a box in four.
			if (ptn >= 2) {
				line_shader.use(mvp());
				for (int i = 1; i < ptn; i++)
					line_shader.drawLine(x[i - 1], y[i - 1], x[i], y[i], width, color);
			}
		}

		@Override
		public void drawCropStrokes(float x0, float y0, float x1, float y1, boolean normal) {
			outline(x0, y0, x1, y1, 0xFF009FE3, frame.mmToPixels(0.5f));
		}

		@Override
		public void drawBookBinding(int l, int t, int r, int b) {
			// Split at the middle; each half gets its own white gradient, mixing opaque with half
			// alpha on the left and quarter alpha with opaque on the right.
			int m = (l + r) / 2;
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			grad_shader.use(mvp());
			grad_shader.drawLinearGrad(l, t, m, b, 0xFFFFFFFF, 0x80FFFFFF, 0xFFFFFFFF, 0x80FFFFFF);
			grad_shader.drawLinearGrad(m, t, r, b, 0x40FFFFFF, 0xFFFFFFFF, 0x40FFFFFF, 0xFFFFFFFF);
			GLES20.glDisable(GLES20.GL_BLEND);
		}

		@Override
		public void drawPageBorders(int sw, int sh) {
			if (sw <= 0 || sh <= 0)
				return;
			// Each edge gets a band 1 mm wide outside the page, shading between black at alpha
			// 0x40 and fully transparent.
			float bw = frame.mmToPixels(1f);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			grad_shader.use(mvp());
			grad_shader.drawLinearGrad(-bw, 0, 0, sh, 0, 0x40000000, 0, 0x40000000);
			grad_shader.drawLinearGrad(sw, 0, sw + bw, sh, 0x40000000, 0, 0x40000000, 0);
			grad_shader.drawLinearGrad(0, -bw, sw, 0, 0, 0, 0x40000000, 0x40000000);
			grad_shader.drawLinearGrad(0, sh, sw, sh + bw, 0x40000000, 0x40000000, 0, 0);
			GLES20.glDisable(GLES20.GL_BLEND);
		}

		@Override
		public void drawBusyImage(String msg, int view_width, int view_height) {
			rect_shader.use(mvp());
			rect_shader.drawRect(0, 0, view_width, view_height, 0xFFFFFFFF);
			outline(0, 0, view_width, view_height, 0xFF888888, 4);
		}

		@Override
		protected void drawBookmarkIcon(BookmarkIcon icon, int x, int y, float[] irects) {
			if (icon == null || icon == BookmarkIcon.NONE)
				return;
			// The mark is a square half a cell wide, for example 32 pixels for a 64-pixel cell,
			// and its bounds go to irects when that array has four slots.
			int sz = frame.ract.dmgr.getCellSize() / 2;
			if (irects != null && irects.length == 4) {
				irects[0] = x;
				irects[1] = y;
				irects[2] = x + sz;
				irects[3] = y + sz;
			}
			rect_shader.use(mvp());
			rect_shader.drawRect(x, y, x + sz, y + sz, 0xFF00A000);
		}

		@Override
		public void drawStatusAndProgress(Bitmap bm, int y_offs_top, boolean status_bottom) {
			if (bm == null || bm.isRecycled())
				return;
			// The bitmap gets a temporary texture on each call, uploaded into the one newTexture
			// just bound, drawn with alpha blending at y_offs_top and deleted at the end.
			TextureData td = new TextureData();
			td.texture = newTexture();
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
			float l = 0, t = y_offs_top, r = bm.getWidth(), b = y_offs_top + bm.getHeight();
			td.scrImgVertUV = floats(16);
			td.scrImgVertUV.put(new float[] { l, t, 0, 0, r, t, 1, 0, r, b, 1, 1, l, b, 0, 1 });
			td.scrImgVertUV.position(0);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			book_shader.use(mvp());
			book_shader.drawTexture(td);
			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDeleteTextures(1, new int[] { td.texture }, 0);
		}
	}
}
