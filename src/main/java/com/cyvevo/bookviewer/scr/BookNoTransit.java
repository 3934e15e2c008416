/*
 * Shows the book at rest, either as one page aligned in the frame or, in multi-column mode, as two
 * consecutive screens on either side of the binding. nextTransit resolves both positions, builds
 * and places page views for them, and ORs 0x10 into the status whenever something is still
 * unresolved. drawTransit then draws borders, tiles, selections and the binding from those page
 * views. A page whose width is at least its height switches the state back to single-page display.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class BookNoTransit extends AbstractViewState {
	private ScrPos fst_spos, snd_spos;
	ScrManager.PageView fst_pv, snd_pv;
	boolean is_multi_col;
	public BookNoTransit(ScrPos spos) {
		super(spos);
		this.fst_spos = spos;
		if(smgr.is_multi_column) {
			// In multi-column mode the second page is the screen after the first.
			snd_spos = smgr.makeScrPos(fst_spos, 1);
			smgr.updateScrPos(snd_spos);
			is_multi_col = true;
		}
	}
	
	@Override
	public boolean isStable() { return true; }
	
	@Override
	public int nextTransit(long atime, int draw_flags) {
		int chk = super.nextTransit(atime, draw_flags);
		if(fst_spos != null && !fst_spos.isResolved()) {
			smgr.updateScrPos(fst_spos);
			if(!fst_spos.isResolved())
				chk |= 0x10;
		}
		if(snd_spos != null && !snd_spos.isResolved()) {
			smgr.updateScrPos(snd_spos);
			if(!snd_spos.isResolved())
				chk |= 0x10;
		}
		
		// If the second position collapsed onto the first and the last section is laid out, it is
		// recomputed, or dropped at the end of the book; e.g. with 3 screens in the last section,
		// screen 1 gets a successor and screen 2 does not.
		if(snd_spos != null && fst_spos.compare(snd_spos) == 0 && smgr.isLastSectionLayoutDone()) {
			int lst_sect = smgr.num_doc_sections - 1;
			int sect = fst_spos.getSectNo();
			int scrn = fst_spos.getScreNo();
			if(sect <= lst_sect && (sect != lst_sect || scrn + 1 < smgr.getSectionScreens(lst_sect))) {
				snd_spos = smgr.makeScrPos(fst_spos, 1);
				smgr.updateScrPos(snd_spos);
				if(!snd_spos.isResolved())
					chk |= 0x10;
			} else
				snd_spos = null;
			snd_pv = null;
		}
		// When bit 8 of draw_flags is set and a page view is the one the manager holds for that
		// position, it is swapped for a copy and re-initialized.
		boolean old_transit = (draw_flags & 8) != 0;
		boolean initialize = false;
		if(fst_pv == null) {
			fst_pv = smgr.makePageView(fst_spos);
			initialize = true;
		} else if(old_transit && fst_pv == smgr.getPageView(fst_spos)) {
			fst_pv = smgr.copyPageView(fst_pv);
			initialize = true;
		}
		if(snd_pv == null && snd_spos != null) {
			snd_pv = smgr.makePageView(snd_spos);
			initialize = true;
		} else if(snd_spos != null && old_transit && snd_pv == smgr.getPageView(snd_spos)) {
			snd_pv = smgr.copyPageView(snd_pv);
			initialize = true;
		}
		// A landscape-shaped page turns off two-page display for this state and discards the
		// second page.
		if(is_multi_col && fst_pv != null && fst_pv.width >= fst_pv.height) {
			is_multi_col = false;
			if(snd_spos != null) {
				initialize = true;
				snd_spos = null;
				snd_pv = null;
			}
		}
		if(is_multi_col && snd_pv != null && snd_pv.width >= snd_pv.height) {
			initialize = true;
			snd_spos = null;
			snd_pv = null;
		}
		if(fst_pv != null && (initialize || !fst_pv.initialized)) {
			if(!is_multi_col) {
				fst_pv.addOffsX(PageAlignTransit.getAlignDelta(0, smgr.reader.getFrameWidth(), fst_pv.getOffsX(), fst_pv.getOffsX() + fst_pv.getPageWidth()));
				fst_pv.addOffsY(PageAlignTransit.getAlignDelta(0, smgr.reader.getFrameHeight(), fst_pv.getOffsY(), fst_pv.getOffsY() + fst_pv.getPageHeight()));
			} else {
				// The first page ends at the binding's center x and is centered vertically on it,
				// e.g. center 500 and width 400 place it at 100..500.
				Rect rb = smgr.reader.getBookBindingRect();
				fst_pv.setOffsX(rb.centerX() - fst_pv.width);
				fst_pv.setOffsY(rb.centerY() - fst_pv.height * 0.5f);
			}
			fst_pv.updateMVMatrix();
			fst_pv.initialized = true;
			// Image check results add their status bits to the returned value.
			chk |= fst_pv.checkImages();
		}
		if(snd_pv != null && (initialize || !snd_pv.initialized)) {
			Rect rb = smgr.reader.getBookBindingRect();
			// The second page starts at the binding's center x, to the right of the first.
			snd_pv.setOffsX(rb.centerX());
			snd_pv.setOffsY(rb.centerY() - snd_pv.height * 0.5f);
			snd_pv.updateMVMatrix();
			snd_pv.initialized = true;
			chk |= snd_pv.checkImages();
		}
		return chk;
	}
	
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		// Recomputed here so the drawn layout and drawn_as_multi_column follow the current shape
		// of the first page.
		boolean is_multi_col = smgr.is_multi_column;
		if(is_multi_col && fst_pv != null && fst_pv.width >= fst_pv.height)
			is_multi_col = false;
		smgr.drawn_as_multi_column = is_multi_col && snd_spos != null;
		if(!is_multi_col) {
			drawPageBorder(drawer, fst_pv);
			drawPage(drawer, fst_pv, fst_spos, draw_flags, is_multi_col);
		} else {
			drawPageBorder(drawer, fst_pv);
			drawPageBorder(drawer, snd_pv);
			Rect rb = smgr.reader.getBookBindingRect();
			int top = rb.top;
			int bot = rb.bottom;
			// The binding is narrowed to the vertical span shared with each page that actually
			// drew, read from temp_rect as drawPage leaves it.
			if(drawPage(drawer, fst_pv, fst_spos, draw_flags, is_multi_col)) {
				top = Math.max(top, (int)Math.floor(temp_rect.top));
				bot = Math.min(bot, (int)Math.ceil(temp_rect.bottom));
			}
			if(drawPage(drawer, snd_pv, snd_spos, draw_flags, is_multi_col)) {
				top = Math.max(top, (int)Math.floor(temp_rect.top));
				bot = Math.min(bot, (int)Math.ceil(temp_rect.bottom));
			}
			drawer.drawBookBinding(rb.left, top, rb.right, bot);
		}
	}
	
	private void drawPageBorder(DrawWrapper drawer, ScrManager.PageView pv) {
		if(pv != null && pv.initialized) {
			int st = drawer.pushMatrix(pv.getMVMatrix());
			drawer.drawPageBorders(pv.width, pv.height);
			drawer.popMatrix(st);
		}
	}
	
	private boolean drawPage(DrawWrapper drawer, ScrManager.PageView pv, ScrPos spos, int draw_flags, boolean is_multi_col) {
		boolean something_drawn = false;
		if(pv != null && pv.initialized) {
			int st = drawer.pushMatrix(pv.getMVMatrix());
			for(ScrImage si : pv.smgr().getAllScrImages()) {
				// Only tiles of this page's section and screen are drawn; each one's screen-space
				// bounds are stored back on the image.
				if(si.secno == pv.sectno && si.scrno == pv.screno) {
					something_drawn |= drawer.drawScrTileImage(si, draw_flags);
					temp_rect.set(si.ix, si.iy, si.ix + si.iw, si.iy + si.ih);
					pv.getMVMatrix().mapRect(temp_rect);
					si.sl = temp_rect.left;
					si.st = temp_rect.top;
					si.sr = temp_rect.right;
					si.sb = temp_rect.bottom;
				}
			}
			// On success temp_rect ends as the page's screen bounds for the caller; otherwise it
			// is zeroed, a busy placeholder may be shown, and the position is refreshed with a
			// re-render requested in 500 ms.
			if(something_drawn) {
				drawer.drawSelections(pv.smgr(), pv.sectno, pv.screno, draw_flags);
				temp_rect.set(0, 0, pv.width, pv.height);
				pv.getMVMatrix().mapRect(temp_rect);
			} else {
				temp_rect.set(0, 0, 0, 0);
				if(smgr.reader.getBackground() == null && !ReaderContext.useCoverDisplay)
					drawer.drawBusyImage("Section " + pv.sectno + " screen " + pv.screno, pv.width, pv.height);
				smgr.updateScrPos(spos);
				smgr.reader.requestRenderIn(500L, false);
			}
			drawer.popMatrix(st);
		}
		return something_drawn;
	}
}
