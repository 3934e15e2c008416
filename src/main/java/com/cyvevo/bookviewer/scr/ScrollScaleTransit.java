/*
 * Drives a pinch zoom over the scroll view. startScale records the pinch center and finger spread,
 * updateScale rescales the view's matrix around that center, and stopScaling either restores the
 * view or animates the scale and offsets back into range. Each nextTransit tick blends offsets and
 * scale linearly between captured begin and end values until alignment finishes. startTransient
 * then swaps a TransientTransit into this state's slot and posts a request to build a view at the
 * new page scale or font size. Every scale is computed relative to the values captured at
 * construction, and stopTransit puts those values back unless the transient has begun.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.FloatMath;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;

/**
 * Overlay transition for scroll mode.
 */
@SuppressLint("FloatMath")
public class ScrollScaleTransit extends AbstractScaleTransit {

    /**
     * Scroll view taken from the manager; every offset or scale change below is written into it
     * and then followed by updateMVMatrix.
     */
    final private ScrManager.ScrollView sv = smgr.getScrollView();
    private BookScroller align_interpolator;
    /**
     * is_scaling spans startScale to stopScaling, is_aligning spans the alignment animation, and
     * is_finishing is set once startTransient hands off, which stops stopTransit from restoring
     * the original values.
     */
    private boolean is_aligning, is_scaling, is_finishing;
    private float center_x, center_y;
    /**
     * Each begin/end pair is blended in nextTransit as beg*(1-t)+end*t, with t from
     * align_interpolator running from 0 to 1.
     */
    private float align_x_off_beg, align_y_off_beg, align_scale_beg;
    private float align_x_off_end, align_y_off_end, align_scale_end;
    /**
     * Finger spread when the pinch started; updateScale compares the current spread against it.
     */
    private float initial_distance;
    /**
     * Baseline captured at construction: updateScale multiplies orig_sv_scale, the page-border fix
     * scales page width by it, and stopTransit restores all three.
     */
    final private float orig_sv_x_off, orig_sv_y_off, orig_sv_scale;
    /**
     * Buffer reused for Matrix.getValues; indices 2 and 5 hold the x and y translation of the 3x3
     * matrix.
     */
    private float[] tmp_matrix_values = new float[9]; 

    public ScrollScaleTransit(ScrollNoTransit tr) {
        super(tr);
        // set (visualy) pivot at previous scale
        orig_sv_x_off = sv.getOffsX();
        orig_sv_y_off = sv.getOffsY();
        orig_sv_scale = sv.getScale();
        // If no update arrives, scale_factor stays equal to orig_sv_scale, so stopScaling restores
        // the view instead of aligning.
        scale_factor = orig_sv_scale;
    }
    
    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public int nextTransit(long atime, int draw_flags) {
        // fall back and next transient both
        draw_flags |= 3;            
        boolean repeat_draw = false;
        
        // The base state advances first; the scaling and alignment work below builds on its
        // result.
        int res = super.nextTransit(atime, draw_flags);

        if(smgr != null && (is_scaling || is_aligning) ) {
            if(is_aligning) {
                // use gesture interpolator
                boolean need_align = align_interpolator.computeScrollOffset(atime);
                // When computeScrollOffset reports no further movement, stopAligning hands control
                // to startTransient.
                if(need_align) {
                    float interp = align_interpolator.getCoord();
                    // Example: begin x 0, end x -200 and interp 0.25 give an x offset of -50.
                    sv.setOffsX(align_x_off_beg*(1-interp)+align_x_off_end*interp);
                    sv.setOffsY(align_y_off_beg*(1-interp)+align_y_off_end*interp);
                    sv.setScale(align_scale_beg*(1-interp)+align_scale_end*interp);
                    sv.updateMVMatrix();
                } else {
                    stopAligning(); 
                }
            }

            // The wrapped view state also advances, so it keeps rendering under the scaled
            // overlay.
            if(trn.get()!=null)
                res |= trn.get().nextTransit(atime, draw_flags);
            repeat_draw = true;
        }

        // While scaling or aligning, bit 0x10 asks for another frame; once both are idle, the
        // transit ends itself.
        if(repeat_draw)
            return res | 0x10;
        else {
            stopTransit();
            return 17;
        }
    }

    @Override
    public void stopTransit() {
        // restore orig offs & scale
        if(!is_finishing) {
            // if no transient after transform only - restore orig values
            sv.setOffsX(orig_sv_x_off);
            sv.setOffsY(orig_sv_y_off);
            sv.setScale(orig_sv_scale);
            sv.updateMVMatrix();
        }
        // Swaps the wrapped state back into this state's slot before the base class finishes.
        trn.swap(getSlot());
        super.stopTransit();
    }

    //
    // Align
    //
    private void startAligning() {
        // Begin and end start out equal; the end values move only when the scale needs clamping or
        // the page edge no longer covers the frame.
        align_x_off_beg = sv.getOffsX();
        align_y_off_beg = sv.getOffsY();
        align_scale_beg = scale_factor;
        align_x_off_end = sv.getOffsX();
        align_y_off_end = sv.getOffsY();
        align_scale_end = scale_factor;

        // enforce scale in its min..max range
        if(align_scale_end > max_scale_factor)
            align_scale_end = max_scale_factor;
        if(align_scale_end < min_scale_factor)
            align_scale_end = min_scale_factor;

        // align pivot
        if(align_scale_end != scale_factor) {
            // Scaling about the pinch center by end/current shifts the translation, which becomes
            // the end offset; for example, scale 3.0 with a maximum of 2.0 gives a ratio of about
            // 0.667.
            sv.getMVMatrix().postScale(align_scale_end/scale_factor, align_scale_end/scale_factor, center_x, center_y);
            sv.getMVMatrix().getValues(tmp_matrix_values);
            align_x_off_end = tmp_matrix_values[2];
            align_y_off_end = tmp_matrix_values[5];
            sv.updateMVMatrix();
            scale_factor = align_scale_end;
        }
        // fix page border vs scr_rect border
        int w_page_old = smgr.getMaxScrollWidth();
        float w_page_new = w_page_old*align_scale_end/orig_sv_scale;
        if(align_x_off_end + w_page_new < smgr.reader.getFrameWidth()) { // real right < scr right 
            align_x_off_end = smgr.reader.getFrameWidth() - w_page_new;  // align right borders
        }
        if(align_x_off_end>0) {     // real left > scr left
            align_x_off_end=0;      // align left borders
        }

        // Time in seconds
        float f_time = 0;
        // dist from beg to end
        f_time += getDist(align_x_off_beg, align_y_off_beg, align_x_off_end, align_y_off_end);
        // dist of the right page border
        f_time += getDist(align_x_off_beg+w_page_old, align_y_off_beg, align_x_off_end+w_page_new, align_y_off_end);
        // divide by the alignment velocity
        f_time = f_time / smgr.reader.getAlignVelocity();

        // The floor keeps a zero or tiny move from giving a zero duration and an unbounded rate
        // 1/f_time.
        final float min_f_time = 0.1f;
        if(f_time < min_f_time)
            f_time = min_f_time;

        // A rate of 1/f_time makes the coordinate cover 0..1 in about f_time.
        align_interpolator = new BookScroller(
                new BookScroller.LinearInterpolator(1/f_time), /*beg_coord*/0, /*end_coord*/1);

        is_aligning = true;
        align_interpolator.start();
        smgr.reader.setRenderFPS(60, 10);
    }

    //
    // Scale
    //
    @Override
    public void startScale(boolean scaling, float vx1, float vy1, float vx2, float vy2) {
        // A new pinch that arrives during alignment is ignored.
        if(is_aligning)
            return;
        // registry initial scale factor from first come gesture-event 
        if(!is_scaling)
            scale_factor = sv.getScale();

        // get scale center
        if (scaling && smgr.pagination == DisplayPagination.PAGINATED) {
            center_x = (vx1+vx2)*(float)0.5;
            center_y = (vy1+vy2)*(float)0.5;
        }
        initial_distance = FloatMath.sqrt( (vx1-vx2)*(vx1-vx2) + (vy1-vy2)*(vy1-vy2) );

        // Limits are fetched again at every gesture start.
        min_scale_factor = smgr.getMinScaleFactor(false);
        max_scale_factor = smgr.getMaxScaleFactor(false);
        is_scaling = true;
        smgr.reader.setRenderFPS(60, 10);
        reportScaleFactor();
    }

    @Override
    public void updateScale(boolean scaling, float vx1, float vy1, float vx2, float vy2) {
        // Updates that arrive without a prior startScale are dropped.
        if(!is_scaling)
            return;
        // get scale center
        if(scaling && smgr.pagination == DisplayPagination.PAGINATED) {
            float nx = (vx1+vx2)*(float)0.5;
            float ny = (vy1+vy2)*(float)0.5;
            float dx = nx-center_x;
            float dy = ny-center_y;
            center_x = nx;
            center_y = ny;
            // move with fingers
            sv.addOffsX(dx);
            sv.addOffsY(dy);
            sv.updateMVMatrix();
        }
        float new_factor;
        // For a non-pinch update, vx1 carries the zoom factor directly.
        if(!scaling)
            new_factor = vx1;
        else {
            float dist = FloatMath.sqrt( (vx1-vx2)*(vx1-vx2) + (vy1-vy2)*(vy1-vy2) );
            // Spreads under 10 are ignored, which avoids large jumps when the fingers nearly
            // touch.
            if(dist < 10) 
                return;
            // Shrinking gives exp(-(d0-d)/d0), which stays above e^-1: 400 to 200 gives exp(-0.5)
            // ≈ 0.61. Growing gives exp((d-d0)/frameWidth), so spreading by a full frame width
            // gives about 2.72.
            if(dist == initial_distance)
                new_factor = 1;
            else if(dist < initial_distance)
                new_factor = (float)Math.exp(-(initial_distance-dist)/initial_distance);
            else if(dist > initial_distance)
                new_factor = (float)Math.exp((dist-initial_distance)/(float)smgr.reader.getFrameWidth());
            else
                new_factor = 1;
        }

        // The factor multiplies the original scale rather than the previous one, so the result
        // depends only on the current spread.
        scale_factor = orig_sv_scale * new_factor;

        // A paginated pinch may overshoot the limits by 20% (a maximum of 4.0 allows 4.8);
        // startAligning later animates the scale back inside the limits.
        if(scaling && smgr.pagination == DisplayPagination.PAGINATED) {
            // enforce scale in its min..max range (increase it)
            if(scale_factor<0.8f*min_scale_factor)
                scale_factor=0.8f*min_scale_factor;
            if(scale_factor>1.2f*max_scale_factor)
                scale_factor=1.2f*max_scale_factor;
        } else {
            // enforce scale in its min..max range
            if(scale_factor < min_scale_factor)
                scale_factor = min_scale_factor;
            if(scale_factor > max_scale_factor)
                scale_factor = max_scale_factor;
        }

        // scale pivot to finger center 
        sv.getMVMatrix().postScale(scale_factor/sv.getScale(), scale_factor/sv.getScale(), center_x, center_y);

        sv.getMVMatrix().getValues(tmp_matrix_values);
        sv.setOffsX(tmp_matrix_values[2]);
        sv.setOffsY(tmp_matrix_values[5]);
        sv.setScale(scale_factor);
        sv.updateMVMatrix();

        reportScaleFactor();
    }

    @Override
    public void stopScaling() {
        if(!is_scaling)
            return;
        is_scaling = false;
        // With no wrapped state, or an unchanged scale, the view is restored and the transit ends;
        // otherwise alignment runs and then starts the transient.
        if(trn.get()==null || scale_factor == orig_sv_scale)
            stopTransit();
        else
            startAligning();
    }

    @Override
    public boolean isScaling() {
        return is_scaling;
    }
    
    private void stopAligning() {
        is_aligning = false;
        startTransient();
    }

    private void startTransient() {
        // Nothing needs rebuilding, so the original offsets and scale are restored.
        if(trn.get()==null || smgr == null || scale_factor == orig_sv_scale) {
            stopTransit();
            return;
        }

        // scaling done. start/add a transition from scaling to new scale
        final DisplayParams params=new DisplayParams();
        params.displayRole = DisplayRole.PRIMARY;
        params.displayMode = smgr.dmode;
        params.background = smgr.reader;

        // Paginated mode rebuilds with a multiplied page scale and passes the current offsets,
        // truncated to int, to the new view. Other modes scale the font instead: factor 1.5 on
        // font size 12 gives 18.
        if(smgr.pagination == DisplayPagination.PAGINATED) {
            params.displayScale = smgr.dscale;
            params.scalePage = scale_factor * smgr.getScalePage();
            params.first_transit_initializer=new ScrollViewInitializer((int)sv.getOffsX(), (int)sv.getOffsY()); 
        } else {
            params.font_size = scale_factor * smgr.getFontSize();
        }
        // Falls back to the current location when no location was set.
        if(params.init_location==null || params.init_location.length()==0)
            params.init_location = smgr.getCurrentLocation(true);

        // Set before the swap so a later stopTransit on this state keeps the current offsets
        // instead of restoring the originals.
        is_finishing = true;
        // The TransientTransit takes over the wrapped state and keeps drawing it while the posted
        // message builds the new view.
        getSlot().swap(new TransientTransit(trn));
        final Handler mh = smgr.reader.getMessageHandler();
        mh.sendMessage(mh.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
    }

    /**
     * Runs on the newly built view. It applies the saved offsets, moves the position to match,
     * marks the scroll view initialized and returns a ScrollNoTransit, or returns null when the
     * view has no position or scroll view.
     */
    static private class ScrollViewInitializer implements ScrViewInitializer<ReaderViewState> 
    {
        final private int x_off;
        final private int y_off;

        ScrollViewInitializer(int x_off, int y_off) {
            this.x_off = x_off;
            this.y_off = y_off;
        }

        @Override
        public ReaderViewState initialize(ScrView rw) { 
            ReaderViewState next = null;
            final ScrPos spos = rw.smgr.getCurrPos(); 
            if(spos!=null) { 
                final ScrManager.ScrollView sv = rw.smgr.getScrollView(); 
                if(sv!=null) {
                    sv.setOffsX(x_off);
                    sv.setOffsY(y_off);
                    sv.updateMVMatrix();
                    // The position follows the offsets as they read back after updateMVMatrix.
                    spos.moveTo((int)sv.getOffsX(), (int)sv.getOffsY());
                    sv.initialized = true;
                    next = new ScrollNoTransit(rw.smgr);
                }
            } 
            return next;
        } 
    }

}
