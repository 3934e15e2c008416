/*
 * Runs a single page turn in the reader as a short-lived state fragment. The two factory methods
 * put the direction, the source view id, the start point and the angle into the fragment
 * arguments, and `initFromArgs` copies them into fields. `onStart` calls `startAnimation`, which
 * works out the destination position for the current display mode. If no animation applies, it
 * jumps straight there; otherwise it queues `addPageAnimation` on the book surface, which picks a
 * transition by `anim_type` and puts it in the reader's view slot. `checkState` then ends the
 * state once that slot no longer holds a running transition.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.StateActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.PageTransitBase;
import com.cyvevo.bookviewer.scr.PageTransitCurl3D;
import com.cyvevo.bookviewer.scr.PageTransitOpen;
import com.cyvevo.bookviewer.scr.PageTransitPop;
import com.cyvevo.bookviewer.scr.PageTransitShift;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ShutterTransit;
import com.cyvevo.bookviewer.scr.ViewSlot;

import net.lanlelin.ui.theme.model.IFragmentCfg;

public final class PageAnimationState extends StateFragment {

	private static final IFragmentCfg config = new IFragmentCfg("page_animation_fragment");
	@Override final public IFragmentCfg getConfig() {return config;}

	private ProgressBar pbar;
	private boolean is_interactive, is_forward, is_canceled;
	private String anim_type;
	/**
	 * `x1`/`y1` hold the latest drag point from `setCurrentXY`; unlike the other values they are
	 * never written to the arguments.
	 */
	private int from_view_id, x0, y0, x1, y1, angle;

	/**
	 * Snaps an angle to the nearest quarter turn: [-45,45] gives 0, (-135,-45) gives -90, (45,135)
	 * gives 90, and everything else (including exactly ±135) gives 180. For example, 60 gives 90
	 * and -150 gives 180.
	 */
	private static int alignAngle(int angle) {
		return angle >= -45 && angle <= 45 ? 0 : angle > -135 && angle < -45 ? -90 :
			angle > 45 && angle < 135 ? 90 : 180;
	}
	/**
	 * A drag-driven turn always uses a snapped angle. `initFromArgs` is called here so the getters
	 * work before `onCreate` runs.
	 */
	public static PageAnimationState makeInteractiveInstance(ReaderActivity ract, ScrPos from,
			int x0, int y0, boolean forward, int angle) {
		angle = alignAngle(angle);
		Bundle args = new Bundle();
		args.putBoolean("interactive", true);
		args.putBoolean("forward", forward);
		args.putInt("from_view", from.smgr.reader.view_id);
		args.putInt("x0", x0);
		args.putInt("y0", y0);
		args.putInt("angle", angle);
		args.putString("anim_type", ract.prf_gui_anim_type);
		PageAnimationState fr = new PageAnimationState();
		fr.setArguments(args);
		fr.initFromArgs();
		return fr;
	}
	/**
	 * The angle stays unsnapped only when alignment is off, the type is neither "pop" nor "none",
	 * and the cover display is not in use. This instance stores no x0/y0.
	 */
	public static PageAnimationState makeAutonomousInstance(ReaderActivity ract, ScrPos from, boolean forward, int angle) {
		boolean align = ract.prf_gui_anim_align;
		if (!align && ("pop".equals(ract.prf_gui_anim_type) || "none".equals(ract.prf_gui_anim_type)))
			align = true;
		if (align || ReaderContext.useCoverDisplay)
			angle = alignAngle(angle);
		Bundle args = new Bundle();
		args.putBoolean("interactive", false);
		args.putBoolean("forward", forward);
		args.putInt("from_view", from.smgr.reader.view_id);
		args.putInt("angle", angle);
		args.putString("anim_type", ract.prf_gui_anim_type);
		PageAnimationState fr = new PageAnimationState();
		fr.setArguments(args);
		fr.initFromArgs();
		return fr;
	}

	/**
	 * Keys that are absent fall back to Bundle defaults, so an autonomous instance reads x0 and y0
	 * as 0.
	 */
	private void initFromArgs() {
		is_interactive = getArguments().getBoolean("interactive");
		is_forward = getArguments().getBoolean("forward");
		from_view_id = getArguments().getInt("from_view");
		x0 = getArguments().getInt("x0");
		y0 = getArguments().getInt("y0");
		angle = getArguments().getInt("angle");
		anim_type = getArguments().getString("anim_type");
	}
	/**
	 * Reads the arguments again because a recreated fragment does not get its fields back.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFromArgs();
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return pbar;
	}
	/**
	 * `startAnimation` returns true only when it queued an animation; a direct jump or a failure
	 * returns false, so the state leaves at once.
	 */
	@Override public void onStart() {
		super.onStart();
		if (!startAnimation(getReaderActivity()))
			exitNow();
	}
	@Override public void onDestroyView() {
		pbar = null;
		super.onDestroyView();
	}
	/**
	 * Closes the state if its UI is detached; otherwise it exits once the transition has finished.
	 */
	@Override public void checkState() {
		if (!isUiAdded())
			close();
		else
			exitIfComplete();
	}

	public boolean keepStateOnStop() {
		return false;
	}

	public int getAngle() {
		return angle;
	}
	/**
	 * Also acts as a poll: if the frame reports that no gesture is down, the interaction ends here
	 * as completed, not canceled.
	 */
	public boolean isInteractive() {
		if (is_interactive) {
			ReaderActivity ract = getReaderActivity();
			if (ract != null && !ract.frame.isGestireDown())
				stopInteraction(false);
		}
		return is_interactive;
	}
	public boolean isForward() {
		return is_forward;
	}
	public boolean isCanceled() {
		return is_canceled;
	}
	public int getInitialX() {
		return x0;
	}
	public int getInitialY() {
		return y0;
	}
	public int getCurrentX() {
		return x1;
	}
	public int getCurrentY() {
		return y1;
	}
	public void setCurrentXY(int x, int y) {
		x1 = x;
		y1 = y;
	}
	/**
	 * Also clears the flag in the arguments so a recreated fragment is not interactive. A repaint
	 * is requested even when nothing changed.
	 */
	synchronized public void stopInteraction(boolean cancel) {
		if (is_interactive) {
			is_canceled = cancel;
			is_interactive = false;
			getArguments().putBoolean("interactive", false);
		}
		getReaderActivity().frame.requestRepaint(true);
	}

	/**
	 * Turns the page by one step, or by two for a multi-column book spread. Scroll mode and a
	 * missing target position return false.
	 */
	public final boolean startAnimation(final StateActivity ract) {
		final ScrView reader = ReaderContext.findScrView(from_view_id);
		if (reader == null || reader.smgr.dmode == DisplayMode.SCROLL)
			return false;
		// calc destination ScrPos
		final ScrManager smgr = reader.smgr;
		ScrPos from = smgr.getTrgtPos();
		if (from == null) // nowhere to move
			return false;
		boolean release_foreground = false, keep_scale = false;
		final ScrPos to;
		final ReaderFrame frame = ract.frame;
		// With the document's scale lock on, page mode keeps the current zoom and only offsets the
		// new page.
		if (smgr.dmode == DisplayMode.PAGE && ReaderContext.getJniWrapper().getPropertyBool("doc.scale_lock_enable", false))
			keep_scale = true;
		// A background reader takes the next page, and the foreground reader is marked to be
		// released afterwards.
		if (smgr.dmode == DisplayMode.PAGE && !keep_scale && reader.getBackground() != null) {
			to = reader.getBackground().smgr.makeScrPos(from, is_forward ? 1 : -1);
			reader.getBackground().smgr.updateScrPos(to);
			release_foreground = true;
		} else if (smgr.dmode == DisplayMode.PAGE && !keep_scale && (smgr.dscale == DisplayScale.ORIGINAL || smgr.getScalePage() != 1f)) {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			params.displayMode = DisplayMode.PAGE;
			params.displayScale = smgr.dscale == DisplayScale.ORIGINAL ? DisplayScale.FIT_PAGE : smgr.dscale;
			params.scalePage = 1f;
			params.keep_others = true;
			int pageno = from.getPageNo() + (is_forward ? 1 : -1);
			float vert = 0, y_offs = 0;
			// Turning back at fit-width starts at the bottom of the page. Example: a 1000x1500
			// screen in an 800x1000 rect scales to h=1200, so y_offs=200, vert≈0.167, and the
			// position moves up by 200.
			if (!is_forward && params.displayScale == DisplayScale.FIT_WIDTH) {
				int sectno = from.getSectNo(), screno = from.getScreNo();
				int w = smgr.getScreenWidth(sectno, screno), h = smgr.getScreenHeight(sectno, screno);
				if (w > 0 && h > 0) {
					h = (int)(h * (float)frame.one_scrn_rect.width() / w);
					y_offs = h - frame.one_scrn_rect.height();
					if (y_offs < 0)
						y_offs = 0;
					vert = y_offs / h;
				}
			}
			params.init_location = "pbr:/visual?page=" + pageno + "&vert=" + vert;
			ReaderView rw = frame.createReaderView(params);
			if (rw == null)
				return false;
			to = rw.smgr.makeScrPos(from, is_forward ? 1 : -1);
			to.moveTo(0, -(int)y_offs);
			rw.smgr.updateScrPos(to);
			release_foreground = true;
		} else if (smgr.dmode == DisplayMode.PAGE) {
			int x_offs = 0, y_offs = 0;
			// Keeps the zoomed view aligned on the new page instead of resetting it to the origin.
			if (keep_scale || smgr.dscale == DisplayScale.FIT_WIDTH) {
				int sectno = from.getSectNo(), screno = from.getScreNo();
				int w = smgr.getScreenWidth(sectno, screno), h = smgr.getScreenHeight(sectno, screno);
				int aa = alignAngle(angle);
				// A sideways turn (±90) keeps the current x offset. A turn at angle 0 shifts by
				// the excess width, e.g. w=1200 on a 1080 screen gives -120.
				if (aa == -90 || aa == 90)
					x_offs = from.getXoffs();
				else if (aa == 0 && w > 0)
					x_offs = -(w - frame.full_scrn_rect.width());
				if (!is_forward && h > 0)
					y_offs = -(h - frame.full_scrn_rect.height());
				// A page narrower or shorter than the screen would give a positive offset;
				// clamping to 0 keeps it at the origin.
				if (x_offs > 0) x_offs = 0;
				if (y_offs > 0) y_offs = 0;
			}
			to = smgr.makeScrPos(from, is_forward ? 1 : -1);
			to.moveTo(x_offs, y_offs);
			smgr.updateScrPos(to);
			// With no offset, any pan left on the destination page view is cleared.
			if (x_offs == 0 && y_offs == 0) {
				ScrManager.PageView pv= smgr.getPageView(to.getSectNo(), to.getScreNo());
				if (pv != null) {
					pv.setOffsX(0f);
					pv.setOffsY(0f);
				}
			}
		} else if (smgr.dmode == DisplayMode.BOOK) {
			// A two-column spread moves two screens. Both ends are updated so the spread around
			// `from` is laid out too.
			if (smgr.drawn_as_multi_column)
				to = is_forward ? smgr.makeScrPos(from, 2) : smgr.makeScrPos(from, -2); 
			else
				to = smgr.makeScrPos(from, is_forward ? 1 : -1);
			smgr.updateScrPos(from);
			smgr.updateScrPos(to);
		} else {
			to = smgr.makeScrPos(from, is_forward ? 1 : -1);
			smgr.updateScrPos(to);
		}
		// With no animation type, or on the cover display, the turn is committed at once. The old
		// reader is released only if a new reader was made and either `from` had a background or
		// the destination uses another manager.
		if (ReaderContext.useCoverDisplay || anim_type == null || anim_type.length() == 0 || anim_type.equals("none")) {
			to.smgr.requestScrPos(to);
			to.smgr.setCurrentPos(to, true);
			ract.frame.clearReaderViewState(from.smgr.reader);
			if (release_foreground && (from.smgr.reader.getBackground() != null || to.smgr != from.smgr)) {
				from.smgr.reader.setBackground(null);
				from.smgr.release();
			}
			ViewSlot slot = ract.frame.getReaderViewSlot(from.smgr.reader);
			if (slot != null)
				slot.clear();
			to.smgr.reader.requestRenderIn( 35, true);
		} else {
			// Final copies for the runnable. The work runs on the book surface's queue, and
			// returning true keeps this state alive until the transition ends.
			final ScrPos ffrom = from;
			final ScrPos finto = to;
			final boolean rel_fg = release_foreground;
			frame.book_surface.queueEvent(new Runnable() {
				@Override public void run() {
					addPageAnimation(ffrom, finto, rel_fg);
				}
			});
			return true;
		}
		return false;
	}
	private boolean exitNow() {
		getReaderActivity().stopPageAnimation();
		return true;
	}
	/**
	 * Returns false while the source reader's slot still holds a transition. Otherwise it stops
	 * the page animation and returns true.
	 */
	private boolean exitIfComplete() {
		ScrView sv = ReaderContext.findScrView(from_view_id);
		if (sv == null || sv.smgr.dmode == DisplayMode.SCROLL)
			return exitNow();
		ReaderActivity ract = getReaderActivity();
		ReaderFrame frame = ract.frame;
		ViewSlot slot = frame.getReaderViewSlot(sv);
		if (slot == null)
			return exitNow();
		ReaderViewState rvs = slot.get();
		if (rvs == null || !rvs.isTransition())
			return exitNow();
		return false;
	}

	/**
	 * Runs on the book surface queue. It rejects destinations outside the document or equal to the
	 * source, chains onto a transition that is already running, or installs a new one.
	 */
	private boolean addPageAnimation(ScrPos from, ScrPos into, boolean release_foreground) {
		ReaderActivity ract = getReaderActivity();
		ReaderFrame frame = ract.frame;
		from.smgr.updateScrPos(from);
		into.smgr.updateScrPos(into);
		// Invalid destinations use `exitIfComplete`, not `exitNow`, so a turn already animating is
		// left to finish.
		if (into.isResolved() && (into.smgr.dmode == DisplayMode.PAGE
				|| into.smgr.dmode == DisplayMode.SCREEN
				|| into.smgr.dmode == DisplayMode.BOOK)) 
		{
			int sect = into.getSectNo();
			if (sect < 0)
				return exitIfComplete();
			int scrn = into.getScreNo();
			if (sect == 0 && scrn < 0)
				return exitIfComplete();
			if (sect >= into.smgr.num_doc_sections)
				return exitIfComplete();
			if (from.smgr == into.smgr && from.getSectNo() == sect && from.getScreNo() == scrn) 
				return exitIfComplete();
			if (into.getPageNo() < 0)
				return exitIfComplete();
			// Past the last screen of the last section once its layout is done, there is no
			// further page.
			if (into.smgr.isLastSectionLayoutDone() && sect == into.smgr.num_doc_sections-1 && scrn >= into.smgr.getSectionScreens(sect))
				return exitIfComplete();
			// For screened or paginated layouts, a matching section and screen counts as no move
			// even across different managers.
			if (from.isResolved()) {
				if (from.smgr.pagination == DisplayPagination.SCREENED && from.getSectNo() == sect && from.getScreNo() == scrn)
					return exitIfComplete();
				if (from.smgr.pagination == DisplayPagination.PAGINATED && from.getSectNo() == sect && from.getScreNo() == scrn)
					return exitIfComplete();
			}
		}
		ViewSlot slot = frame.getReaderViewSlot(from.smgr.reader);
		if (slot == null)
			return exitNow();
		// A turn that is already animating takes the new destination as one more queued page, so
		// quick repeated turns chain.
		if (slot.get() instanceof PageTransitBase) {
			PageTransitBase trn = (PageTransitBase)slot.get();
			trn.addPageTransit(into);
			return false;
		}
		// Some other transition, such as scaling, occupies the slot, so this turn is dropped.
		if (slot.get() != null && slot.get().isTransition())
			return exitNow();
		into.smgr.requestScrPos(into);
		PageTransitBase trn = null;
		DisplayMode dm =  from.smgr.dmode;
		if (dm == DisplayMode.BOOK && from.smgr.is_multi_column) {
			if ("pop".equals(anim_type) || "slide".equals(anim_type) || "open".equals(anim_type)) 
				new ShutterTransit(slot, new BookNoTransit(into), into, is_forward);
			else if ("curl3d".equals(anim_type)) {
				ScrPos from1 = from;
				// A forward curl in a two-column spread curls from the second page of the current
				// spread.
				if (from.smgr.dmode == DisplayMode.BOOK && from.smgr.drawn_as_multi_column && is_forward) {
					from1 = from.smgr.makeScrPos(from, 1);
					from1.smgr.updateScrPos(from1);
				}
				trn = new PageTransitCurl3D(this, from, from1, is_forward);
				trn.addPageTransit(into);
				slot.swap(trn);
			} else { // None animation
				into.smgr.setCurrentPos(into, true);
				frame.clearReaderViewState(from.smgr.reader);
				ract.stopPageAnimation();
			}
		} else {
			if (is_forward) {
				if ("pop".equals(anim_type))
					trn = new PageTransitPop(this, from, angle, true);
				else if ("slide".equals(anim_type))
					trn = new PageTransitShift(this, from, angle, true);
				else if ("open".equals(anim_type))
					trn = new PageTransitOpen(this, from, angle, true);
				else if ("curl3d".equals(anim_type)) {
					DisplayScale ds = from.smgr.dscale;
					// Curl is used only at fit-page or default scale with page scale 1; otherwise
					// it falls back to pop.
					if ((ds == DisplayScale.FIT_PAGE || ds == DisplayScale.DEFAULT) && from.smgr.getScalePage() == 1.0f) {
						trn = new PageTransitCurl3D(this, from, from, true);
					} else
						trn = new PageTransitPop(this, from, angle, true);
				}
			} else {
				if ("pop".equals(anim_type))
					trn = new PageTransitPop(this, from, angle, false);
				else if ("slide".equals(anim_type))
					trn = new PageTransitShift(this, from, angle, false);
				else if ("open".equals(anim_type))
					trn = new PageTransitOpen(this, from, angle, false);
				else if ("curl3d".equals(anim_type)) {
					DisplayScale ds = from.smgr.dscale;
					if ((ds == DisplayScale.FIT_PAGE || ds == DisplayScale.DEFAULT) && from.smgr.getScalePage() == 1.0f) {
						trn = new PageTransitCurl3D(this, from, from, false);
					} else
						trn = new PageTransitPop(this, from, angle, false);
				}
			}
			// An unknown `anim_type` leaves `trn` null, and the turn is committed directly as in
			// `startAnimation`.
			if (trn == null) { // no animation for this type
				into.smgr.setCurrentPos(into, true);
				frame.clearReaderViewState(from.smgr.reader);
				if (release_foreground && from.smgr.reader.getBackground() != null) {
					from.smgr.reader.setBackground(null);
					from.smgr.release();
				}
				ract.stopPageAnimation();
			} else {
				trn.release_foreground = release_foreground;
				trn.addPageTransit(into);
			}
			slot.swap(trn);
		}
		// Requests a 60 FPS render rate for the animation.
		frame.setRenderFPS(60, 2);
		return false;
	}
}
