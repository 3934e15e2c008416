/*
 * Slides a page in from outside the frame to its resting place, along one of four axis directions
 * chosen from the angle. The constructor maps the angle to dir_x and dir_y and creates one view
 * with a scroller. initFloatCoord places the page one frame plus 20 px back against that direction
 * and records the start and the distance. On each draw it moves the page by the drag or by
 * distance times progress, then pushes its matrix for exitFloatCoord to pop.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/** TV-like transition. The new page appears from one of the four edges and shifts. */
public class PageTransitPop extends PageTransitBase {
    private final int dir_x /* = -1, 0 or 1 */, dir_y /* = -1, 0 or 1 */;
    private int pushId;

    class MyViewState extends PageViewState {
        boolean initialized;
        float initial_x, initial_y, dist_x, dist_y;

        public MyViewState(ScrPos spos) {
            super(spos);
            scroller = baseScroller();
        }
    }

    public PageTransitPop(PageAnimationState past, ScrPos spos, float angle, boolean forward) {
        /* forward is not used */
        super(past, spos, false);
        slots.add(ViewSlot.create(makePageView(spos)));
        // Angles strictly between -45 and 45 move along +x, 45 to 135 along +y, -135 to -45 along
        // -y, and anything else along -x. For example, 45 gives dir_y = 1 and 180 gives dir_x =
        // -1.
        if (angle < 45 && angle > -45) {
            dir_x = 1; dir_y = 0;
        }
        else if (angle >= 45 && angle <= 135) {
            dir_x = 0; dir_y = 1;
        }
        else if (angle <= -45 && angle >= -135) {
            dir_x = 0; dir_y = -1;
        }
        else {
            dir_x = -1; dir_y = 0;
        }
        MyViewState pvs = (MyViewState)slots.get(0).get();
        pvs.scroller = baseScroller();
    }

    @Override
    PageViewState makePageView(ScrPos spos) {
        return new MyViewState(spos);
    }

    @Override
    protected float getInteractiveProgress() {
        // Drag along the active axis as a fraction of the frame size plus 20, with the sign
        // dropped; a 255 px drag on a 1000 px wide frame gives 255/1020 = 0.25.
        if (dir_x != 0)
            return Math.abs((past.getCurrentX() - past.getInitialX()) / (smgr.reader.getFrameWidth() + 20f));
        else
            return Math.abs((past.getCurrentY() - past.getInitialY()) / (smgr.reader.getFrameHeight() + 20f));
    }

    @Override
    void initFloatCoord (DrawWrapper drawer, PageViewState ps) {
        MyViewState pvs = (MyViewState)ps;
        ScrManager.PageView pv = pvs.pv;
        pushId = -1;
        if (!pv.initialized || pvs.reset_pv) {
            // The start is one frame plus 20 px back along the direction: with dir_x = 1 and a
            // 1000 px frame, w = 1020, so the page starts 1020 px before its aligned place and
            // arrives there at progress 1.
            int w = dir_x * (smgr.reader.getFrameWidth() + 20);
            int h = dir_y * (smgr.reader.getFrameHeight() + 20);
            if (pvs.spos.getXoffs() == 0 && pvs.spos.getYoffs() == 0) {
                pv.addOffsX(PageAlignTransit.getAlignX(pv) - w);
                pv.addOffsY(PageAlignTransit.getAlignY(pv) - h);
            }
            else {
                pv.setOffsX(pvs.spos.getXoffs() - w);
                pv.setOffsY(pvs.spos.getYoffs() - h);
            }
            pv.setScale(1.0f);
            pv.updateMVMatrix();
            pvs.initial_x = pv.getOffsX();
            pvs.initial_y = pv.getOffsY();
            pvs.dist_x = w;
            pvs.dist_y = h;
            pvs.reset_pv = false;
            pvs.initialized = true;
            pv.initialized = true;
        }
        // A page view already initialized elsewhere keeps its offsets; this state only records
        // them as its start and takes the same distance.
        if (!pvs.initialized) {
            int w = dir_x * (smgr.reader.getFrameWidth() + 20);
            int h = dir_y * (smgr.reader.getFrameHeight() + 20);
            pvs.initial_x = pv.getOffsX();
            pvs.initial_y = pv.getOffsY();
            pvs.dist_x = w;
            pvs.dist_y = h;
            pvs.initialized = true;
        }
        if (interactive) {
            // Interactive: the page follows the raw drag on the active axis one to one, and the
            // other axis is held at its start.
            int dx = dir_x == 0 ? 0 : past.getCurrentX() - past.getInitialX();
            int dy = dir_y == 0 ? 0 : past.getCurrentY() - past.getInitialY();
            pv.setOffsX(pvs.initial_x + dx);
            pv.setOffsY(pvs.initial_y + dy);
        }
        else {
            // Otherwise the page moves linearly from its start to start plus distance.
            float progress = pvs.progress();
            pv.setOffsX(pvs.initial_x + pvs.dist_x * progress);
            pv.setOffsY(pvs.initial_y + pvs.dist_y * progress);
        }
        // The matrix must be rebuilt after the offsets change and before it is pushed.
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
