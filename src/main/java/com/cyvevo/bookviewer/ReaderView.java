/*
 * Drives one reader display of a book. It turns position requests, touch drags, flings, navigation
 * commands and link taps into changes of the ScrManager's current position, scroll transits or
 * page-turn animations. makeBaseViewState picks the resting view state for the current display
 * mode and calls setDrawnPageInfo, which snapshots the position, page size and document edges into
 * the drawn_* fields. updateOnDownState, scroll, onGotoAction, runFlingAction and
 * startScreenScroll all read that last snapshot, so they work from stale values until it is
 * refreshed. onRequestScrPos and startScreenScroll queue their work on the book surface's event
 * queue.
 */
package com.cyvevo.bookviewer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.DisplayLink;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.DummyViewState;
import com.cyvevo.bookviewer.scr.EditCropTransit;
import com.cyvevo.bookviewer.scr.PageAlignTransit;
import com.cyvevo.bookviewer.scr.PageNoTransit;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ScrollNoTransit;
import com.cyvevo.bookviewer.scr.ScrollTransit;
import com.cyvevo.bookviewer.scr.ViewSlot;
import com.cyvevo.util.Utils;

/**
 * Each instance is tied to one ReaderFrame and reads velocity limits, handler and screen
 * rectangles from it.
 */
public class ReaderView extends ScrView {

	private static final String TAG = "PBRD VIEW";

	/**
	 * Passed to setRenderFPS with a count of 2 whenever startScreenScroll has built a
	 * ScrollTransit.
	 */
	static final int MAX_FPS = 0x3C; 
	static final int MIN_FPS = 0x0A; 
	
	
	/**
	 * Filled by setDrawnPageInfo from the current ScrPos; the screen number is forced to 0 in
	 * SCROLL mode.
	 */
	private int drawn_section; // saved position when view was last drawn
	private int drawn_screen; // saved position when view was last drawn
	private int drawn_x_offs;  // saved position when view was last drawn
	private int drawn_y_offs; // saved position when view was last drawn

	/**
	 * Set to -1 outside PAGE mode, so tests like drawn_w_page <= w_scrn then count the page as
	 * fitting.
	 */
	private int drawn_w_page; // page width when view was last drawn
	private int drawn_h_page;
	/**
	 * Stays -1 unless SCROLL mode is PAGINATED; scroll only clamps leftward motion when this is
	 * positive.
	 */
	private int drawn_x_doc_rt; // max right document edge in SCROLL mode
	/**
	 * Capped at 2147450880, which is also the value left when the edge is unknown; with that value
	 * the top and bottom clamps in scroll never trigger.
	 */
	private int drawn_y_doc_up; // max upper document edge in SCROLL mode
	private int drawn_y_doc_dn; // max lower document edge in SCROLL mode
	
	/**
	 * Set by updateOnDownState; true when the page cannot move further toward that side, because
	 * it fits the view or its edge already reaches the view edge.
	 */
	private boolean down_at_border_left;
	private boolean down_at_border_right;
	private boolean down_at_border_top;
	private boolean down_at_border_bottom;
	/**
	 * Axis locks for the current drag: an axis is unlocked once a step points close enough to it,
	 * and both are reset at touch-down.
	 */
	private boolean scroll_allow_x;
	private boolean scroll_allow_y;
	/**
	 * Drag distance since touch-down, corrected whenever a clamp cuts a step; startScreenScroll
	 * subtracts it from the paged fling range and then zeroes it.
	 */
	private int scroll_accum_x;
	private int scroll_accum_y;
	
	public final ReaderFrame frame;
	/**
	 * Consulted at most once by makeBaseViewState and cleared right after that call, whatever the
	 * call returns.
	 */
	private ScrViewInitializer<ReaderViewState> first_transit_initializer;

	/**
	 * The velocity and acceleration limits are read from the frame's activity on every call.
	 */
	@Override
	public int getAlignVelocity() {
		return frame.ract.ALIGN_VELOCITY;
	}

	@Override
	public int getMinVelocity() {
		return frame.ract.MIN_VELOCITY;
	}

	@Override
	public int getMaxVelocity() {
		return frame.ract.MAX_VELOCITY;
	}

	@Override
	public int getAcceleration() {
		return frame.ract.ACCELERATION;
	}

	@Override
	public ReaderFrame getReaderFrame() {
		return frame;
	}

	@Override
	public Handler getMessageHandler() {
		return frame.ract.handler;
	}

	@Override
	public void setRenderFPS(int fps, int times) {
		frame.setRenderFPS(fps, times);
	}

	@Override
	public int getFrameWidth() {
		return frame.full_scrn_rect.width();
	}

	@Override
	public int getFrameHeight() {
		return frame.full_scrn_rect.height();
	}

	@Override
	public Rect getFrameRect() {
		return frame.full_scrn_rect;
	}

	/**
	 * Depends on the manager's current mode and role, so the result can change after a mode
	 * switch.
	 */
	@Override
	public Rect getScreenRect() {
		return frame.getRect(smgr.dmode, smgr.drole);
	}
	
	@Override
	public Rect getBookBindingRect() {
		return frame.bindings_rect_r;
	}
	
	ReaderView(ReaderFrame frame, int displayId, DisplayParams params) {
		super(frame.jdev, displayId, params);
		this.frame = frame;
		// Kept for makeBaseViewState, which may use it to build the first state.
		this.first_transit_initializer = params.first_transit_initializer;
	}

	@Override
	public void releaseTexture(ScrImage img) {
		frame.book_surface.freeSurfaceDataSafe(img);
		
	}
	
	@Override
	public void requestRender() {
		frame.book_surface.requestRender();
	}

	@Override
	public void requestRenderIn(long timeout, boolean resend) {
		frame.book_surface.requestRenderIn(timeout, resend);
	}

	/**
	 * Applies a requested position on the book surface's queue. With no current position, in
	 * SCROLL mode, in SCREEN or BOOK mode, in PAGE mode at FIT_PAGE, or when the section or screen
	 * changes or the frame has page transitions, it sets the position with the true flag and
	 * clears the view state and slot so they are rebuilt. Only a move within the same PAGE screen
	 * reuses the existing page view.
	 */
	@Override
	public void onRequestScrPos(final ScrPos spos) {
		if (spos == null)
			return;
		frame.book_surface.queueEvent(new Runnable() {
			public void run() {
				ScrPos cp = smgr.getCurrPos();
				if (cp == null) {
					frame.clearReaderViewState(ReaderView.this);
					smgr.setCurrentPos(spos, true);					
				} else if (smgr.dmode == DisplayMode.SCROLL) {
					smgr.setCurrentPos(spos, true);
				} else if (smgr.dmode == DisplayMode.SCREEN || smgr.dmode == DisplayMode.BOOK) {
					// This branch updates the position's own manager, while the SCROLL branch
					// above uses this view's smgr.
					spos.smgr.setCurrentPos(spos, true);
					frame.clearReaderViewState(ReaderView.this);
					ViewSlot slot = frame.getReaderViewSlot(smgr.reader);
					if (slot != null)
						slot.clear();
				} else if (smgr.dmode == DisplayMode.PAGE && smgr.dscale == DisplayScale.FIT_PAGE) {
					spos.smgr.setCurrentPos(spos, true);
					frame.clearReaderViewState(ReaderView.this);
					ViewSlot slot = frame.getReaderViewSlot(smgr.reader);
					if (slot != null)
						slot.clear();
				} else {
					// Example: current position at section 2 screen 3 and request at section 2
					// screen 4 takes this rebuild path; the same section and screen only shifts
					// offsets.
					if (cp.getSectNo() != spos.getSectNo() || cp.getScreNo() != spos.getScreNo() || frame.hasPageTransions()) {
						spos.smgr.setCurrentPos(spos, true);
						frame.clearReaderViewState(ReaderView.this);
						ViewSlot slot = frame.getReaderViewSlot(smgr.reader);
						if (slot != null)
							slot.clear();						
					} else {
						// Reuses the page view: offsets come from spos plus the alignment
						// correction, the matrix is updated, and the position is set with the
						// false flag because the page view is already prepared.
						ScrManager.PageView pv = smgr.makePageView(spos);
						if (pv != null) {
						    pv.setOffsX(spos.getXoffs());
						    pv.setOffsY(spos.getYoffs());
						    pv.addOffsX(PageAlignTransit.getAlignX(pv));
						    pv.addOffsY(PageAlignTransit.getAlignY(pv));
						    pv.updateMVMatrix();
							smgr.setCurrentPos(spos, false);
							pv.initialized = true;
						} else {
							// Without a page view it falls back to setting the position with the
							// true flag.
							smgr.setCurrentPos(spos, true);
						}
					}
				}
				// Selections are refreshed after the move so they follow the new position.
				ScrSearch srch = smgr.getScrSearch();
				if (srch != null)
					srch.updateSelections();
				requestRender();
			}
		});
	}

	/**
	 * Chooses the idle state shown between transits. A dead native side or exit in progress asks
	 * the activity to purge views and returns a dummy with no manager; no current position gives a
	 * dummy for the manager. Otherwise it snapshots drawn info first, then picks by mode: the
	 * one-time initializer or ScrollNoTransit for SCROLL, BookNoTransit for multi-column BOOK,
	 * EditCropTransit for the crop editor, and PageNoTransit for other page modes.
	 */
	ReaderViewState makeBaseViewState() {
		if (!smgr.isNativeAlive() || 
				smgr.isExitingNow()) {
			frame.ract.handler.sendEmptyMessage(ReaderActivity.MSG_PURGE_VIEWS);
			return new DummyViewState((ScrManager)null);
		}
		ScrPos cp = smgr.getCurrPos();
		if (cp == null)
			return new DummyViewState(smgr);
		setDrawnPageInfo();
		if (smgr.dmode == DisplayMode.SCROLL) {
			if (first_transit_initializer != null) {
				ReaderViewState init_state = first_transit_initializer.initialize(this);
				first_transit_initializer = null;
				if (init_state != null)
					return init_state;
			}
			return new ScrollNoTransit(smgr);
		} else if (smgr.dmode == DisplayMode.BOOK && smgr.is_multi_column) {
			return new BookNoTransit(cp);
		} else if (smgr.dmode == DisplayMode.PAGE || smgr.dmode == DisplayMode.SCREEN || smgr.dmode == DisplayMode.BOOK) {
			if (smgr.drole == DisplayRole.CROP_EDITOR) {
				return new EditCropTransit(cp);
			} else {
				ScrManager.PageView p = smgr.makePageView(cp);
				// In page modes the initializer is only tried when a page view exists, so it stays
				// pending while no page view can be made.
				if (p != null && first_transit_initializer != null) {
					ReaderViewState init_state = first_transit_initializer.initialize(this);
					first_transit_initializer = null;
					if (init_state != null)
						return init_state;
				}
				// The initialized flag stops the alignment offset from being added again on later
				// calls for the same page view.
				if (p != null && !p.initialized) {
					p.addOffsX(PageAlignTransit.getAlignX(p));
					p.addOffsY(PageAlignTransit.getAlignY(p));
					p.updateMVMatrix();
					p.initialized = true;
				}
				return new PageNoTransit(cp);
			}
		} 
		return new DummyViewState(cp);
	}

	/**
	 * Snapshots the current position and limits that gesture code compares against. It needs a
	 * current position, since vs is dereferenced without a null check; makeBaseViewState calls it
	 * only after checking for one.
	 */
	public void setDrawnPageInfo() {		
		ScrPos vs = smgr.getCurrPos();
		int vs_sectno = vs.getSectNo();
		int vs_screno = smgr.dmode != DisplayMode.SCROLL ? vs.getScreNo() : 0;
		int vs_pageno = vs.getPageNo();
		if (drawn_section == vs_sectno && drawn_screen != vs_screno) {
		}
		this.drawn_section = vs_sectno;
		this.drawn_screen = vs_screno;
		this.drawn_x_offs = vs.getXoffs(); // offset within page
		this.drawn_y_offs = vs.getYoffs(); // offset within page
		// Start with the document edges unknown; the branches below replace them only where the
		// layout allows.
		drawn_x_doc_rt = -1;
		drawn_y_doc_up = 2147450880;
		drawn_y_doc_dn = 2147450880;
		if (smgr.dmode == DisplayMode.PAGE) {
			drawn_w_page = smgr.getScreenWidth(vs_sectno, vs_screno);
			drawn_h_page = smgr.getScreenHeight(vs_sectno, vs_screno);
		} else if (smgr.dmode == DisplayMode.SCROLL) {
			// The top edge is only known once section 0 has a height; it is
			// getSectionsOffs(drawn_section, 0) minus the drawn y offset, computed as a long and
			// capped at 2147450880 before the int cast.
			if (smgr.getSectionHeight(0) > 0) {
				long smgr_dist_up = smgr.getSectionsOffs(drawn_section, 0) - drawn_y_offs;
				if (smgr_dist_up > 2147450880L)
					drawn_y_doc_up = 2147450880;
				else
					this.drawn_y_doc_up = (int) smgr_dist_up;
			}
			// The bottom edge is only set once the last section has been laid out.
			if (smgr.isLastSectionLayoutDone()) {
				long smgr_dist_down = drawn_y_offs - smgr.getSectionsOffs(drawn_section, smgr.num_doc_sections);
				if (smgr_dist_down > 2147450880L)
					drawn_y_doc_dn = 2147450880;
				else
					this.drawn_y_doc_dn = (int) smgr_dist_down;
			}
			drawn_w_page = -1;
			drawn_h_page = -1;
			// Walks screens from the current section downward, adding their heights to the drawn y
			// offset, keeps the widest screen that ends at or below the top, and stops once the
			// sum passes the view height. Example: y offset -300, heights 500 and 900, view height
			// 1000: the sum is 200 after the first screen and 1100 after the second, so
			// drawn_x_doc_rt is the wider of the two.
			if (smgr.pagination == DisplayPagination.PAGINATED) {
				int max_w = 0, sum_h = drawn_y_offs;
				for (int sectno = vs_sectno; sectno < smgr.num_doc_sections; sectno++) {
					int sect_screens = smgr.getSectionScreens(sectno);
					for (int screno = 0; screno < sect_screens; screno++) {
						if ((sum_h += smgr.getScreenHeight(sectno, screno)) >= 0)
							max_w = Math.max(max_w, smgr.getScreenWidth(sectno, screno));
						if (sum_h > smgr.getViewRect().height()) {
							drawn_x_doc_rt = max_w;
							return;
						}
					}
				}
				drawn_x_doc_rt = max_w;
			}
		} else {
			drawn_w_page = -1;
			drawn_h_page = -1;
		}
	}

	/**
	 * Resets the per-gesture axis locks and accumulators at touch-down and derives border flags
	 * from the last snapshot. In PAGE mode, page width 1200, view 1000 and x offset -200 give left
	 * false and right true, since -200+1200 <= 1000. SCROLL unlocks vertical motion at once and
	 * treats left and right as borders; other modes mark every side as a border.
	 */
	final void updateOnDownState() {
		scroll_accum_x = 0;
		scroll_accum_y = 0;
		scroll_allow_x = false;
		scroll_allow_y = false;
		if (smgr.dmode == DisplayMode.PAGE) {
			int w_scrn = smgr.getViewRect().width();
			int h_scrn = smgr.getViewRect().height();
			down_at_border_left = drawn_w_page <= w_scrn || drawn_x_offs >= 0;
			down_at_border_right = drawn_w_page <= w_scrn || drawn_x_offs + drawn_w_page <= w_scrn;
			down_at_border_top = drawn_h_page <= h_scrn || drawn_y_offs >= 0;
			down_at_border_bottom = drawn_h_page <= h_scrn || drawn_y_offs + drawn_h_page <= h_scrn;
		} else if (smgr.dmode == DisplayMode.SCROLL) {
			down_at_border_left = true;
			down_at_border_right = true;
			down_at_border_top = false;
			down_at_border_bottom = false;
			scroll_allow_y = true;
		} else {
			down_at_border_left = true;
			down_at_border_right = true;
			down_at_border_top = true;
			down_at_border_bottom = true;
		}
	}

	/**
	 * Maps a navigation command to a screen scroll or to a page animation with a fixed angle.
	 * Returns false when no case applies, for example a scroll command in SCREEN or BOOK mode.
	 */
	public boolean onGotoAction(Cmd cmd) {
		boolean ret = false;
		if (smgr.dmode == DisplayMode.SCROLL) {
			if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn || cmd == Cmd.GoScrollDn) {
				return startScreenScroll(0, -frame.ract.MAX_VELOCITY, cmd);
			}
			if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp) {
				return startScreenScroll(0, frame.ract.MAX_VELOCITY, cmd);
			}
		}
		// A page that fits both ways always turns. Otherwise a screen command turns the page when
		// the matching border is reached and scrolls inside the page when it is not; example: a
		// page taller than the view and not at its top makes GoScreenUp scroll with +MAX_VELOCITY
		// on y.
		if (smgr.dmode == DisplayMode.PAGE) {
			int w_scrn = smgr.getViewRect().width();
			int h_scrn = smgr.getViewRect().height();
			boolean wfit = drawn_w_page <= w_scrn;
			boolean hfit = drawn_h_page <= h_scrn;
			if (cmd == Cmd.GoPageUp || (cmd == Cmd.GoScreenUp && wfit && hfit)) {
				return startPageAnimation(false, 45);
			}
			if (cmd == Cmd.GoPageDn || (cmd == Cmd.GoScreenDn && wfit && hfit)) {
				return startPageAnimation(true, -135);
			}
			if (cmd == Cmd.GoScreenUp) {
				if (down_at_border_top && (wfit || down_at_border_left)) {
					return startPageAnimation(false, 90);
				}
				if (down_at_border_left && (hfit || down_at_border_top)) {
					return startPageAnimation(false, 180);
				}
				if (!down_at_border_top && !hfit) {
					return startScreenScroll(0, frame.ract.MAX_VELOCITY, cmd);
				}
				if (!down_at_border_left && !wfit) {
					return startScreenScroll(frame.ract.MAX_VELOCITY, 0, cmd);
				}
			}
			if (cmd == Cmd.GoScreenDn) {
				if (down_at_border_bottom && (wfit || down_at_border_right)) {
					return startPageAnimation(true, -90);
				}
				if (down_at_border_right && (hfit || down_at_border_bottom)) {
					return startPageAnimation(true, -180);
				}
				if (!down_at_border_bottom && !hfit) {
					return startScreenScroll(0, -frame.ract.MAX_VELOCITY, cmd);
				}
				if (!down_at_border_right && !wfit) {
					return startScreenScroll(-frame.ract.MAX_VELOCITY, 0, cmd);
				}
			}
		}
		if (smgr.dmode == DisplayMode.BOOK && smgr.drawn_as_multi_column) {
			if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn) {
				return startPageAnimation(true, -135);
			} else if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp) {
				return startPageAnimation(false, 45);
			}
		}
		// SCREEN and BOOK always turn a whole page for page and screen commands.
		if (smgr.dmode == DisplayMode.SCREEN || smgr.dmode == DisplayMode.BOOK) {
			if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn) {
				return startPageAnimation(true, -135);
			} else if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp) {
				return startPageAnimation(false, 45);
			}
		}
		return ret;
	}

	/**
	 * Applies one drag step. In PAGE mode an axis moves only after a step of at least the touch
	 * slop points close enough to it; a locked axis also drops its accumulated distance. Motion on
	 * an axis is also cancelled where the page fits or where the step would leave more than 20
	 * past a page edge.
	 */
	final void scroll(int dx, int dy) {
		scroll_accum_x += dx;
		scroll_accum_y += dy;
		DisplayMode dm = smgr.dmode;
		if (dm == DisplayMode.PAGE && drawn_section >= 0 && drawn_screen >= 0) {
			int raw_dx = dx;
			if (!scroll_allow_x && Math.abs(dx) >= frame.gesture_detector.TOUCH_SLOP) {
				// within 30 degrees of the horizontal axis means horizontal,
				// 60..120 degrees (either sign) means vertical
				int alpha = (int) (Math.atan2(dy, dx)  * 180.0 / Math.PI);
				if ((alpha < 30 && alpha > -30) || alpha < -150 || alpha > 150) {
					scroll_allow_x = true;
				}
			}
			if (!scroll_allow_x) {
				dx = 0;
				scroll_accum_x = 0;
			}
			if (!scroll_allow_y && Math.abs(dy) >= frame.gesture_detector.TOUCH_SLOP) {
				// Uses the raw dx, because dx may already have been zeroed by the horizontal lock
				// above.
				int alpha = (int) (Math.atan2(dy, raw_dx)  * 180.0 / Math.PI);
				if ((alpha > 60 && alpha < 120) || (alpha < -60 && alpha > -120)) {
					scroll_allow_y = true;
				}
			}
			if (!scroll_allow_y) {
				dy = 0;
				scroll_accum_y = 0;
			}			
			int w_scrn = smgr.getViewRect().width();
			int h_scrn = smgr.getViewRect().height();
			if (drawn_w_page <= w_scrn) {
				dx = 0;
			}
			if (drawn_h_page <= h_scrn) {
				dy = 0;
			}
			// Example: x offset 10 and dx 15 give 25 > 20, so the whole step is dropped rather
			// than clipped.
			if (dx > 0 && drawn_x_offs + dx > 20) {
				dx = 0;
			}
			if (dy > 0 && drawn_y_offs + dy > 20) {
				dy = 0;
			}
			if (dx < 0 && drawn_x_offs + dx + drawn_w_page < w_scrn - 20) {
				dx = 0;
			}
			if (dy < 0 && drawn_y_offs + dy + drawn_h_page < h_scrn - 20) {
				dy = 0;
			}
			if (dx == 0 && dy == 0) {
				return;
			}
		}
		// In SCROLL mode horizontal motion exists only for PAGINATED layouts. It is clamped so the
		// content's left offset never goes above 0 and its right edge is not pulled left of the
		// view's right side; the accumulator is corrected to record only the applied part.
		if (dm == DisplayMode.SCROLL) {
			int w_scrn = smgr.getViewRect().width();
			int h_scrn = smgr.getViewRect().height();
			if (!scroll_allow_x && smgr.pagination == DisplayPagination.PAGINATED && 
					Math.abs(dx) >= frame.gesture_detector.TOUCH_SLOP) {
				int alpha = (int) (Math.atan2(dy, dx)  * 180.0 / Math.PI);
				if ((alpha < 30 && alpha > -30) || alpha < -150 || alpha > 150) {
					scroll_allow_x = true;
				}
			}
			if (!scroll_allow_x) {
				dx = 0;
				scroll_accum_x = 0;
			}
			ScrManager.ScrollView sv = smgr.getScrollView();
			final int MAX_OVERSCROLL = 0;
			int x_off = (int) sv.getOffsX();
			if (dx > 0 && dx + x_off > MAX_OVERSCROLL) {
				scroll_accum_x -= dx;
				dx = Math.min(dx, MAX_OVERSCROLL - x_off);
				scroll_accum_x += dx;
			} else if (dx < 0 && drawn_x_doc_rt > 0 
					&& drawn_x_doc_rt + x_off + dx < w_scrn - MAX_OVERSCROLL) {
				scroll_accum_x -= dx;
				if (dx + x_off >= 0) {
					dx = Math.max(dx, -x_off);
				} else {
					dx = Math.max(dx, Math.min(0, -(drawn_x_doc_rt + MAX_OVERSCROLL + x_off - w_scrn)));
				}
				scroll_accum_x += dx;
			}
			// Vertical limits allow up to 100 of overscroll past the known top and bottom. y_fix
			// is how far the scroll view has moved since the snapshot, counted only while it stays
			// in the snapshot's section. Example: drawn_y_doc_up 50, y_fix 0 and dy 200 give
			// 200-50 > 100, so dy becomes min(200, 150) = 150.
			final int MAX_Y_OVERSCROLL = 100;
			int y_fix = 0;
			if (sv.getSectNo() == drawn_section) {
				y_fix = (int) sv.getOffsY() - drawn_y_offs;
			}
			if (dy > 0 && dy + y_fix - drawn_y_doc_up > MAX_Y_OVERSCROLL) {
				scroll_accum_y -= dy;
				dy = Math.min(dy, drawn_y_doc_up + MAX_Y_OVERSCROLL - y_fix);
				scroll_accum_y += dy;
			} else if (dy < 0 && drawn_y_doc_dn + y_fix + dy < h_scrn - MAX_Y_OVERSCROLL) {
				scroll_accum_y -= dy;
				if (drawn_y_doc_up - y_fix <= 0)
					dy = Math.max(dy, drawn_y_doc_up - y_fix);
				else
					dy = Math.max(dy, Math.min(0, -(drawn_y_doc_dn + MAX_Y_OVERSCROLL + y_fix - h_scrn)));
				scroll_accum_y += dy;
			}
			if (dx == 0 && dy == 0)
				return;
		}
		// Other modes, and PAGE mode before any section or screen has been drawn, pass the step
		// through unchanged.
		smgr.scrollCurrentPos(dx, dy);
		frame.book_surface.requestRender();
	}

	/**
	 * Acts on a tapped link by type and returns whether it was handled; ok stays true except for
	 * internal jumps and footnote jumps inside a footnote view, where scrollToUri decides.
	 * Footnotes are treated as internal links unless the footnote popup property is on.
	 */
	public boolean selectLinkAt(final String uri, DisplayLink dlink) {
		boolean ok = true;
		if (dlink == DisplayLink.FOOTNOTE && !frame.jdev.getPropertyBool("lib.gui.footnote-popup", false))
			dlink = DisplayLink.INTERNAL;
		if (dlink == DisplayLink.COMMAND) {
			// Only cmd: URIs act; other commands and other URIs do nothing but still report true.
			if (uri.startsWith("cmd:")) {
				String cmd = uri.substring(4);
				if (cmd.equals("close_book")) {
					frame.ract.onAction(Cmd.OpenBookshelf);
					frame.jdev.closeDocument();
				} else if (cmd.equals("buy_full_book")) {
					frame.ract.onAction(Cmd.OpenStore);					
				}
			}
			ok = true;
		} else if (dlink == DisplayLink.EXTERNAL) {
			ok = true;
			// The browser is launched only after the user confirms; a launch failure is logged
			// instead of thrown.
			new AlertDialog.Builder(frame.ract)
					.setTitle(frame.ract.getString(R.string.txt_follow_external_link))
					.setMessage(frame.ract.getString(R.string.txt_external_link, uri))
					.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
								frame.ract.startActivity(intent);
							} catch (Exception e) {
								Log.e(TAG, e, "Error running external browser");									
							}
						}
					})
					.setNegativeButton(R.string.txt_cancel, null)
					.show();
		} else if (dlink == DisplayLink.IMAGE_URL) {
			ok = true;
			String ext = Utils.getFileExtension(uri);
			// The image opens in ImageWebActivity through a local HTTP URL built from the encoded
			// book URI, with a MIME type taken from the file extension.
			ImageWebActivity.startActivity(frame.ract, 
					Uri.parse("http://127.0.0.1:45068/book/" + Uri.encode(uri)),
					GlobalUtils.getMimeType(ext)
					);
		} else if (dlink == DisplayLink.WEBVIEW) {
			ok = true;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName(frame.ract.getPackageName(), 
					"com.cyvevo.bookviewer.WebViewActivity"));
			intent.setData(Uri.parse("http://127.0.0.1:45068/book/" + uri));
			frame.ract.startActivity(intent);
		} else if (dlink == DisplayLink.FOOTNOTE) {
			ok = true;
			// Inside a footnote view the link scrolls that view; otherwise a new SCROLL-mode
			// footnote view a third of this view's height is created and the other views are kept.
			if (smgr.drole == DisplayRole.FOOTNOTE) {
				ok = smgr.scrollToUri(uri, true);
			} else {
				DisplayParams params = new DisplayParams();
				params.displayRole = DisplayRole.FOOTNOTE;
				params.displayMode = DisplayMode.SCROLL;
				params.displayScale = DisplayScale.DEFAULT;
				params.screen_width = smgr.getViewRect().width();
				params.screen_height = smgr.getViewRect().height()/3;
				params.init_location = uri;
				params.keep_others = true;
				frame.createReaderView(params);
			}
		} else if (dlink == DisplayLink.INTERNAL) {
			ok = false;
			// Non-primary views move the primary reader; a successful jump shows the jump-back
			// dialog unless the bottom toolbar dialog is already active.
			if (smgr.drole == DisplayRole.PRIMARY) {
				ok = smgr.scrollToUri(uri, true);
			} else {
				ReaderView prim_reader = frame.getPrimaryReader();
				if (prim_reader != null)
					ok = prim_reader.smgr.scrollToUri(uri, true);
			}
			if (ok && !frame.ract.dmgr.hasActiveDialog("bottom_toolbar"))
				frame.ract.dmgr.showDialog("jump_back_dialog");
		}
		return ok;
	}

	/**
	 * Runs the default fling command only when it matches the user's fling action and is not NoOp,
	 * returning false otherwise. Auto-scroll commands are handled first; the rest become an
	 * in-page or document scroll, a page turn, or a command passed to the activity.
	 */
	final boolean runFlingAction(Cmd default_fling_cmd, Cmd user_fling_action, final float vx, final float vy) {
		if (default_fling_cmd == Cmd.NoOp)
			return false;
		if (default_fling_cmd != user_fling_action)
			return false;
		Cmd cmd = default_fling_cmd;
		// With the paged fling preference on, scroll flings become screen steps.
		if (cmd == Cmd.GoScrollDn || cmd == Cmd.GoScrollUp) {
			boolean fling_paged = ReaderContext.getJniWrapper().getPropertyBool("prf.gui.fling.paged", false);
			if (fling_paged)
				cmd = cmd == Cmd.GoScrollDn ? Cmd.GoScreenDn : Cmd.GoScreenUp;
		}
		if (cmd == Cmd.AutoScrollFaster && smgr.dmode == DisplayMode.SCROLL) {
			if (frame.isAutoScrolling(this)) {
				// Example: a speed of 1.0 becomes 1.25; the slower branch divides by the same
				// factor.
				ReaderActivity.auto_scroll_speed *= 1.25f;
				frame.speedupAutoScrolling(this, ReaderActivity.auto_scroll_speed);
				frame.ract.dmgr.showToast(frame.ract.getString(R.string.msg_scrolling_faster));
			} else {
				frame.startAutoScrolling(this, ReaderActivity.auto_scroll_speed);
			}
			return true;
		}
		if (cmd == Cmd.AutoScrollSlower && smgr.dmode == DisplayMode.SCROLL) {
			if (frame.isAutoScrolling(this)) {
				ReaderActivity.auto_scroll_speed /= 1.25f;
				frame.speedupAutoScrolling(this, ReaderActivity.auto_scroll_speed);
				frame.ract.dmgr.showToast(frame.ract.getString(R.string.msg_scrolling_slower));
			} else {
				frame.startAutoScrolling(this, ReaderActivity.auto_scroll_speed);
			}
			return true;
		}
		boolean use_scroll = smgr.dmode == DisplayMode.SCROLL;
		// Fling direction in degrees from atan2(vy, vx): 0 for positive vx, 90 for positive vy,
		// ±180 for negative vx.
		int alpha = (int)(Math.atan2(vy, vx) * 180.0 / Math.PI);
		float nvx = vx, nvy = vy;
		// In PAGE mode only the axes unlocked during the drag carry velocity; with neither
		// unlocked the fling is swallowed, and a single unlocked axis forces alpha onto that axis.
		if (smgr.dmode == DisplayMode.PAGE) {
			if (!scroll_allow_x && !scroll_allow_y)
				return true;
			if (!scroll_allow_x) {
				nvx = 0;
				alpha = nvy > 0 ? 90 : -90;
			}
			if (!scroll_allow_y) {
				nvy = 0;
				alpha = nvx >= 0 ? 0 : -180; 
			}
			if (nvx == 0 && nvy == 0)
				return true;
		}
		// For screen and scroll commands in PAGE mode, scrolling inside the page is chosen when
		// the fling points away from a border not yet reached; for example, alpha 0 scrolls unless
		// the left border was reached. Velocity is then dropped on axes where the page fits or has
		// no room left, and if none remains the page turns instead, with scroll commands mapped to
		// screen commands.
		if (smgr.dmode == DisplayMode.PAGE && 
				(cmd == Cmd.GoScreenDn || cmd == Cmd.GoScreenUp || 
				cmd == Cmd.GoScrollDn || cmd == Cmd.GoScrollUp)) {
			if ((alpha >= 135 || alpha <= -135) && !down_at_border_right) 
				use_scroll = true;
			if (alpha <= 45 && alpha >= -45 && !down_at_border_left)
				use_scroll = true;
			if (alpha <= -45 && alpha >= -135 && !down_at_border_bottom)
				use_scroll = true;
			if (alpha >= 45 && alpha <= 135 && !down_at_border_top)
				use_scroll = true;
			if (use_scroll) {
				int w_scrn = smgr.getViewRect().width();
				int h_scrn = smgr.getViewRect().height();
				if (drawn_w_page <= w_scrn)
					nvx = 0;
				if (drawn_h_page <= h_scrn)
					nvy = 0;
				int xmin = w_scrn - drawn_w_page - drawn_x_offs;
				int xmax = -drawn_x_offs;
				int ymin = h_scrn - drawn_h_page - drawn_y_offs;
				int ymax = -drawn_y_offs;
				if (nvx > 0 && xmax <= 0)
					nvx = 0;
				if (nvx < 0 && xmin >= 0)
					nvx = 0;
				if (nvy > 0 && ymax <= 0)
					nvy = 0;
				if (nvy < 0 && ymin >= 0)
					nvy = 0;
				if (nvx == 0 && nvy == 0)
					use_scroll = false;
			}
			if (!use_scroll) {
				if (cmd == Cmd.GoScrollDn || cmd == Cmd.GoScrollUp) {
					if (cmd == Cmd.GoScrollDn) 
						cmd = Cmd.GoScreenDn;
					if (cmd == Cmd.GoScrollUp) 
						cmd = Cmd.GoScreenUp;
				}
			}
		}
		if (use_scroll) {
			if (cmd == Cmd.GoScreenDn || cmd == Cmd.GoScrollDn) {
				return startScreenScroll(nvx, nvy, cmd);
			}
			if (cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp) {
				return startScreenScroll(nvx, nvy, cmd);
			}
		}
		// Outside BOOK mode page turns use the fling angle; BOOK falls through to onGotoAction's
		// fixed angles, and anything still unhandled goes to the activity.
		if (smgr.dmode != DisplayMode.BOOK) {
			if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn || cmd == Cmd.GoScrollDn) {
				return startPageAnimation(true, alpha);
			}
			if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp) {
				return startPageAnimation(false, alpha);
			}
		}
		if (onGotoAction(cmd))
			return true;
		frame.ract.onAction(this, cmd);
		return true;
	}
	
	/**
	 * Queues the scroll on the book surface and returns true at once, even when no transit is
	 * built. Scroll commands give free scrolling and all other commands are paged. The
	 * accumulators are zeroed after each run, and a built transit raises the frame rate.
	 */
	boolean startScreenScroll(final float velocityX, final float velocityY, final Cmd cmd) {
		frame.book_surface.queueEvent(new Runnable() {
			public void run() {
				boolean paged = cmd == Cmd.GoScrollDn || cmd == Cmd.GoScrollUp ? false : true;
				ScrollTransit scrl = null;
				float vx = velocityX;
				float vy = velocityY;
				ReaderViewState old_transit = frame.getReaderViewState(ReaderView.this);
				// PAGE scrolling starts only from a resting PageNoTransit. Limits allow 20 past
				// each page edge, narrowed to stay within count screens minus a 3 mm border and
				// the drag already done. Example: paged, view width 1000, border 30, no drag, x
				// offset -500 gives xmax = min(520, 970) = 520.
				if (smgr.dmode == DisplayMode.PAGE && old_transit instanceof PageNoTransit) {
					int border = 20;
					int count = 5;
					int w_scrn = smgr.getViewRect().width();
					int h_scrn = smgr.getViewRect().height();
					if (drawn_w_page <= w_scrn)
						vx = 0;
					if (drawn_h_page <= h_scrn)
						vy = 0;
					int xmax = 20;
					int ymax = 20;
					int xmin = w_scrn - drawn_w_page - border;
					int ymin = h_scrn - drawn_h_page - border;
					if (vx != 0 || vy != 0) {
						if (paged)
							count = 1; 
						else
							count = 5;
						int drawn_x = drawn_x_offs;
						int drawn_y = drawn_y_offs;
						border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3.0f, frame.ract.getResources().getDisplayMetrics());
						
						xmax = Math.min(xmax - drawn_x, count * w_scrn - border - scroll_accum_x);
						xmin = Math.max(xmin - drawn_x, border - count * w_scrn - scroll_accum_x);
						ymax = Math.min(ymax - drawn_y, count * h_scrn - border - scroll_accum_y);
						ymin = Math.max(ymin - drawn_y, border - count * h_scrn - scroll_accum_y);
						// When useCoverDisplay is set, the position jumps straight to the limit in
						// the fling direction instead of animating.
						if (ReaderContext.useCoverDisplay) {
							int nx = vx == 0 ? 0 : vx > 0 ? xmax : xmin;
							int ny = vy == 0 ? 0 : vy > 0 ? ymax : ymin;
							smgr.scrollCurrentPos(nx, ny);
							requestRender();
						} else {
						    scrl = new ScrollTransit(old_transit);
						    if (vx != 0)
								scrl.scrollX(vx, xmin, xmax);
							if (vy != 0)
								scrl.scrollY(vy, ymin, ymax);
							// Flings between 20 and 70 degrees off an axis move both axes
							// together, except when the page is within a fifth of the screen of
							// the border on the minor axis.
							int alpha = (int) (Math.atan2(vy, vx)  * 180.0 / Math.PI);
							alpha = Math.abs(alpha % 90);
							if (alpha > 20 && alpha < 70)
								scrl.scrollTogether(true);
							if (Math.abs(vx) >= Math.abs(vy)) {
								if (vy >= 0 && ymax < (h_scrn/5) )
									scrl.scrollTogether(false); // page is close to top border
								if (vy <= 0 && -ymin < (h_scrn/5) )
									scrl.scrollTogether(false); // page is close to bottom border
							}
							if (Math.abs(vy) >= Math.abs(vx)) {
								if (vx >= 0 && xmax < (w_scrn/5) )
									scrl.scrollTogether(false); // page is close to left border
								if (vx <= 0 && -xmin < (w_scrn/5) )
									scrl.scrollTogether(false); // page is close to right border
							}
						}						
					}
				}
				// SCROLL scrolling starts only from a resting ScrollNoTransit. Velocity is clamped
				// to at least half the maximum when paged and at least twice the minimum
				// otherwise. Travel is one screen minus a 3 mm border and the drag already done
				// when paged, or 100000 otherwise, and never more than 100 past the document edge.
				// Example, paged up: height 1000, border 30, no drag gives 970; with y_offs 500 it
				// is cut to 600.
				if (smgr.dmode == DisplayMode.SCROLL && old_transit instanceof ScrollNoTransit) {
					int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3.0f, frame.ract.getResources().getDisplayMetrics());
					int h_scrn = smgr.getViewRect().height();
					int decel = paged ? border : 100000;
					int count = paged ? 1 : 10;
					if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp) {
						if (vy > frame.ract.MAX_VELOCITY) vy = frame.ract.MAX_VELOCITY;
						if (paged) {
							if (vy < frame.ract.MAX_VELOCITY / 2) vy = frame.ract.MAX_VELOCITY / 2;
						} else {
							if (vy < frame.ract.MIN_VELOCITY * 2) vy = frame.ract.MIN_VELOCITY * 2;
						}
						ScrManager.ScrollView sv = smgr.getScrollView();
						int y_offs = -(int) sv.getOffsY();
						int sv_sect = sv.getSectNo();
						if (sv_sect != 0)
							y_offs -= smgr.getSectionsOffs(0, sv_sect);
						if (paged) 
							decel = count * h_scrn - decel - scroll_accum_y;
						if (decel > y_offs + 100) // must stop before document upper edge
							decel = y_offs + 100;
						if (decel > 0) 
							scrl = makeScrollTransit(paged, old_transit, vy, 0, decel);
					} else {
						if (vy < -frame.ract.MAX_VELOCITY) vy = -frame.ract.MAX_VELOCITY;
						if (paged) {
							if (vy > -frame.ract.MAX_VELOCITY / 2) vy = -frame.ract.MAX_VELOCITY / 2;
						} else {
							if (vy > -frame.ract.MIN_VELOCITY * 2) vy = -frame.ract.MIN_VELOCITY * 2;
						}
						if (paged)
							decel = border - count * h_scrn - scroll_accum_y;
						else
							decel = -100000;
						if (drawn_y_doc_dn + decel < h_scrn - 100)
							decel = h_scrn - 100 - drawn_y_doc_dn; // must stop before document lower edge
						// A transit is only built while the limit still points in the fling
						// direction: positive for up, negative for down.
						if (decel  < 0) 
							scrl = makeScrollTransit(paged, old_transit, vy, decel, 0);
					}
				}
				scroll_accum_x = 0;
				scroll_accum_y = 0;
				if (scrl != null) {
					frame.setRenderFPS(MAX_FPS, 2);
				}
			}
			
			// Free flings scale getAcceleration by the prf.gui.fling.accelerate setting: 0.4,
			// 0.65, 1.55 or 2.5 for xslow, slow, fast and xfast, and unchanged for any other
			// value; acceleration 1000 with slow gives 650.
			private ScrollTransit makeScrollTransit(boolean paged, ReaderViewState old_transit, float vy, int ymin, int ymax) {
				ScrollTransit scrl;
				if (paged) { // paged has its own static acceleration 
					scrl = new ScrollTransit(old_transit).scrollY(vy, ymin, ymax);
				} else {
					String acc_str = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.fling.accelerate");
					float acc = getAcceleration();
					if (acc_str.equals("xslow")) {
						acc *= 0.4f;
					} else if (acc_str.equals("slow")) {
						acc *= 0.65f;
					} else if (acc_str.equals("fast")) {
						acc *= 1.55f;
					} else if (acc_str.equals("xfast")) {
						acc *= 2.5f;
					}
					scrl = new ScrollTransit(old_transit).scrollY(vy, acc, ymin, ymax);
				}
				return scrl;
			}
		});
		return true;
	}

	/**
	 * Returns false without animating in SCROLL mode, with no current position, or while the page
	 * animation fragment is already started; otherwise the activity's result is returned.
	 */
	public boolean startPageAnimation(boolean forward, final int angle) {
		if (smgr.dmode == DisplayMode.SCROLL)
			return false;
		ScrPos from = smgr.getCurrPos();
		if (from == null)
			return false;
		ReaderActivity ract = frame.ract;
		if (ract.isFragmentStarted("page_animation_fragment"))
			return false;
		return ract.startAutonomousPageAnimation(from, forward, angle);
	}

}
