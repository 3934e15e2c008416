/*
 * Moves a page in a straight line along an angle, away from its place when forward and back into
 * it when not. The constructor turns the angle into sine and cosine. initFloatCoord places the
 * page once, records its start offsets and computes the travel distance on the first draw. While
 * the view has a scroller, it moves the page by direction times progress times distance before
 * pushing the matrix that exitFloatCoord pops.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

@SuppressLint("FloatMath")
public class PageTransitShift extends PageTransitBase {
	
    private final float sin_a, cos_a;
	private int pushId;
	private final boolean forward;
	private float dist;
	
	class MyViewState extends PageViewState {
		boolean initialized;
		float initial_x, initial_y;

		public MyViewState(ScrPos spos) {
			super(spos);
		}

		@Override
		protected void stopInteraction(PageAnimationState past) {
			if (scroller != null)
				scroller = baseScroller();
		}
	}
	
	public PageTransitShift(PageAnimationState past, ScrPos spos, float angle, boolean forward) {
		super(past, spos, forward);
		slots.add(ViewSlot.create(makePageView(spos)));
		this.forward = forward;
		float rad = (float)(angle * Math.PI / 180);
		sin_a = FloatMath.sin(rad);
		cos_a = FloatMath.cos(rad);
	}
	
	@Override
	PageViewState makePageView(ScrPos spos) {
		return new MyViewState(spos);
	}

	@Override
	protected float getInteractiveProgress() {
		float ret = 0;
		// Projects the drag on the direction and divides it by dist, taking the larger axis; the
		// result stays 0 until initFloatCoord has set dist.
		if (dist != 0) {
			float x = Math.abs(cos_a * (past.getCurrentX() - past.getInitialX()) / dist); 
			float y = Math.abs(sin_a * (past.getCurrentY() - past.getInitialY()) / dist);
			ret = Math.max(x, y);
		}
		return ret;
	}

	@Override
	void initFloatCoord (DrawWrapper drawer, PageViewState ps) {
		MyViewState pvs = (MyViewState)ps;
		ScrManager.PageView pv = pvs.pv;
		pushId = -1;
		if (!pv.initialized || pvs.reset_pv) {
			if (pvs.spos.getXoffs() == 0 && pvs.spos.getYoffs() == 0) {
				pv.addOffsX(PageAlignTransit.getAlignX(pv));
				pv.addOffsY(PageAlignTransit.getAlignY(pv));
			}
			else {
				pv.setOffsX(pvs.spos.getXoffs());
				pv.setOffsY(pvs.spos.getYoffs());
			}
			pv.updateMVMatrix();
			pv.initialized = true;
			pvs.reset_pv = false;
		}
		if (!pvs.initialized) {
			pvs.initial_x = pv.getOffsX();
			pvs.initial_y = pv.getOffsY();
			pvs.initialized = true;
		}

		// Uses the frame size, or its midpoint with a smaller page (page 600, frame 1000 gives
		// 800). dist is how far the direction can run before crossing that width or height: at
		// angle 45 with w 800 and h 1200, 800/0.707 = 1131 beats 1200/0.707 = 1697. A near-zero
		// sine forces the horizontal case.
		if (dist == 0) {
			int w = smgr.reader.getFrameWidth();
			if (pv.getPageWidth() < w)
				w = (pv.getPageWidth() + w) / 2;
			int h = smgr.reader.getFrameHeight();
			if (pv.getPageHeight() < h)
				h = (pv.getPageHeight() + h) / 2;
			if (Math.abs(sin_a) < 0.0001f || Math.abs(w / cos_a) < Math.abs(h / sin_a))
				dist = Math.abs(w / cos_a);
			else
				dist = Math.abs(h / sin_a);
		}
		// Without a scroller the page keeps its current offsets and matrix.
		if (pvs.scroller != null) {
			float progress = (interactive) ? getInteractiveProgress() : pvs.progress();
			// Backward runs progress from -1 to 0, so the page arrives from minus the distance to
			// its start; forward leaves toward plus the distance.
			if (!forward)
				progress = progress - 1;
			pv.setOffsX(pvs.initial_x + cos_a * progress * dist);
			pv.setOffsY(pvs.initial_y + sin_a * progress * dist);
			pv.updateMVMatrix();
		}
		pushId = drawer.pushMatrix(pv.getMVMatrix());
	}
 	
	@Override
	void exitFloatCoord (DrawWrapper drawer, PageViewState pvs) {
		if (pushId != -1) {
			drawer.popMatrix(pushId);
			pushId = -1;
		}
	}
}
