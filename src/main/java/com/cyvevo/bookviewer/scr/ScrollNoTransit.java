/*
 * Draws continuous scrolling with no animation: every loaded screen image, each section shifted
 * vertically by its offset from the current section, then the selections. It always reports itself
 * stable, and between frames it snaps fractional scroll offsets to whole values at scale 1. At
 * most one matrix is kept pushed at a time, tracked in push_st.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Matrix;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;

public class ScrollNoTransit extends AbstractViewState {
    private int push_st;
    private final Matrix temp_matrix = new Matrix();

    public ScrollNoTransit(ScrManager smgr) {
        super(smgr);
    }

    @Override
    public boolean isStable() {
        return true;
    }

    @Override
    public int nextTransit(long atime, int draw_flags) {
        int chk = super.nextTransit(atime, draw_flags);
        ScrManager.ScrollView sv = smgr.getScrollView();
        // Only at a scale of exactly 1 with draw flag bit 0 clear; the int cast truncates toward
        // zero, so 12.7 becomes 12 and -3.5 becomes -3.
        if (sv.getScale() == 1 && (draw_flags & 1) == 0) {
            float x = sv.getOffsX(), y = sv.getOffsY();
            if ((int)x != x || (int)y != y) {
                sv.setOffsX((int)x);
                sv.setOffsY((int)y);
                sv.updateMVMatrix();
            }
        }
        // Sets the bit with value 2 on top of the base result.
        return chk | 2;
    }

    private void popMatrix(DrawWrapper drawer) {
        if (push_st != -1) {
            drawer.popMatrix(push_st);
            push_st = -1;
        }
    }

    /**
     * Pops any earlier push first, so at most one matrix stays pushed; temp_matrix keeps the last
     * pushed matrix for mapping bounds.
     */
    private void pushMatrix(DrawWrapper drawer, int y_offset) {
        popMatrix(drawer);
        temp_matrix.set(smgr.getScrollView().getMVMatrix());
        temp_matrix.preTranslate(0, y_offset);
        push_st = drawer.pushMatrix(temp_matrix);
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        ScrManager.ScrollView sv = smgr.getScrollView();
        push_st = -1;
        int matrix_secno = -1;
        int secno = sv.getSectNo();
        for (ScrImage si: sv.smgr().getAllScrImages()) {
            int sect_dist_y = 0;
            if (si.secno != secno) {
                long long_dist_y = smgr.getSectionsOffs(secno, si.secno);
                // skip sections whose offset does not fit into an int
                if (long_dist_y > 2147450880L || long_dist_y < -2147450880L)
                    continue;
                sect_dist_y = (int)long_dist_y;
            }
            // Pushes again only when the section differs from the previous image's, shifting it up
            // by its distance from the current section.
            if (matrix_secno != si.secno) {
                pushMatrix(drawer, -sect_dist_y);
                matrix_secno = si.secno;
            }
            drawer.drawScrTileImage(si, draw_flags);
            temp_rect.set(si.ix, si.iy, si.ix + si.iw, si.iy + si.ih);
            temp_matrix.mapRect(temp_rect);
            si.sl = temp_rect.left;
            si.st = temp_rect.top;
            si.sr = temp_rect.right;
            si.sb = temp_rect.bottom;
        }
        // Selections use the untranslated matrix of the current section with Integer.MIN_VALUE as
        // the screen number, and the matrix is popped afterwards.
        pushMatrix(drawer, 0);
        drawer.drawSelections(sv.smgr(), secno, Integer.MIN_VALUE, draw_flags);
        popMatrix(drawer);
    }
}
