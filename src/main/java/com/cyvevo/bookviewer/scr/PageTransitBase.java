/*
 * Base for animated page turns across a list of slots, one per page, each holding a PageViewState
 * that may own its own scroller. Animation length comes from a property; it is doubled for the 3D
 * curl and kept between 0.1 and 10. In interactive mode the scrollers start paused. When the
 * interaction ends, nextTransit restarts the base scroller forward, or backward if the turn was
 * cancelled. nextTransit removes pages whose scroller has finished, along with those they cover,
 * and stopTransit runs once none are still moving. Subclasses give the coordinate setup that
 * drawTransit wraps around each page.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.dialog.PageAnimationState;
import com.cyvevo.bookviewer.lib.ScrPos;

import java.util.ArrayList;
import java.util.List;

public abstract class PageTransitBase extends AbstractViewState {

	final PageAnimationState past;
	final List<ViewSlot> slots;
	final boolean add_to_front;
	boolean interactive;
	boolean cancelled;
	public boolean release_foreground;
	private final float animation_time;
	private final BookScroller base_scroller;
	/**
	 * Position that becomes current when the transit stops; a cancelled turn points it back at
	 * spos.
	 */
	ScrPos trgt_spos;

	public PageTransitBase(PageAnimationState past, ScrPos spos, boolean add_to_front) {
		super(spos);
		this.past = past;
		slots = new ArrayList<ViewSlot>();
		this.add_to_front = add_to_front;
		interactive = past != null && past.isInteractive();
		cancelled = past != null && past.isCanceled();
		float atime = ReaderContext.getJniWrapper().getPropertyFloat("prf.gui.anim.time", 1);
	    if(this instanceof PageTransitCurl3D)
	    	atime *= 2;
	    if(atime <= 0.1f)
	    	atime = 0.1f;
	    if(atime >= 10)
	    	atime = 10;
	    
	    animation_time = atime;
		base_scroller = genScroller();
		trgt_spos = spos;
	}

	@Override
	public boolean isTransition() {
		return true;
	}

	@Override
	public void stopTransit() {
		for(ViewSlot vs: slots) {
			vs.clear();
		}
		slots.clear();
		ReaderActivity ract = ReaderContext.getReaderActivity();
	    if (ract != null) {
	    	ract.stopPageAnimation();
	    }
		super.stopTransit();
		// The target position is committed only after the slots are cleared and the animation is
		// stopped.
		trgt_spos.smgr.requestScrPos(trgt_spos);
		trgt_spos.smgr.setCurrentPos(trgt_spos, false);
	    if(release_foreground) {
	    	smgr.reader.setBackground(null); // clear other background
			smgr.release();
		}
	}

	final BookScroller genScroller() {
		BookScroller scroller = new BookScroller(new BookScroller.LinearInterpolator(1 / animation_time), 0, 1);
		scroller.start();
		if(interactive)
			scroller.pause();
		return scroller;
	}

	final BookScroller baseScroller() {
		return base_scroller;
	}

	protected float getInteractiveProgress() {
		return 0;
	}

	public void addPageTransit(ScrPos spos) {
		if (spos == null || cancelled)
			return;
		trgt_spos = spos;
		trgt_spos.smgr.requestScrPos(trgt_spos);
		// When added at the front, the new page goes at index 0 without a scroller, and the page
		// it now covers gets one if it has none. When appended, the new page gets its own.
		if(add_to_front){
			if(slots.size() > 0) {
				PageViewState pvs = (PageViewState) slots.get(0).get();
				if(pvs.scroller == null)
					pvs.scroller = genScroller();
			}
			PageViewState pvs = makePageView(spos);
			pvs.reset_pv = true;
			slots.add(0, ViewSlot.create(pvs));
		} else {
			PageViewState pvs = makePageView(spos);
			pvs.reset_pv = true;
			slots.add(ViewSlot.create(pvs));
			if (pvs.scroller == null)
				pvs.scroller = genScroller();
		}
	}

	PageViewState makePageView(ScrPos spos) {
		return new PageViewState(spos);
	}

	@Override
	public int nextTransit(long atime, int draw_flags) {
		draw_flags |= 1;
		int chk = super.nextTransit(atime, draw_flags);
		boolean has_pages = false; // see if we still have pages to be drawn
		if(interactive && !past.isInteractive()) {
			interactive = false;
			cancelled = past.isCanceled();
			float progress = getInteractiveProgress();
			float time;
			if(cancelled) {
				trgt_spos = spos;
				trgt_spos.smgr.requestScrPos(trgt_spos);
				// A cancelled turn runs backward for the part already done, and a finished turn
				// runs forward for the rest. With time 1 and progress 0.3 the times are -0.3 and
				// 0.7. Both are kept away from zero.
				time = -animation_time * progress;
				if(time > -0.0001f) {
					time = -0.0001f;
				}
			} else {
				time = animation_time * (1 - progress);
				if(time < 0.0001f) {
					time = 0.0001f;
				}
			}
			base_scroller.reset(new BookScroller.LinearInterpolator(1 / time, progress), 0, 1);
			base_scroller.start(atime);
			base_scroller.computeScrollOffset(atime);
			for(int idx = 0; idx < slots.size(); idx++) {
				ViewSlot vs = slots.get(idx);
				PageViewState pvs = (PageViewState) vs.get();
				if(pvs != null) {
					pvs.stopInteraction(past);
				}
			}
		}
		for(int idx = 0; idx < slots.size(); idx++) {
			ViewSlot vs = slots.get(idx);
			PageViewState pvs = (PageViewState) vs.get();
			if(pvs == null) {
				// Empty slots are removed and idx is stepped back so the next entry is not
				// skipped.
				slots.remove(idx);
				idx--;
			} else {
				if (pvs.pv == null) {
					pvs.pv = pvs.smgr.makePageView(pvs.spos);
				}
				chk |= pvs.nextTransit(atime, draw_flags);
				// The state has moved out of this slot, so the same index is visited again.
				if (pvs.slot != vs) {
					idx--; // slot has been updated
				} else if (pvs.scroller != null) {
					if (pvs.scroller.isPaused() && !interactive)
						pvs.scroller.resume(atime);
					if (!pvs.scroller.computeScrollOffset(atime)) { // transition finished
						// A finished scroller ends the pages it covers. At the front, everything
						// after idx is stopped and removed. Otherwise everything before idx is
						// removed; for slots A, B, C with B done at 1, A is removed and B moves to
						// 0.
						if(add_to_front) { // delete all nodes above idx
							while(slots.size() > idx + 1) {
								ViewSlot dvs = slots.get(slots.size() - 1);
								dvs.get().stopTransit();
								slots.remove(dvs);
							}
						} else { // delete all nodes bellow idx
							for (int j = 0; j < idx; j++) {
								ViewSlot dvs = slots.get(0);
								dvs.get().stopTransit();
								slots.remove(dvs);
							}
							idx = 0;
						}
					} else {
						has_pages = true;
					}
				}
			}
		}
		if(!has_pages) {
			stopTransit();
			chk = 17;
		} else {
			chk = chk | 0x10;
		}
		return chk;
	}
	
	abstract void initFloatCoord(DrawWrapper drawer, PageViewState pvs);
	abstract void exitFloatCoord(DrawWrapper drawer, PageViewState pvs);

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		draw_flags |= 1;
		for(ViewSlot vs: slots) {
			PageViewState pvs = (PageViewState) vs.get();
			if(pvs != null && pvs.pv != null) {
				// The binding is drawn at the page's height, centered on the binding rect, when
				// the page is shorter; a rect spanning 100 to 900 and a page of height 600 give
				// 200 to 800.
				if(smgr.is_multi_column && (pvs instanceof PageTransitCurl3D.MyViewState)) {
					Rect rb = smgr.reader.getBookBindingRect();
					if(pvs.pv.height >= rb.height())
						drawer.drawBookBinding(rb.left, rb.top, rb.right, rb.bottom);
					else {
						int top = rb.centerY() - pvs.pv.height / 2;
						int bot = rb.centerY() + pvs.pv.height / 2;
						drawer.drawBookBinding(rb.left, top, rb.right, bot);
					}
				}
				initFloatCoord(drawer, pvs);
				// The finally block makes exitFloatCoord run even if drawing throws, so drawer
				// state stays balanced.
				try {
					if(!(pvs instanceof PageTransitCurl3D.MyViewState))
						drawer.drawPageBorders(pvs.pv.width, pvs.pv.height);
					pvs.drawAllImages(drawer, draw_flags);
				} finally {
					exitFloatCoord(drawer, pvs);
				}
			}
		}
	}
}
