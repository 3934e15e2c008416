/*
 * Animates one page by sliding a clip window over it at an angle, so the page is covered or
 * uncovered while its own offsets stay put. The constructor turns the angle into sine and cosine
 * and adds one view slot. Before a view is drawn, initFloatCoord places the page once and derives
 * the travel distance from the page size. It then pushes a clip rectangle shifted by that distance
 * times the progress, followed by the page matrix, and exitFloatCoord must be called afterwards to
 * pop both. Progress comes from the view's scroller, or from the drag when interactive.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageTransitOpen extends PageTransitBase {
    final boolean forward;
    final float sin_a, cos_a;
    /**
     * Travel along each axis, taken from the page width and height on first draw; 0 until then.
     */
    private float distW, distH;
    private final RectF clip_rect = new RectF();
    /**
     * Ids returned by the drawer for pushed state, -1 when nothing is pending.
     */
    private int matrixPushId, clipPushId;

    class MyViewState extends PageViewState {
        boolean initialized;
        float initial_x, initial_y;

        public MyViewState(ScrPos spos) {
            super(spos);
        }

        @Override
        protected void stopInteraction(PageAnimationState past) {
            // Only a view that already has a scroller gets a fresh one from baseScroller(); a view
            // without one stays without, which keeps the backward clip off.
            if (scroller != null)
                scroller = baseScroller();
        }
    }

    public PageTransitOpen(PageAnimationState past, ScrPos spos, float angle, boolean forward) {
        super(past, spos, forward);
        slots.add(ViewSlot.create(makePageView(spos)));
        this.forward = forward;
        float rad = (float)(angle * Math.PI / 180);
        sin_a = (float)Math.sin(rad);
        cos_a = (float)Math.cos(rad);
    }

    @Override
    PageViewState makePageView(ScrPos spos) {
        return new MyViewState(spos);
    }

    @Override
    protected float getInteractiveProgress() {
        // Each axis gives the drag projected on the direction as a fraction of that axis's
        // distance, and the larger wins. At angle 0 on an 800 px wide page, a 200 px horizontal
        // drag gives 200/800 = 0.25. A zero distance makes that axis 0 instead of dividing, and
        // long drags can give more than 1.
        float x = distW == 0 ? 0 : Math.abs(cos_a * (past.getCurrentX() - past.getInitialX()) / distW);
        float y = distH == 0 ? 0 : Math.abs(sin_a * (past.getCurrentY() - past.getInitialY()) / distH);
        return Math.max(x, y);
    }

    @Override
    void initFloatCoord (DrawWrapper drawer, PageViewState pvs) {
        ScrManager.PageView pv = pvs.pv;
        matrixPushId = -1; clipPushId = -1;
        // Placement runs only on first use or after reset_pv; zero spos offsets mean the page is
        // aligned, other offsets are used as they stand.
        if (!pv.initialized || pvs.reset_pv) {
            if (pvs.spos.getXoffs() == 0 && pvs.spos.getYoffs() == 0) {
                pv.addOffsX(PageAlignTransit.getAlignX(pv));
                pv.addOffsY(PageAlignTransit.getAlignY(pv));
            }
            else {
                pv.setOffsX(pvs.spos.getXoffs());
                pv.setOffsY(pvs.spos.getYoffs());
            }
            pv.setScale(1.0f);
            pv.updateMVMatrix();
            pvs.reset_pv = false;
            pv.initialized = true;
        }
        int w = pv.width;
        int h = pv.height;


        // Computed once, but recomputed on every draw while either value stays 0, as distH does at
        // angle 0 where the sine is 0.
        if (distW == 0 || distH == 0) {
            distW = w * cos_a;
            distH = h * sin_a;
        }
        float progress = pvs.progress();
        if (interactive && pvs.scroller != null)
            progress = getInteractiveProgress();
        if (forward) {
            // Forward: the clip starts over the page and moves off it by the full distance, so the
            // page is hidden as progress runs from 0 to 1.
            clip_rect.set(0, 0, w, h);
            clip_rect.offset(pv.getOffsX() + distW * progress, pv.getOffsY() + distH * progress);
            clipPushId = drawer.pushClipRect(clip_rect, true);
        }
        else if (pvs.scroller != null) {
            // Backward with a scroller: the clip starts a full distance away and reaches the page
            // at progress 1, revealing it; without a scroller no clip is pushed and the whole page
            // shows.
            clip_rect.set(0, 0, w, h);
            clip_rect.offset(pv.getOffsX() + (progress - 1) * distW, pv.getOffsY() + (progress - 1) * distH);
            clipPushId = drawer.pushClipRect(clip_rect, true);
        }
        // Pushed after the clip, so the clip rectangle is expressed outside the page matrix, using
        // the page offsets directly.
        matrixPushId = drawer.pushMatrix(pv.getMVMatrix());
    }

    @Override
    void exitFloatCoord (DrawWrapper drawer, PageViewState pvs) {
        // Pops in reverse push order; -1 means that push did not happen.
        if (matrixPushId != -1) {
            drawer.popMatrix(matrixPushId);
            matrixPushId = -1;
        }
        if (clipPushId != -1) {
            drawer.popClipRect(clipPushId);
            clipPushId = -1;
        }
    }
}
