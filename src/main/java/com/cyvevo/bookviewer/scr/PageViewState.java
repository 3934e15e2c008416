/*
 * Draws one screen of a book page through the page's model-view matrix and holds the state
 * transitions read from it. progress() reads the scroller, and stopInteraction is a hook that
 * transitions override. drawTransit pushes the matrix and draws borders and images. It then draws
 * either the selections or a busy placeholder, in the latter case also asking for a later render.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageViewState extends AbstractViewState {
    protected ScrManager.PageView pv;     /**< My view     */
    protected boolean        reset_pv;    /**< Recalculate pv coords */
    protected BookScroller   scroller;

    public PageViewState(ScrPos spos) {
        super(spos);
    }

    protected float progress() {
        // A view without a scroller reports progress 0.
        return scroller == null ? 0 : scroller.getCoord();
    }

    protected void stopInteraction(PageAnimationState past) {
    }

    /**
     * Draws only images of this page's section and screen, and stores each one's bounds, mapped
     * through the page matrix, into sl, st, sr and sb. Returns true if any draw call did; a
     * missing or uninitialized view draws nothing.
     */
    protected boolean drawAllImages(DrawWrapper drawer, int draw_flags) {
        boolean something_drawn = false;
        if (pv != null && pv.initialized) {
            for (ScrImage si: pv.smgr().getAllScrImages()) {
                if (si.secno == pv.sectno && si.scrno == pv.screno) {
                    something_drawn |= drawer.drawScrTileImage(si, draw_flags);
                    temp_rect.set(si.ix, si.iy, si.ix + si.iw, si.iy + si.ih);
                    pv.getMVMatrix().mapRect(temp_rect);
                    si.sl = temp_rect.left;
                    si.st = temp_rect.top;
                    si.sr = temp_rect.right;
                    si.sb = temp_rect.bottom;
                }
            }
        }
        return something_drawn;
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        int st = drawer.pushMatrix(pv.getMVMatrix());
        drawer.drawPageBorders(pv.width, pv.height);
        boolean something_drawn = drawAllImages(drawer, draw_flags);
        if (something_drawn)
            drawer.drawSelections(pv.smgr(), pv.sectno, pv.screno, draw_flags);
        else {
            if (smgr.reader.getBackground() == null)
                drawer.drawBusyImage("Section " + pv.sectno + " screen " + pv.screno, pv.width, pv.height);
            smgr.updateScrPos(spos);
            smgr.reader.requestRenderIn(500, false);
        }
        drawer.popMatrix(st);
    }
}
