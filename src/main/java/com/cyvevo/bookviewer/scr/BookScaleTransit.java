/*
 * Drives a pinch zoom or a set zoom over the book's page views. startScale records the starting
 * finger distance and the scale bounds. updateScale turns each new distance into a clamped scale
 * factor and places the first and second page views around the binding. stopScaling either resets
 * the pages or calls startTransient. startTransient builds DisplayParams for the zoomed layout,
 * swaps a TransientTransit into the slot and posts a message asking the reader to create a new
 * view. While scaling, nextTransit runs the wrapped transit held in trn; once scaling ends, or the
 * position or wrapped transit is gone, it stops itself.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;

@SuppressLint("FloatMath")
public class BookScaleTransit extends AbstractScaleTransit {
    private final BookNoTransit btr;
    private float initial_distance;
    private boolean is_finishing, is_scaling;

    public BookScaleTransit(BookNoTransit tr) {
        super(tr);
        btr = tr;
    }

    public boolean isTransition() {
        return true;
    }

    public int nextTransit(long atime, int draw_flags) {
        draw_flags |= 3;
        int ret = super.nextTransit(atime, draw_flags);
        // Stops as soon as there is no position, scaling has ended or nothing is wrapped, and
        // reports 1 | 0x10 in place of the accumulated bits.
        if (spos == null || !is_scaling || trn.get() == null) {
            stopTransit();
            ret = 1 | 0x10;
        } else {
            if (trn.get() != null)
                ret |= trn.get().nextTransit(atime, draw_flags);
            ret |= 0x10;
        }
        return ret;
    }

    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        if (trn.get() != null)
            trn.get().drawTransit(drawer, draw_flags | 3);
    }

    public void stopTransit() {
        // Skipped once startTransient has set is_finishing, so the page views keep the scale
        // updateScale gave them. Otherwise both views go back to scale 1 and are marked
        // uninitialized.
        if (!is_finishing) {
            if (btr.fst_pv != null) {
                btr.fst_pv.setScale(1);
                btr.fst_pv.initialized = false;
            }
            if (btr.snd_pv != null) {
                btr.snd_pv.setScale(1);
                btr.snd_pv.initialized = false;
            }
        }
        trn.swap(getSlot());
        super.stopTransit();
    }

    public void startScale(boolean gesturing, float start_arg1, float start_arg2, float curr_arg1, float curr_arg2) {
        // The factor is reset to 1 only for a fresh gesture; a restart during scaling keeps the
        // current factor and only rebases the distance.
        if (!is_scaling)
            scale_factor = 1;
        // Euclidean distance between the two points, e.g. (0,0) and (30,40) gives 50. Every later
        // distance in updateScale is compared with it.
        initial_distance = FloatMath.sqrt((start_arg1 - curr_arg1) * (start_arg1 - curr_arg1) + (start_arg2 - curr_arg2) * (start_arg2 - curr_arg2));
        min_scale_factor = smgr.getMinScaleFactor(false);
        max_scale_factor = smgr.getMaxScaleFactor(false);
        is_scaling = true;
        smgr.reader.setRenderFPS(60, 10);
        reportScaleFactor();
    }

    public void updateScale(boolean gesturing, float start_arg1, float start_arg2, float curr_arg1, float curr_arg2) {
        if (!is_scaling)
            return;
        float new_scale;
        // Shrinking is measured relative to the starting distance and growing relative to the
        // frame width. With d0=200 and d=100 the scale is exp(-0.5)≈0.61; with d0=200, d=500 and a
        // frame width of 1000 it is exp(0.3)≈1.35. Distances under 10 px are ignored.
        if (gesturing) {
            float new_distance = FloatMath.sqrt((start_arg1 - curr_arg1) * (start_arg1 - curr_arg1) + (start_arg2 - curr_arg2) * (start_arg2 - curr_arg2));
            if (new_distance < 10.0f)
                return;
            if (new_distance == initial_distance) {
                new_scale = 1;
            } else if (new_distance < initial_distance) {
                new_scale = (float)Math.exp(-(initial_distance - new_distance) / initial_distance);
            } else if (new_distance > initial_distance) {
                new_scale = (float)Math.exp((new_distance - initial_distance) / smgr.reader.getFrameWidth());
            } else {
                new_scale = 1;
            }
        } else {
            // When not gesturing, start_arg1 is taken directly as the requested scale.
            new_scale = start_arg1;
        }
        // Paginated gestures may overshoot the bounds by 20% (min*0.8 to max*1.2); every other
        // case is clamped hard to [min, max].
        if (gesturing && smgr.pagination == DisplayPagination.PAGINATED) {
            if (new_scale < min_scale_factor * 0.8f) new_scale = min_scale_factor * 0.8f;
            if (new_scale > max_scale_factor * 1.2f) new_scale = max_scale_factor * 1.2f;
        } else {
            if (new_scale < min_scale_factor) new_scale = min_scale_factor;
            if (new_scale > max_scale_factor) new_scale = max_scale_factor;
        }
        scale_factor = new_scale;
        Rect rb = smgr.reader.getBookBindingRect();
        if (btr.fst_pv != null) {
            ScrManager.PageView pv = btr.fst_pv;
            pv.setScale(scale_factor);
            // Puts the first page's right edge on the binding centre and centres it vertically
            // there. For example, centerX 500, width 400 and scale 1.5 give offsX -100, so the
            // right edge lands at 500.
            if (btr.is_multi_col) {
                pv.setOffsX(rb.centerX() - pv.width * scale_factor);
                pv.setOffsY(rb.centerY() - pv.height * scale_factor * 0.5f);
            }
            pv.updateMVMatrix();
            pv.initialized = true;
        }
        if (btr.snd_pv != null) {
            ScrManager.PageView pv = btr.snd_pv;
            pv.setScale(scale_factor);
            // The second page always starts at the binding's right edge, centred vertically inside
            // the binding rect.
            pv.setOffsX(rb.right);
            pv.setOffsY(rb.top + (rb.height() - pv.height * scale_factor) * 0.5f);
            pv.updateMVMatrix();
            pv.initialized = true;
        }
        reportScaleFactor();
    }

    public void stopScaling() {
        if (is_scaling) {
            is_scaling = false;
            // Hands off to a new view only when the zoom actually changed the scale and a wrapped
            // transit exists; otherwise the pages are reset.
            if ((trn.get() != null) && (scale_factor != 1))
                startTransient();
            else
                stopTransit();
        }
    }

    public boolean isScaling() {
        return is_scaling;
    }

    private void startTransient() {
        if ((trn.get() == null) || (spos == null) || (scale_factor == 1)) {
            stopTransit();
            return;
        }
        DisplayParams params = new DisplayParams();
        params.displayRole = DisplayRole.PRIMARY;
        params.displayMode = smgr.dmode;
        params.background = smgr.reader;
        // Paginated books keep PAGE mode and carry the zoom as a page scale; reflowable books
        // carry it as a font size.
        if (smgr.pagination == DisplayPagination.PAGINATED) {
            params.displayMode = DisplayMode.PAGE;
            float psf;
            // For these scales psf is the current page scale relative to the page's original
            // scale, e.g. 2.0 / 1.6 = 1.25. The zoom factor then multiplies that ratio.
            if (smgr.dscale == DisplayScale.ORIGINAL || smgr.dscale == DisplayScale.FIT_PAGE || smgr.dscale == DisplayScale.DEFAULT) {
                params.displayScale = DisplayScale.ORIGINAL;
                psf = smgr.getPageScaleFactor(spos);
                psf /= smgr.getOrigScaleFactor(spos.getPageNo());
            } else {
                params.displayScale = smgr.dscale;
                psf = smgr.getScalePage();
            }
            ScrManager.PageView pv = btr.fst_pv;
            // The negated test also rejects NaN. Without a usable ratio or page size, the zoom is
            // applied to getScalePage() and no visual location is built.
            if (!(psf > 0) || (pv == null) || (pv.getPageWidth() <= 0) || (pv.getPageHeight() <= 0)) {
                params.scalePage = scale_factor * smgr.getScalePage();
            } else {
                params.scalePage = scale_factor * psf;
                // Offsets become fractions of the scaled page size, e.g. offsX -300, scale 1.5 and
                // page width 400 give horz -0.5.
                float horz = pv.getOffsX() / (scale_factor * pv.getPageWidth());
                float vert = pv.getOffsY() / (scale_factor * pv.getPageHeight());
                params.init_location = "pbr:/visual?" + "page=" + spos.getPageNo() + "&horz=" + horz + "&vert=" + vert;
            }
            if (pv != null)
                params.first_transit_initializer = new PageScaleTransit.PageViewInitializer((int)pv.getOffsX(), (int)pv.getOffsY());
        } else {
            params.font_size = scale_factor * smgr.getFontSize();
        }
        // Falls back to the current reading location when no visual location was built.
        if ((params.init_location == null) || (params.init_location.length() == 0))
            params.init_location = smgr.getCurrentLocation(true);
        // Set before the slot swap so a later stopTransit keeps the zoomed page scale.
        is_finishing = true;
        getSlot().swap(new TransientTransit(trn));
        Handler h = smgr.reader.getMessageHandler();
        // The view is created later, when the reader's handler processes this message.
        h.sendMessage(h.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
    }
}
