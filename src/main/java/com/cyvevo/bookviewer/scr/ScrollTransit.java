/*
 * Animates scrolling on top of a wrapped view state. The builder methods set up optional
 * horizontal and vertical BookScroller instances, nextTransit advances them together with the
 * wrapped state, and drawTransit passes each scroller's offset to smgr.scrollCurrentPos before
 * drawing the wrapped state. The transit ends when both scrollers are done, when either is done
 * and scroll_together is set, or when no wrapped state remains. stopTransit returns the wrapped
 * state to this slot and posts a dialog update message. needAligning separately measures how far
 * the scroll position lies outside the document's scrollable range.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.ScrManager;

public class ScrollTransit extends AbstractViewState {

    public static final int MAX_OVERSCROLL = 100;

    private BookScroller scroller_x, scroller_y;
    private boolean scroll_together;
    /**
     * The constructor swaps this slot with the wrapped state's slot, and stopTransit swaps it
     * back.
     */
    private final ViewSlot trn = ViewSlot.create(this);

    //
    // STATIC
    //
    public static int needAligning(ScrManager smgr) {
        int dist = 0;
        // check for out of scrollable range
        if(smgr.dmode==DisplayMode.SCROLL) {
            int sect = smgr.getScrollView().getSectNo();
            int yoff = (int)smgr.getScrollView().getOffsY();
            if(sect>=0 && sect < smgr.num_doc_sections) {
                dist = 2147450880;  
                // If the height of section 0 is not positive, the large sentinel stands in for the
                // top gap.
                if(smgr.getSectionHeight(0)>0) { 
                    long h = smgr.getSectionsOffs(sect, 0)-yoff;
                    // The difference is computed as a long and capped before the int cast so it
                    // cannot overflow.
                    if(h>2147450880L)
                        dist = 2147450880; 
                    else
                        dist = (int)h;
                } 
                // if we didn't get above top bottom of doc
                if(dist>0) {
                    int down_dist = 2147450880;  
                    // Until the last section's layout is done, the bottom distance stays at the
                    // sentinel, which is at least the view height and so yields 0.
                    if(smgr.isLastSectionLayoutDone()) { 
                        long h =  yoff-smgr.getSectionsOffs(sect, smgr.num_doc_sections);   
                        if(h>2147450880L)
                            down_dist = 2147450880; 
                        else  
                            down_dist = (int)h;
                    } 
                    final int max_dist = smgr.getViewRect().height(); 
                    // if we got below end of document
                    if(down_dist>=max_dist) {
                        dist = 0;
                    } else {    
                        dist = Math.min(dist, max_dist - down_dist);
                        dist = Math.min(dist, max_dist);
                    } 
                }
            } else {
                dist = 0;
            }
        }
        return dist;
    }

    //
    // MAIN
    //
    public ScrollTransit(ReaderViewState rvs) {
        super(rvs); 
        trn.swap(rvs.getSlot());
    }

    /**
     * A negative dist animates from dist to 0 with the velocity forced negative and no slower than
     * -100; a positive dist animates from 0 to dist at 100 or faster. For example, velocity 30 and
     * dist 250 run at 100. A dist of 0 leaves scroller_y as it was.
     */
    public ScrollTransit scrollAlign(float velocity, int dist) {
        if(dist!=0) {
            if(dist<0) {
                if(velocity>0) 
                    velocity = -velocity; 
                if(velocity > -100) 
                    velocity = -100;
                scroller_y = new BookScroller(new BookScroller.LinearInterpolator(velocity), dist, 0); 
            } else {
                if(velocity<0) 
                    velocity = -velocity; 
                if(velocity < 100) 
                    velocity = 100;
                scroller_y = new BookScroller(new BookScroller.LinearInterpolator(velocity), 0, dist); 
            }
            scroller_y.start();
        }
        return this;
    }

    /**
     * A velocity of zero clears the scroller, so nextTransit treats that axis as finished.
     */
    public ScrollTransit scrollX(float velocity, int min_off, int max_off) {  
        if(velocity!=0) {
            scroller_x = new BookScroller(new BookScroller.LinearInterpolator(velocity), min_off, max_off); 
            scroller_x.start();
        } else {
            scroller_x = null;
        }
        return this;
    }

    public ScrollTransit scrollY(float velocity, int min_off, int max_off) {
        if(velocity!=0) {
            scroller_y = new BookScroller(new BookScroller.LinearInterpolator(velocity), min_off, max_off); 
            scroller_y.start();
        } else {
            scroller_y = null;
        }
        return this;
    }

    public ScrollTransit scrollY(float vel, float acc, int min_off, int max_off) {
        if(vel!=0) {
            // max_time = (|vel| - minVelocity/2) / acc; for example, vel 2000, minimum velocity
            // 200 and acc 1000 give 1.9. The end coordinate is the interpolator's value at that
            // time, clamped to max_off going forward or min_off going backward.
            float max_time = (Math.abs(vel)-smgr.reader.getMinVelocity()/2) / acc;
            final BookScroller.AccelerateInterpolator IPoly = new BookScroller.AccelerateInterpolator(vel, acc, max_time);
            if(vel>0) 
                scroller_y = new BookScroller(IPoly, 0, (int)Math.min(max_off, IPoly.getCoord(IPoly.max_time)));
            else   
                scroller_y = new BookScroller(IPoly, (int)Math.max(min_off, IPoly.getCoord(IPoly.max_time)), 0);
            scroller_y.start();
        } else {
            scroller_y = null;
        }
        return this;
    }
       
    public ScrollTransit speedupY(float vel) {
        // Has no effect unless a vertical scroller already exists.
        if(scroller_y!=null)
            scroller_y.setVelocity(vel);
        return this;
    }
    
    public ScrollTransit scrollTogether(boolean together) {
        scroll_together = together;
        return this;
    }

    public boolean isAutoScroll() {
        // An infinite scroller on either axis counts as auto scroll.
        return (scroller_y != null && scroller_y.isInfinit())||(scroller_x != null && scroller_x.isInfinit());
    }

    public void scrollPause() {
        if(scroller_x != null && !scroller_x.isPaused()) 
            scroller_x.pause();
        if(scroller_y != null && !scroller_y.isPaused()) 
            scroller_y.pause();
    }

    public void scrollResume() {
        if(scroller_x != null) 
            scroller_x.resume();
        if(scroller_y != null) 
            scroller_y.resume(); 
    }

    public boolean isScrollPaused() {
        boolean paused_now = false;
        if( (scroller_x != null && scroller_x.isPaused()) || 
            (scroller_y != null && scroller_y.isPaused()) ) 
            paused_now = true;
        return paused_now;
    }

    @SuppressLint("FloatMath")
    public float scrollSpeed() {
        float vx=0, vy=0;
        if(scroller_x != null) 
            vx = scroller_x.getVelocity();
        if(scroller_y != null) 
            vy = scroller_y.getVelocity();
        // Speed is the magnitude of the two axis velocities: vx 3 and vy 4 give 5.
        return FloatMath.sqrt(vx*vx+vy*vy);
    }

    @Override
    public boolean isTransition() {
        return true;
    }
    
    @Override
    public int nextTransit(long atime, int draw_flags) {
        draw_flags |= 1;            
        boolean repeat_draw = false;

        int res = super.nextTransit(atime, draw_flags);
        boolean is_no_scroll_x = true;
        boolean is_no_scroll_y = true;

        // A missing scroller counts as finished on its axis.
        if(scroller_x != null) 
            is_no_scroll_x = !scroller_x.computeScrollOffset(atime); 
        if(scroller_y != null) 
            is_no_scroll_y = !scroller_y.computeScrollOffset(atime);

        // Ends when both axes are done, when either axis is done while scrolling together, or when
        // there is no wrapped state to advance.
        if( (is_no_scroll_x && is_no_scroll_y) || 
            (scroll_together && (is_no_scroll_x || is_no_scroll_y)) ) {
            repeat_draw = false;
        } else if(trn.get()!=null) {
            // some another transition
            res |= trn.get().nextTransit(atime, draw_flags);
            repeat_draw = true;
        }
        if(repeat_draw)
            res |= 0x10;
        else {
            stopTransit();
            res |= 1 | 8;            
        }
        return res;
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        draw_flags |= 1;            
        final float x_off = (scroller_x == null)? 0 : scroller_x.takeOffset();
        final float y_off = (scroller_y == null)? 0 : scroller_y.takeOffset();
        smgr.scrollCurrentPos( x_off, y_off);
        trn.get().drawTransit(drawer, draw_flags);
    }

    @Override
    public void stopTransit() {
        trn.swap(getSlot());
        super.stopTransit();
        // Posted after the state is restored so dialogs refresh once scrolling ends.
        smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
    }
}
