/*
 * Implements the viewer's drawing operations on an Android Canvas, which the caller must install
 * with setCanvas before any draw call. Five Paint objects set up in the constructor are reused
 * across calls: methods set colour, style, shader or path effect, draw, and several reset those
 * settings afterwards. Clip and matrix pushes save canvas state and return a token that the
 * matching pop checks before restoring. Binding and page-border gradients are cached and rebuilt
 * only when their geometry changes, and bookmark bitmaps are cached per icon.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader.TileMode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

import java.util.HashMap;

class CanvasDrawWrapper extends DrawWrapper {
	/**
	 * Hairline width of 0.2 mm converted to pixels, used by drawCropStrokes.
	 */
	private final float crop_stroke_width;
	/**
	 * Dash pattern of 3 mm drawn and 1 mm gap; applied only when drawCropStrokes is called with
	 * normal true.
	 */
	private final DashPathEffect crop_edge_path_effect;

	/**
	 * pbind and pslkt multiply onto what is already drawn, so opaque white leaves pixels unchanged
	 * and darker colours darken them. xferModeMul is already set here because field initializers
	 * run before the constructor body.
	 */
	CanvasDrawWrapper(ReaderFrame frm) {
		super(frm);
		paint = new Paint(0);
		paint.setStyle(Paint.Style.FILL);
		pbind = new Paint(0);
		pbind.setStyle(Paint.Style.FILL);
		pbind.setXfermode(xferModeMul);
		pbind.setColor(0xFFFFFFFF);
		pslkt = new Paint(0);
		pslkt.setStyle(Paint.Style.FILL);
		pslkt.setXfermode(xferModeMul);
		// Used as the outline width when drawSelectionRect draws in STROKE style.
		pslkt_stroke_width = frame.mmToPixels(0.75f);
		pslkt.setStrokeWidth(pslkt_stroke_width);
		pstrk = new Paint();
		pstrk.setStyle(Paint.Style.STROKE);
		pbusy = new Paint();
		pbusy.setStyle(Paint.Style.FILL);
		crop_stroke_width = frame.mmToPixels(0.2f);
		crop_edge_path_effect = new DashPathEffect(new float[]{frame.mmToPixels(3), frame.mmToPixels(1)}, 0);
	}

	/**
	 * Null until setCanvas is called; every draw method dereferences it without a check.
	 */
	private Canvas canvas;
	/**
	 * Decides in drawPageBorders whether corners are drawn as paths (software) or plain rectangles
	 * (hardware).
	 */
	private boolean is_hardware_accelerated;
	private BookBindingInfo book_binding_info;
	private PageBorderInfo page_border_info;
	private final Rect temp_irect = new Rect();
	/**
	 * Filled lazily by drawBookmarkIcon, one bitmap per icon value.
	 */
	private HashMap<BookmarkIcon, Bitmap> bookmark_icons = new HashMap<BookmarkIcon, Bitmap>();

	private final Paint paint;		// for fills, rects and bitmaps
	private final Paint pbind;		// for book binding & page borders
	private final Paint pslkt;		// for selection & highlights
	private final float pslkt_stroke_width;
	private final Paint pstrk;		// for strokes and outlines
	private final Paint pbusy;		// for the busy image

	/**
	 * The first filter sets bitmap filtering on each paint, the second clears it; drawScrImage
	 * switches between them around a smoothed draw.
	 */
	private final PaintFlagsDrawFilter paintSmoothOn  = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	private final PaintFlagsDrawFilter paintSmoothOff = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
	private final Xfermode	xferModeMul = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);
	/**
	 * LIGHTEN keeps the brighter of source and destination, so on a dark theme a highlight
	 * brightens text instead of darkening it.
	 */
	private final Xfermode	xferModeAdd = new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);


	/**
	 * A null canvas only clears the field and leaves the other flags as they were; a non-null one
	 * re-reads hardware acceleration (API 11 and up) and resets page_drawn.
	 */
	@SuppressLint("NewApi")
	void setCanvas(Canvas canvas) {
		if((this.canvas = canvas) != null) {
			is_hardware_accelerated = Build.VERSION.SDK_INT >= 11 && canvas.isHardwareAccelerated();
			page_drawn = false;
		}
	}

	/**
	 * flags 0 to 3 pick from a grey hairline up to a black 4-pixel line; other values keep the
	 * paint's current settings. The cross spans 50 pixels each way from the centre, and paint is
	 * reset to black hairline afterwards.
	 */
	@Override
	protected void drawDebugCross(int flags, int cx, int cy) {
		switch (flags) {
		case 0:
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(0);
			break;
		case 1:
			paint.setColor(Color.DKGRAY);
			paint.setStrokeWidth(2);
			break;
		case 2:
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(4);
			break;
		case 3:
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(4);
			break;
		}
		canvas.drawLine(cx - 50, cy - 50, cx + 50, cy + 50, paint);
		canvas.drawLine(cx + 50, cy - 50, cx - 50, cy + 50, paint);
		if(flags == 3) {
			// top and bottom edges of the box
			canvas.drawLine(cx - 50, cy - 50, cx + 50, cy - 50, paint);
			canvas.drawLine(cx - 50, cy + 50, cx + 50, cy + 50, paint);
		}
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
	}

	/**
	 * Draws a one-tenth scale map of every cached screen image around the screen centre. Images
	 * with surface data are green and those without are yellow, and a 4-pixel frame marks the
	 * screen's own extent.
	 */
	@Override
	protected void drawDebugCache(ScrManager smgr) {

		if(smgr == null)
			return;

		final ScrPos  cp = smgr.getCurrPos();
		if(cp == null)
			return;

		paint.setColor(Color.GREEN);
		pstrk.setColor(0xFF000000);
		final int  secno = cp.getSectNo();
		final int  scrno = cp.getScreNo();

		// Top-left of a box 10% of the screen size centred on it; for a 1000-pixel-wide screen
		// centred at 500, X0 is 450 and the box ends at 550.
		final float X0 = frame.full_scrn_rect.centerX() - 0.05f * frame.full_scrn_rect.width();
		final float Y0 = frame.full_scrn_rect.centerY() - 0.05f * frame.full_scrn_rect.height();
		for(ScrImage si: smgr.getAllScrImages()) {
			float x0 = X0 + si.ix * 0.1f;
			float x1 = x0 + si.iw * 0.1f;
			float y0 = Y0 + si.iy * 0.1f;
			float y1 = y0 + si.ih * 0.1f;
			long  long_offs_x = 0;
			long  long_offs_y = 0;
			switch(smgr.dmode) {
			case SCROLL:
				long_offs_x += smgr.getScrollView().getOffsX();
				long_offs_y += smgr.getScrollView().getOffsY();
				// Shifts by the distance between the image's section and the current one; images
				// whose offset exceeds the limit are skipped.
				long_offs_y -= smgr.getSectionsOffs(secno, si.secno);
				if(long_offs_y >  0x7FFF8000L || long_offs_y < -0x7FFF8000L)
					continue;
				break;
			case PAGE:
			case BOOK:
			case SCREEN:
				// For an image before the current position, subtracts the heights of every screen
				// from the image up to the current screen. Image at section 1 screen 2, current at
				// section 2 screen 1, section 1 holding 4 screens: heights of (1,2), (1,3) and
				// (2,0) are subtracted.
				if(secno > si.secno || secno == si.secno && scrno > si.scrno)
					for(int se = si.secno; se <= secno; se++) {
						final int  sn_start = se == si.secno ? si.scrno : 0;
						final int  sn_end   = se == secno    ? scrno : smgr.getSectionScreens(se);
						for(int sn = sn_start; sn < sn_end; sn++) {
							long_offs_y -= smgr.getScreenHeight(se, sn);
						}
					}
				// Mirror case for an image after the current position: the screens between are
				// added, so the image lands below.
				if(secno < si.secno || secno == si.secno && scrno < si.scrno)
					for(int se =    secno; se <= si.secno; se++) {
						final int  sn_start = se == secno       ? scrno   : 0;
						final int  sn_end   = se == si.secno ? si.scrno : smgr.getSectionScreens(se);
						for(int sn = sn_start; sn < sn_end; sn++) {
							long_offs_y += smgr.getScreenHeight(se, sn);
						}
					}
				break;
			}

			// In paginated non-scroll modes the current page view's offset also moves every image.
			if(smgr.dmode != DisplayMode.SCROLL && smgr.pagination == DisplayPagination.PAGINATED) {
				ScrManager.PageView pv = smgr.getPageView(cp);
				if(pv != null) {
					long_offs_x += pv.getOffsX();
					long_offs_y += pv.getOffsY();
				}
			}
			// Offsets are scaled by the same 0.1 factor as the image coordinates so map positions
			// stay consistent.
			x0 += 0.1 * long_offs_x;
			x1 += 0.1 * long_offs_x;
			y0 += 0.1 * long_offs_y;
			y1 += 0.1 * long_offs_y;
			paint.setColor(si.getSurfaceData() != null ? Color.GREEN : Color.YELLOW);
			canvas.drawRect(x0, y0, x1, y1, paint);
			canvas.drawRect(x0, y0, x1, y1, pstrk);
		}
		paint.setColor(Color.BLACK);
		pstrk.setStrokeWidth(4);
		canvas.drawRect(X0, Y0, X0 + 0.1f * frame.full_scrn_rect.width(), Y0 + 0.1f * frame.full_scrn_rect.height(), pstrk);
		pstrk.setStrokeWidth(0);
	}


	/**
	 * The token packs the save count before saving into the high bits and kind 2 (clip) into the
	 * low byte; a save count of 3 gives 0x30002. With clip_inherit false, REPLACE discards the
	 * enclosing clip instead of intersecting with it.
	 */
	@Override
	public final int pushClipRect(RectF clip_rect, boolean clip_inherit) {
		
		pushClipRectInternal(clip_rect, clip_inherit);
		int  st = (canvas.getSaveCount() << 16) | 2;
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.clipRect(clip_rect, clip_inherit ? Region.Op.INTERSECT : Region.Op.REPLACE);
		return st;
	}

	/**
	 * Same token scheme with kind 1. setMatrix replaces the whole canvas matrix rather than
	 * concatenating with the current one.
	 */
	@Override
	public int pushMatrix(Matrix matrix) {

		pushMatrixInternal(matrix);
		int  st = (canvas.getSaveCount() << 16) | 1;
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.setMatrix(matrix);
		return st;
	}

	/**
	 * Pops must mirror pushes: after the matching save, the save count is the token depth plus
	 * one, so 0x30002 is accepted only at count 4. A matrix token or another save still on top
	 * throws before anything is restored.
	 */
	@Override
	public void popClipRect(int st) {
		
		final int  saved_flags = st & 0xFF;
		final int  saved_depth = st >>> 16;
		if(   saved_flags != 2
		   || saved_depth != (canvas.getSaveCount() - 1)) {
			throw new IllegalStateException("popClipRect");
		}
		canvas.restore();
		popClipRectInternal();
	}

	/**
	 * Same check as popClipRect but requires kind 1, so clip and matrix pops cannot be swapped.
	 */
	@Override
	public void popMatrix(int st) {
		
		final int  saved_flags = st & 0xFF;
		final int  saved_depth = st >>> 16;
		if(   saved_flags != 1
		   || saved_depth != (canvas.getSaveCount() - 1)) {
			throw new IllegalStateException("popAffine");
		}
		canvas.restore();
		popMatrixInternal();
	}


	/**
	 * paint is returned to opaque black because drawScrImage draws bitmaps through it, and a
	 * translucent paint colour would make those bitmaps translucent.
	 */
	@Override
	public void drawRect(RectF rect, int color) {
		if(rect != null) {
			paint.setColor(color);
			canvas.drawRect(rect, paint);
			paint.setColor(0xFF000000);
		}
	}

	/**
	 * rects holds left, top, right, bottom quadruples; only the first rcount of them are read, so
	 * the array needs at least rcount times 4 entries.
	 */
	@Override
	public void drawRects(float[] rects, int rcount, int color) {
		if(rcount > 0) {
			paint.setColor(color);
			for(int ri = 0; ri < rcount; ri++) {
				canvas.drawRect(rects[ri * 4 + 0], rects[ri * 4 + 1],
					rects[ri * 4 + 2], rects[ri * 4 + 3], paint);
			}
			paint.setColor(0xFF000000);
		}
	}


	/**
	 * Gradients for one binding position, valid only for the l and r they were built with.
	 */
	class BookBindingInfo {
		int l, r;
		LinearGradient lgr;
		LinearGradient rgr;
	}

	/**
	 * Splits the area at midpoint m; for l=0, r=200, m is 100. Because pbind multiplies, the left
	 * gradient darkens toward the spine from white to half-alpha white and the right one brightens
	 * away from it, starting at quarter alpha. The shader is cleared so later pbind draws are
	 * plain.
	 */
	@Override
	public void drawBookBinding(int l, int t, int r, int b) {
		final int m = (l + r) / 2;
		BookBindingInfo  bbi = book_binding_info;
		// Gradients are built from l and r, and are rebuilt whenever a call passes different
		// coordinates.
		if(bbi == null || bbi.l != l || bbi.r != r) {
			book_binding_info = bbi = new BookBindingInfo();
			bbi.l = l; bbi.r = r;
			bbi.lgr = new LinearGradient(l,0, m,0, 0xFFFFFFFF, 0x80FFFFFF, TileMode.CLAMP);
			bbi.rgr = new LinearGradient(m,0, r,0, 0x40FFFFFF, 0xFFFFFFFF, TileMode.CLAMP);
		}
		pbind.setShader(bbi.lgr);
		canvas.drawRect(l, t, m, b, pbind);
		pbind.setShader(bbi.rgr);
		canvas.drawRect(m, t, r, b, pbind);
		pbind.setShader(null);
	}


	/**
	 * Cached edge and corner shaders for one page size, plus corner paths that exist only when
	 * built for a software canvas.
	 */
	class PageBorderInfo {
		int sw, sh;
		float bw, br;
		LinearGradient lgr, tgr;
		LinearGradient rgr, bgr;
		RadialGradient ltgr, rtgr;
		RadialGradient lbgr, rbgr;
		Path ltpath, rtpath;
		Path lbpath, rbpath;
	}
	private static final int BD_COLOR1 = 0xFFFFFFFF, BD_COLOR2 = 0x80FFFFFF;

	/**
	 * Draws a shading band BW wide just outside the page rectangle (0,0)-(sw,sh), using negative
	 * coordinates for the top and left sides. Edges use linear gradients and corners use radial
	 * gradients centred inside the page.
	 */
	@Override
	public void drawPageBorders(int sw, int sh) {
		if(sw <= 0 || sh <=0)
			return;
		PageBorderInfo  pbi = page_border_info;
		// Gradients and paths depend on the page size, so they are rebuilt when sw or sh
		// changes, or when a software canvas needs corner paths that were not built.
		// Otherwise the cached set is reused.
		if(pbi == null || pbi.sw != sw || pbi.sh != sh || (!is_hardware_accelerated && pbi.ltpath == null)) {
			pbi = new PageBorderInfo();
			page_border_info = pbi;
			final float BW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.5f, frame.getResources().getDisplayMetrics());
			final float BR = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2.0f, frame.getResources().getDisplayMetrics());
			// Inset of each radial centre from the page corner; BB plus BW equals BR, so each
			// radial gradient ends exactly at the band's outer edge.
			final float BB = BR - BW;

			pbi.bw = BW; pbi.br = BR;
			pbi.sw = sw; pbi.sh = sh;

			pbi.lgr = new LinearGradient(-BW,0, 0,0, BD_COLOR1, BD_COLOR2, TileMode.CLAMP);
			pbi.tgr = new LinearGradient(0,-BW, 0,0, BD_COLOR1, BD_COLOR2, TileMode.CLAMP);
			pbi.rgr = new LinearGradient(sw,0, sw + BW,0, BD_COLOR2, BD_COLOR1, TileMode.CLAMP);
			pbi.bgr = new LinearGradient(0,sh, 0,sh + BW, BD_COLOR2, BD_COLOR1, TileMode.CLAMP);

			final int BD_COLOR3 = 0xFFFFFFFF;
			// Corner centre alpha scaled by the radius-to-width ratio, which stays 2.0/1.5 on any
			// density because both are converted alike: 255 - 127 * 1.333 = 85.67, truncated to
			// 85.
			final int BD_COLOR4 = (int) (255.0f - 127.0f * BR / BW) << 24 | 0xFFFFFF;
			pbi.ltgr = new RadialGradient(BB,BB,BR, BD_COLOR4, BD_COLOR3, TileMode.CLAMP);
			pbi.rtgr = new RadialGradient(sw - BB,BB,BR, BD_COLOR4, BD_COLOR3, TileMode.CLAMP);
			pbi.lbgr = new RadialGradient(BB,sh - BB,BR, BD_COLOR4, BD_COLOR3, TileMode.CLAMP);
			pbi.rbgr = new RadialGradient(sw - BB,sh - BB,BR, BD_COLOR4, BD_COLOR3, TileMode.CLAMP);
			// Each software corner path is the BW-plus-BB square at that corner minus the BB-by-BB
			// part inside the page, giving an L shape that leaves the page content untouched.
			if(!is_hardware_accelerated) {
				pbi.ltpath = new Path(); pbi.ltpath.moveTo(0,0); pbi.ltpath.lineTo(0,BB); pbi.ltpath.lineTo(-BW,BB); pbi.ltpath.lineTo(-BW,-BW); pbi.ltpath.lineTo(BB,-BW); pbi.ltpath.lineTo(BB,0); pbi.ltpath.close();
				pbi.rtpath = new Path(); pbi.rtpath.moveTo(sw,0); pbi.rtpath.lineTo(sw,BB); pbi.rtpath.lineTo(sw + BW,BB); pbi.rtpath.lineTo(sw + BW,-BW); pbi.rtpath.lineTo(sw - BB,-BW); pbi.rtpath.lineTo(sw - BB,0); pbi.rtpath.close();
				pbi.lbpath = new Path(); pbi.lbpath.moveTo(0,sh); pbi.lbpath.lineTo(0,sh - BB); pbi.lbpath.lineTo(-BW,sh - BB); pbi.lbpath.lineTo(-BW,sh + BW); pbi.lbpath.lineTo(BB,sh + BW); pbi.lbpath.lineTo(BB,sh); pbi.lbpath.close();
				pbi.rbpath = new Path(); pbi.rbpath.moveTo(sw,sh); pbi.rbpath.lineTo(sw,sh - BB); pbi.rbpath.lineTo(sw + BW,sh - BB); pbi.rbpath.lineTo(sw + BW,sh + BW); pbi.rbpath.lineTo(sw - BB,sh + BW); pbi.rbpath.lineTo(sw - BB,sh); pbi.rbpath.close();
			}
		}

		final float bw  = pbi.bw;
		final float bb = pbi.br - bw; // border base
		// Edge strips stop BB from each corner so they meet the corner pieces without overlap.
		pbind.setShader(pbi.lgr); canvas.drawRect(-bw, bb, 0, sh - bb, pbind);
		pbind.setShader(pbi.tgr); canvas.drawRect(bb, -bw, sw - bb, 0, pbind);
		pbind.setShader(pbi.rgr); canvas.drawRect(sw, bb, sw + bw, sh - bb, pbind);
		pbind.setShader(pbi.bgr); canvas.drawRect(bb, sh, sw - bb, sh + bw, pbind);
		// On a hardware canvas each corner is the full square, which also covers the BB-by-BB
		// piece inside the page.
		pbind.setShader(pbi.ltgr); if(!is_hardware_accelerated) canvas.drawPath(pbi.ltpath, pbind); else canvas.drawRect(-bw, -bw, bb, bb, pbind);
		pbind.setShader(pbi.rtgr); if(!is_hardware_accelerated) canvas.drawPath(pbi.rtpath, pbind); else canvas.drawRect(sw - bb, -bw, sw + bw, bb, pbind);
		pbind.setShader(pbi.lbgr); if(!is_hardware_accelerated) canvas.drawPath(pbi.lbpath, pbind); else canvas.drawRect(-bw, sh - bb, bb, sh + bw, pbind);
		pbind.setShader(pbi.rbgr); if(!is_hardware_accelerated) canvas.drawPath(pbi.rbpath, pbind); else canvas.drawRect(sw - bb, sh - bb, sw + bw, sh + bw, pbind);
		pbind.setShader(null);
	}


	/**
	 * Builds the icon once at the cell size in green and caches it; only BitmapDrawable results
	 * are cached and drawn, so any other drawable type draws nothing. A four-element irects
	 * receives the drawn bounds as left, top, right, bottom.
	 */
	@Override
	protected void drawBookmarkIcon(BookmarkIcon icon, int x, int y, float[] irects) {
		if(icon == null || icon == BookmarkIcon.NONE)
			return;

		Bitmap  bm = bookmark_icons.get(icon);
		if(bm == null) {
			final int  sz = frame.ract.dmgr.getCellSize();
			Drawable  dr = icon.makeDrawable(frame.ract.getResources(), sz, 0xFF00FF00);
			if(dr instanceof BitmapDrawable) {
				bm = ((BitmapDrawable)dr).getBitmap();
				bookmark_icons.put(icon, bm);
			}
		}

		if(bm != null) {
			if(irects != null && irects.length == 4) {
				irects[0] = x;
				irects[1] = y;
				irects[2] = bm.getWidth() + x;
				irects[3] = bm.getHeight() + y;
			}
			canvas.drawBitmap(bm, x, y, null);
		}
	}


	/**
	 * The style and transfer mode stay set on pslkt after the call; each call sets all three again
	 * before drawing.
	 */
	@Override
	protected void drawSelectionRect(int color, boolean fill,
			               float l, float t, float r, float b) {

		pslkt.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		pslkt.setXfermode(is_theme_dark ? xferModeAdd : xferModeMul);
		pslkt.setColor(color);
		canvas.drawRect(l, t, r, b, pslkt);
	}


	/**
	 * Bit 0x100 in si.flags marks a full-screen image; drawScrFullImage accepts only those and
	 * drawScrTileImage only the rest.
	 */
	@Override
	public boolean drawScrFullImage(ScrImage si, int draw_flags) {
		return si != null && (si.flags & 0x100) != 0
			&& drawScrImage(si, draw_flags);
	}

	@Override
	public boolean drawScrTileImage(ScrImage si, int draw_flags) {
		return si != null && (si.flags & 0x100) == 0
			&& drawScrImage(si, draw_flags);
	}

	/**
	 * Without surface data, bits 0xE are cleared and false is returned. Otherwise the bitmap is
	 * drawn at its own offset and bits 8 and 2 are set, with 2 then cleared when draw_flags has
	 * bit 1: flags 0x100 become 0x108 with draw_flags 1 and 0x10A with draw_flags 0.
	 */
	private boolean drawScrImage(ScrImage si, int draw_flags) {
		boolean  res = true;
		if(si.getSurfaceData() == null) {
			if((si.flags & 0xE) != 0) {
				si.flags &= ~0xE;
			}
			res = false;
		} else {
			Bitmap  ss = (Bitmap) si.getSurfaceData();
			// draw_flags bit 2 enables bitmap filtering only for this one draw; it is switched off
			// again afterwards.
			if((draw_flags & 2) != 0) {
				// set smooth filter
				canvas.setDrawFilter(paintSmoothOn);
			}
			// draw bitmap
			canvas.drawBitmap(ss, si.ix, si.iy, paint);

			int  img_flags = si.flags;
			img_flags |= 8;
			img_flags |= 2;
			if((draw_flags & 1) != 0)
				img_flags &= ~2;

			si.flags = img_flags;

            if((draw_flags & 2) != 0) {
				// reset smooth filter
				canvas.setDrawFilter(paintSmoothOff);
			}
		}
		return res;
	}


	/**
	 * ptn is the point count, and ptn-1 connected segments are drawn; x and y need at least ptn
	 * entries. Fewer than two points draws nothing.
	 */
	@Override
	public void drawStroke(int ptn, float[] x, float[] y, int color, float width) {
		if(ptn >= 2) {
            pstrk.setColor(color);
            pstrk.setStrokeWidth(width);
            for(int i = 1; i < ptn; i++)
				canvas.drawLine(x[i-1], y[i-1], x[i], y[i], pstrk);
		}
	}

	/**
	 * Outlines the rectangle from its four sides. The path effect is cleared at the end so later
	 * strokes through pstrk are solid.
	 */
	@Override
	public void drawCropStrokes(float x0, float y0, float x1, float y1, boolean normal) {
		pstrk.setColor(0xFF009FE3);
		pstrk.setStrokeWidth(crop_stroke_width);
		if(normal)
			pstrk.setPathEffect(crop_edge_path_effect);
		else
			pstrk.setPathEffect(null);
		canvas.drawLine(x0, y0, x1, y0, pstrk);
		canvas.drawLine(x0, y1, x1, y1, pstrk);
		canvas.drawLine(x0, y0, x0, y1, pstrk);
		canvas.drawLine(x1, y0, x1, y1, pstrk);
		pstrk.setPathEffect(null);
	}


	/**
	 * Fills the view white, frames it with a 4-pixel grey line, then draws the message near the
	 * bottom right. For a 480x800 view and 100x20 text bounds, the text goes at x 370 and baseline
	 * y 770; both are clamped to at least 10.
	 */
	@Override
	public void drawBusyImage(String msg, int view_width, int view_height) {

		pbusy.setColor(0xFFFFFFFF);
		pbusy.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, view_width, view_height, pbusy);
		pbusy.setColor(0xFF888888);
		pbusy.setStyle(Paint.Style.STROKE);
		pbusy.setStrokeWidth(4);
		canvas.drawRect(0, 0, view_width, view_height, pbusy);
		pbusy.setStyle(Paint.Style.FILL);
		pbusy.setStrokeWidth(0);
		pbusy.setColor(0xFF000000);
		// message
		if(msg != null) {
			pbusy.getTextBounds(msg, 0, msg.length(), temp_irect);
			int  mx = Math.max(10, view_width  - temp_irect.width()  - 10);
			int  my = Math.max(10, view_height - temp_irect.height() - 10);
			canvas.drawText(msg, mx, my, pbusy);
		}
	}


	/**
	 * The bitmap is drawn unscaled at the left edge, starting at y_offs_top.
	 */
	@Override
	public void drawStatusAndProgress(Bitmap status_and_progress_bm, int y_offs_top, boolean status_bottom) {

		canvas.drawBitmap(status_and_progress_bm, 0, y_offs_top, null);
	}
}
