/*
 * Animates a page view into alignment with the screen. The constructor takes the current offsets
 * and scale as the start point. By default it takes as the end point the offsets that getAlignX
 * and getAlignY would shift the page to. start builds a linear 0..1 scroller whose duration is the
 * travel distance over the reader's align velocity. nextTransit blends offsets and scale by that
 * progress each frame and then runs the wrapped transit. It stops once progress ends or the
 * wrapped transit is no longer a PageNoTransit.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrView;

public class PageAlignTransit extends AbstractViewState {
    public static final int MARGIN_BOTTOM = 20;
    public static final int MARGIN_LEFT = 20;
    public static final int MARGIN_RIGHT = 20;
    public static final int MARGIN_TOP = 20;
    private BookScroller align_interpolator;
    private final ViewSlot trn = ViewSlot.create(this);
    private final ScrManager.PageView pv;
    private float align_x_off_end, align_y_off_end, align_scale_end;
    private float align_x_off_beg, align_y_off_beg, align_scale_beg;

    public static float getAlignDelta(int scrn_min, int scrn_max, float page_min, float page_max) {
        float full_size = scrn_max - scrn_min;
        float page_size = page_max - page_min;
        // A page that fits is centred (truncated to int); for example, screen 0..1000 and page
        // 100..700 give 200-100 = 100. A larger page is moved only to close a gap at an exposed
        // edge, otherwise 0.
        if (full_size >= page_size)
            return (int)(scrn_min + (full_size - page_size) * 0.5f - page_min);
        else if (page_min > scrn_min)
            return scrn_min - page_min;
        else if (page_max < scrn_max)
            return scrn_max - page_max;
        else
            return 0;
    }

    public static int getAlignX(ScrManager.PageView pv) {
        ScrView reader = pv.smgr().reader;
        Rect frect = reader.getScreenRect();
        int pw = pv.getPageWidth();
        // In PAGE mode a page wider than the screen is aligned to an area inset by 20 px margins.
        if ((pv.smgr().dmode == DisplayMode.PAGE) && (pw > frect.width()))
            return (int)getAlignDelta(frect.left + MARGIN_LEFT, frect.right - MARGIN_RIGHT, pv.getOffsX(), pv.getOffsX() + pw);
        else
            return (int)getAlignDelta(frect.left, frect.right, pv.getOffsX(), pv.getOffsX() + pw);
    }

    public static int getAlignY(ScrManager.PageView pv) {
        ScrView reader = pv.smgr().reader;
        Rect frect = reader.getScreenRect();
        int ph = pv.getPageHeight();
        if ((pv.smgr().dmode == DisplayMode.PAGE) && (ph > frect.height()))
            return (int)getAlignDelta(frect.top + MARGIN_TOP, frect.bottom - MARGIN_BOTTOM, pv.getOffsY(), pv.getOffsY() + ph);
        else
            return (int)getAlignDelta(frect.top, frect.bottom, pv.getOffsY(), pv.getOffsY() + ph);
    }

    public static boolean needAligning(PageNoTransit ptr) {
        // No alignment while the reader shows a foreground.
        if (ptr.smgr.reader.getForeground() != null)
            return false;
        ScrManager.PageView pv = ptr.smgr.makePageView(ptr.spos);
        return (pv != null) && ((getAlignX(pv) != 0) || (getAlignY(pv) != 0));
    }

    public PageAlignTransit(PageNoTransit ptr) {
        super(ptr);
        // Wraps whatever the PageNoTransit's slot holds, or the PageNoTransit itself when it has
        // no slot.
        if (ptr.getSlot() != null)
            trn.swap(ptr.getSlot());
        else
            trn.swap(ptr);
        // Dereferenced immediately, so this needs makePageView to return a view, as needAligning
        // checks.
        pv = ptr.smgr.makePageView(ptr.spos);
        align_x_off_beg = pv.getOffsX();
        align_y_off_beg = pv.getOffsY();
        align_scale_beg = pv.getScale();
        align_x_off_end = align_x_off_beg + getAlignX(pv);
        align_y_off_end = align_y_off_beg + getAlignY(pv);
        align_scale_end = align_scale_beg;
    }

    /**
     * Overrides the default end point; it must be called before start.
     */
    public PageAlignTransit setAlignEnd(float x, float y, float scl) {
        align_x_off_end = x;
        align_y_off_end = y;
        align_scale_end = scl;
        return this;
    }

    public PageAlignTransit setScroller(BookScroller interp) {
        align_interpolator = interp;
        return this;
    }

    /**
     * The duration is distance over velocity, with a minimum of 0.1 s. For example, 300 px at 1500
     * px/s gives 0.2 s and a slope of 5 per second, and the clamp at 1 then ends the scroller.
     */
    public void start() {
        if (align_interpolator == null) {
            float delta = 0;
            delta += getDist(align_x_off_beg, align_y_off_beg, align_x_off_end, align_y_off_end);
            float time = delta / smgr.reader.getAlignVelocity();
            if (time < 0.1f)
                time = 0.1f;
            align_interpolator = new BookScroller(new BookScroller.LinearInterpolator(1.0f / time), 0, 1);
        }
        align_interpolator.start();
    }

    private float getDist(float x0, float y0, float x1, float y1) {
        return FloatMath.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
    }

    public boolean isTransition() {
        return true;
    }

    public int nextTransit(long atime, int draw_flags) {
        draw_flags |= 3;
        int ret = super.nextTransit(atime, draw_flags);
        // start must have been called first, since the scroller is built there.
        boolean need_align = align_interpolator.computeScrollOffset(atime);
        if (need_align) {
            float progress = align_interpolator.getCoord();
            pv.setOffsX(align_x_off_beg * (1 - progress) + align_x_off_end * progress);
            pv.setOffsY(align_y_off_beg * (1 - progress) + align_y_off_end * progress);
            pv.setScale(align_scale_beg * (1 - progress) + align_scale_end * progress);
            pv.updateMVMatrix();
        }
        if (trn.get() != null)
            ret |= trn.get().nextTransit(atime, draw_flags);
        // The sample that reaches progress 1 is still applied; the following frame, where
        // computeScrollOffset returns false, stops the transit.
        if ((trn.get() instanceof PageNoTransit) && need_align) {
            ret |= 0x10;
        } else {
            stopTransit();
            ret = 1 | 0x10;
        }
        return ret;
    }

    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        if (trn.get() != null)
            trn.get().drawTransit(drawer, draw_flags | 3);
    }

    public void stopTransit() {
        // Clears the wrapped transit before the superclass stops this one.
        trn.clear();
        super.stopTransit();
    }

}
