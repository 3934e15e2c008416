/*
 * Interpolates one page's offsets and scale between fixed begin and end values as a scroller
 * coordinate runs from 0 to 1. The constructor stores the offsets, upscale and release flag, and
 * creates one background view. initFloatCoord computes offsets and scale for the current progress
 * and pushes the page matrix, which exitFloatCoord pops. stopTransit snaps the view to the end
 * state.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/** Animation that makes one page appear or disappear by zooming it.
 * When used as background, it zooms another page in the opposite direction.
 */
public class PageTransitZoom extends PageTransitBase {
    /**
     * Zoom factor at one end of the scale ramp; the scales use both it and its reciprocal, so it
     * must be nonzero.
     */
    private final float upscale;
    private int pushId;
    /**
     * Begin and end page offsets, blended linearly by progress.
     */
    private float x_off_beg, x_off_end, y_off_beg, y_off_end;

    class MyViewState extends PageViewState {
        boolean background;
        public MyViewState(ScrPos spos) {
            super(spos);
        }
        @Override
        public int nextTransit(long atime, int draw_flags) {
            // Marks the page view initialized after a step, so that drawAllImages, which skips
            // uninitialized views, will draw it.
            int chk = super.nextTransit(atime, draw_flags);
            if (pv != null && !pv.initialized)
                pv.initialized = true;
            return chk;
        }
        @Override
        public void stopTransit() {
            super.stopTransit();
            // Snaps to the end offsets and the final scale, which for the background is 1/upscale
            // with release and upscale without, and 1 otherwise. spos is moved too, truncated to int.
            if (pv != null) {
                pv.setOffsX(x_off_end);
                pv.setOffsY(y_off_end);
                spos.moveTo((int)x_off_end, (int)y_off_end);
                if (background)
                    pv.setScale(release_foreground ? 1 / upscale : upscale);
                else
                    pv.setScale(1.0f);
                pv.updateMVMatrix();
                pv.initialized = true;
            }
        }
        @Override
        protected boolean drawAllImages(DrawWrapper drawer, int draw_flags) {
            return super.drawAllImages(drawer, draw_flags);
        }
    }

    public PageTransitZoom(ScrPos spos, boolean release, float x_beg, float y_beg, float x_end, float y_end, float upscale) {
        super(null, spos, false);
        slots.add(ViewSlot.create(makePageView(spos)));
        release_foreground = release;
        this.upscale = upscale;
        x_off_beg = x_beg;
        y_off_beg = y_beg;
        x_off_end = x_end;
        y_off_end = y_end;
        // The slot made here is the background one; views made by makePageView alone start as
        // foreground.
        MyViewState pvs = (MyViewState)slots.get(0).get();
        pvs.scroller = baseScroller();
        pvs.background = true;
    }

    @Override
    PageViewState makePageView(ScrPos spos) {
        MyViewState pvs = new MyViewState(spos);
        pvs.scroller = baseScroller();
        return pvs;
    }

    @Override
    void initFloatCoord (DrawWrapper drawer, PageViewState ps) {
        MyViewState pvs = (MyViewState)ps;
        ScrManager.PageView pv = pvs.pv;
        pushId = -1;

        // Linear blend: at progress 0.25 with begin 0 and end 100, the offset is 25.
        float progress = baseScroller().getCoord();
        pv.setOffsX(x_off_beg * (1 - progress) + x_off_end * progress);
        pv.setOffsY(y_off_beg * (1 - progress) + y_off_end * progress);

        // With release, the background shrinks from 1 to 1/upscale and the foreground from upscale
        // to 1. Without it, the background grows from 1 to upscale and the foreground from
        // 1/upscale to 1. With upscale 2 and release at progress 0.5, the scales are 0.75 and 1.5.
        if (release_foreground) {
            if (pvs.background)
                pv.setScale(1 * (1 - progress) + 1 / upscale * progress);
            else
                pv.setScale(upscale * (1 - progress) + 1 * progress);
        }
        else {
            if (pvs.background)
                pv.setScale(1 * (1 - progress) + upscale * progress);
            else
                pv.setScale(1 / upscale * (1 - progress) + 1 * progress);
        }
        pv.updateMVMatrix();

        pushId = drawer.pushMatrix(pv.getMVMatrix());
    }

    @Override
    void exitFloatCoord (DrawWrapper drawer, PageViewState pvs) {
        if (pushId != -1) {
            drawer.popMatrix(pushId);
            pushId = -1;
        }
    }
}
