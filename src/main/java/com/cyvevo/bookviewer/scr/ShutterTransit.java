/*
 * Wipes from one page view to another with a divider that moves across the screen while a
 * BookScroller runs progress from 0 to 1. A forward wipe moves the divider from the right edge
 * leftward, uncovering the new view on the right; a backward wipe moves it from the left edge. The
 * transit ends when the scroller stops, when progress reaches 1, or when either view slot is
 * empty. stopTransit keeps whichever view survives in this state's slot, moves the manager to the
 * target position and tells the activity the page animation stopped.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.ScrPos;

public class ShutterTransit extends AbstractViewState {

    final public ViewSlot fst;
    final public ViewSlot nxt;
    final BookScroller scroller; 
    private final boolean forward;
    final ScrPos trgt_spos;
    private float progress; 
    private final RectF clip_rect = new RectF();

    public ShutterTransit( ViewSlot fst, ReaderViewState nxt, ScrPos trgt_spos, boolean forward) {  
        super(fst.get().getScrPos());
        this.trgt_spos = trgt_spos;
        this.forward = forward;
        // The animation time is clamped to [0.1, 10], so the rate 1/anim_time stays between 0.1
        // and 10.
        float anim_time = ReaderContext.getJniWrapper().getPropertyFloat("prf.gui.anim.time", 1.0f);
        if(anim_time <= 0.1f)
            anim_time = 0.1f;
        if(anim_time >= 10)
            anim_time = 10f;
        scroller = new BookScroller(new BookScroller.LinearInterpolator(1 / anim_time), 0, 1);
        // Without a real next view, both slots stay null and the scroller never starts.
        if (nxt == null || (nxt instanceof DummyViewState)) {
            this.fst = null;
            this.nxt = null;
        } else {
            this.fst =ViewSlot.create(this);
            this.nxt =ViewSlot.create(nxt);
            // This transit takes the old view's place, and the old view moves into fst.
            this.fst.swap(fst);
            scroller.start();
        } 
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public int nextTransit(long atime, int draw_flags) {
        int chk = super.nextTransit(atime, draw_flags);
        if(fst.get()!=null) {
            chk |= fst.get().nextTransit(atime, draw_flags|8);
        }
        if(nxt.get()!=null) {
            chk |= nxt.get().nextTransit(atime, draw_flags);
        }
        if(fst.get()==null || nxt.get()==null) {
            stopTransit(); 
            // next view loaded, redraw one time as for unavailable progress
            return chk | 1 | 8;
        } 
        if(!scroller.computeScrollOffset(atime)) {
            stopTransit(); 
            // next view loaded, redraw one time as for unavailable progress
            return chk | 1 | 8;
        } else {
            progress = scroller.getCoord();
            if(progress>=1) {
                stopTransit();
                // next view loaded, redraw one time as for unavailable progress
                return chk | 1 | 8;
            }
        }
        return chk | 0x10;
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) { 
        final Rect sr = smgr.reader.getScreenRect();
        final float midl;
        if(forward)
            midl = sr.right-(int)(progress*sr.width());
        else
            midl = sr.left+(int)(progress*sr.width()); 
        if(fst.get()!=null) {
            clip_rect.set(forward?sr.left:midl, sr.top, forward?midl:sr.right, sr.bottom);
            final int clip_state = drawer.pushClipRect(clip_rect, true);
            fst.get().drawTransit(drawer, draw_flags|8);
            drawer.popClipRect(clip_state);
        }
        if(nxt.get() != null) {
            clip_rect.set(forward?midl:sr.left, sr.top, forward?sr.right:midl, sr.bottom);
            final int clip_state = drawer.pushClipRect(clip_rect, true);
            nxt.get().drawTransit(drawer, draw_flags);
            drawer.popClipRect(clip_state);
        }
    }

    @Override
    public void stopTransit() {
        // The new view wins when present; the old view is kept only if the new one is gone.
        if(nxt.get()!=null) {
            nxt.swap(getSlot());
            fst.clear();
        } else if(fst.get()!=null) {
            fst.swap(getSlot());
            nxt.clear();
        }
        
        // The target position is applied after the slots are settled, whichever view survived.
        smgr.setCurrentPos(trgt_spos, false);
        final ReaderActivity ract = ReaderContext.getReaderActivity();
        if(ract != null)
            ract.stopPageAnimation();
        super.stopTransit();
    }
}
