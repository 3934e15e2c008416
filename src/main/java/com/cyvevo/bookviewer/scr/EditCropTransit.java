/*
 * Shows a single page for the crop editor. On the first frame, nextTransit moves the page into the
 * screen rect with PageAlignTransit.getAlignDelta and marks it initialized; later frames return
 * the page's image check. drawTransit draws the page's tiles under its model-view matrix. It then
 * maps the book crop rectangle to the screen, repositions the drag controls and draws the crop
 * strokes. Outside CROP_EDITOR mode nothing is drawn.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderMode;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class EditCropTransit extends AbstractViewState {

    /**
     * A static scratch rectangle reused by every draw to receive the crop rectangle in screen
     * coordinates.
     */
    private static RectF scrn_crop_rect = new RectF();

    public EditCropTransit(ScrPos spos) {
        super(spos);
    }

    public boolean isTransition() {
        return false;
    }

    public int nextTransit(long atime, int draw_flags) {
        int ret = super.nextTransit(atime, draw_flags | 1);
        ScrManager.PageView pv = smgr.makePageView(spos);
        if (pv == null) {
            ret |= 0x10 | 8;
        } else if (!pv.initialized) {
            Rect r = smgr.reader.getScreenRect();
            int pw = pv.getPageWidth();
            int ph = pv.getPageHeight();
            pv.addOffsX(PageAlignTransit.getAlignDelta(r.left, r.right, pv.getOffsX(), pv.getOffsX() + pw));
            pv.addOffsY(PageAlignTransit.getAlignDelta(r.top, r.bottom, pv.getOffsY(), pv.getOffsY() + ph));
            pv.updateMVMatrix();
            pv.initialized = true;
            ret |= 0x10 | 2;
        } else {
            if (ReaderContext.getMode() != ReaderMode.CROP_EDITOR)
                ret |= 1 | 0x10;
            else
                ret = pv.checkImages() | 0x10;
        }
        return ret;
    }

    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        draw_flags |= 1;
        ScrManager.PageView pv = smgr.makePageView(spos);
        if ((pv == null) || !pv.initialized)
            return;
        if (ReaderContext.getMode() != ReaderMode.CROP_EDITOR)
            return;
        int matrix_state = drawer.pushMatrix(pv.getMVMatrix());
        ScrImage[] images = smgr.getAllScrImages();
        for (ScrImage si : images) {
            // Draws only the tiles whose section and screen numbers match this page view.
            if ((si.secno == pv.sectno) && (si.scrno == pv.screno))
                drawer.drawScrTileImage(si, draw_flags);
        }
        ReaderContext.DragControls drag = ReaderContext.getDragControls();
        RectF cr = ReaderContext.book_crop_rect;
        // Fills the shared book crop rect in place from the original crop, which is stored as
        // fractions of the page. For example, left 0.1 on an 800-wide page gives 80.
        if (cr.isEmpty() && !ReaderContext.orig_crop_rect.isEmpty()) {
            RectF ocr = ReaderContext.orig_crop_rect;
            cr.set(ocr.left * pv.width, ocr.top * pv.height, ocr.right * pv.width, ocr.bottom * pv.height);
        }
        // Matrix.mapRect returns true only when the result is still an axis-aligned rectangle.
        // Without drag controls or such a mapping, the controls and strokes are skipped.
        if ((drag != null) && pv.getMVMatrix().mapRect(scrn_crop_rect, cr)) {
            ReaderContext.scrn_ctrl_rect.set(scrn_crop_rect);
            for (ScrControl sc : drag.sctrls)
                sc.updatePosition(cr, scrn_crop_rect, drawer.frame.ract.dmgr.CELL_SIZE);
            drawer.drawCropStrokes(cr.left, cr.top, cr.right, cr.bottom, true);
        }
        drawer.popMatrix(matrix_state);
    }
}
