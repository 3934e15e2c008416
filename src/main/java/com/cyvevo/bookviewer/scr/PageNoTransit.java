/*
 * Shows one settled page with no animation, drawing it at its current offset and scale.
 * nextTransit creates the page view on first use, snaps it to whole pixels when unzoomed, and
 * merges in image-loading results. drawTransit uses that view and does nothing until it is
 * initialized. In paginated mode it first paints the matching page of the reader's background
 * view, so a new view can come up over the old one.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;

public class PageNoTransit extends PageViewState {

	public PageNoTransit(ScrPos spos) {
		super(spos);
	}


	@Override
	public boolean isStable() {
		return true;
	}


	@Override
	public int nextTransit(long atime, int draw_flags) {
		int chk = super.nextTransit(atime, draw_flags);
        if (pv == null) {
        	pv = smgr.makePageView(spos);
		}
        // Runs only at scale 1 with bit 1 of draw_flags clear; an int cast truncates toward zero,
        // so offsets 12.6 and -3.4 become 12 and -3.
        if (pv != null && pv.getScale() == 1.0f && (draw_flags & 1) == 0) {
        	float x = pv.getOffsX();
        	float y = pv.getOffsY();
        	if ((int)x != x || (int)y != y) {
        		pv.setOffsX((int)x);
        		pv.setOffsY((int)y);
        		pv.updateMVMatrix();
        	}
        	chk |= pv.checkImages();
        }
        return chk;
	}

	
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		if(pv != null && pv.initialized){
			if(smgr.pagination == DisplayPagination.PAGINATED){
				ScrView bg = smgr.reader.getBackground();
				// The background page is drawn first, under this page, and only its tiles with the
				// same section and screen numbers.
				if(bg != null && spos.isResolved()) {
					ScrManager.PageView bg_pv = bg.smgr.getPageView(spos);
					if(bg_pv != null){
						bg_pv.updateAsBackground(pv);
						int st = drawer.pushMatrix(bg_pv.getMVMatrix());
						for (ScrImage si:bg_pv.smgr().getAllScrImages())  {
							if (si.secno == bg_pv.sectno && si.scrno == bg_pv.screno)
								drawer.drawScrTileImage(si, draw_flags);
						}
						drawer.popMatrix(st);
		            }
				}
			}
			int st = drawer.pushMatrix(pv.getMVMatrix());
			drawer.drawPageBorders(pv.width, pv.height);
			boolean something_drawn = drawAllImages(drawer, draw_flags);
			if(something_drawn) {
				drawer.page_drawn = true;
				drawer.drawSelections(pv.smgr(), pv.sectno, pv.screno, draw_flags);
				if((draw_flags & 0x20) != 0) {
					// The array is read four floats at a time as left, top, right, bottom, so its
					// length is expected to be a multiple of four.
					float[] columns = pv.smgr().getColumns(pv.sectno, pv.screno);
					if (columns != null && columns.length > 0) {
						float [] x = new float[5];
				    	float [] y = new float[5];
				    	for (int i = 0; i < columns.length;) {					    	
					    	float l = columns[i++];
					    	float t = columns[i++];
					    	float r = columns[i++];
					    	float b = columns[i++];
					    	x[0] = l; y[0] = t;
					    	x[1] = r; y[1] = t;
					    	x[2] = r; y[2] = b;
					    	x[3] = l; y[3] = b;
					    	x[4] = x[0]; y[4] = y[0]; // force close
					    	drawer.drawStroke(5, x, y, 0x7F000000, 2.0f);					    	
				    	}
					}
				}
			} else {
				if(smgr.reader.getBackground() == null && !ReaderContext.useCoverDisplay)
					drawer.drawBusyImage("Section " + pv.sectno + " screen " + pv.screno, pv.width, pv.height);
				// When no image is drawn yet, the page is requested again and another render is
				// asked for after 500, so the frame repeats until images arrive.
				smgr.updateScrPos(spos); // request page
				smgr.reader.requestRenderIn(500, false);
			} 
			drawer.popMatrix(st);
		}

	}

}
