/*
 * Keeps drawing the wrapped view state while a replacement view is prepared, and finishes only
 * once none of the manager's screen images still holds surface data. Construction marks the
 * manager exit-pending, and stopTransit clears the slot and releases the manager.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrImage;

public class TransientTransit extends AbstractViewState {

    final ViewSlot trn = ViewSlot.create(null);

    public TransientTransit( ViewSlot trn ) {
        super(trn.get());
        // This transit takes the place of the wrapped state, which is moved into its own slot.
        this.trn.swap(trn); 
        smgr.setExitPending();
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public int nextTransit(long atime, int draw_flags) {
        draw_flags |= 3;            
        boolean repeat_draw = false;
        
        int res = super.nextTransit(atime, draw_flags);

        // wait until no image holds surface data, only then finish transition
        boolean all_inactive = true;
        // A single image that still holds surface data keeps the transit alive.
        for(ScrImage si : smgr.getAllScrImages()) { 
            if(si.getSurfaceData() != null) {
                all_inactive=false; 
                break;
            }
        }
        
        // The transit also ends when there is no wrapped state, even if surface data remains.
        if( !all_inactive && trn.get()!=null) {
            res |= trn.get().nextTransit(atime, draw_flags);
            repeat_draw = true;
        }

        if(repeat_draw) {
            res |= 0x10;
        } else {                
            stopTransit();
            res |= 1 | 8;            
        }
        return res;
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        draw_flags |= 3;
        trn.get().drawTransit(drawer, draw_flags);
    }

    @Override
    public void stopTransit() {
        // The slot is cleared before the manager is released, so nothing is left wrapping a
        // released manager.
        trn.clear();
        smgr.release();
        super.stopTransit();
    }

}
