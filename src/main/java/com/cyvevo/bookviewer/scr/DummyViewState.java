/*
 * A placeholder view state whose nextTransit always adds bits 1, 0x10 and 8 to whatever its
 * superclass returns.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class DummyViewState extends AbstractViewState {

    public DummyViewState(ScrPos spos) {
        super(spos);
    }

    public DummyViewState(ScrManager smgr) {
        super(smgr);
    }

    public int nextTransit(long atime, int draw_flags) {
        int check_result = super.nextTransit(atime, draw_flags);
        return check_result | 1 | 0x10 | 8;
    }

}
