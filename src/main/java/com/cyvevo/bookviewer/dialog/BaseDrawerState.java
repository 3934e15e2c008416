/*
 * Base for reader drawer states whose screen-wide content view slides in horizontally, from the
 * left or from the right when the "rtl" argument is set, and counts as open when its left edge
 * rests at 0. content_view, drawer_view and dragHelper must be set before onStart, which either
 * hands the drag to an ongoing reader gesture in interactive mode or animates the view open.
 * DragHelperCallback places the view by its left margin, fades the DrawerLayout backdrop, picks
 * the open or shut position on release and closes the state once it rests shut. The open flag is
 * static, so every drawer state shares it.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.widget.ViewDragHelper;

import java.util.List;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;

/**
 * Base class for drawer states whose content view slides in and out horizontally.
 */
public abstract class BaseDrawerState  extends StateFragment implements View.OnClickListener{
	View content_view;
	DrawerLayout drawer_view;
	ViewDragHelper dragHelper;
	ViewDragDetector drag_detector;
	protected int x0, y0, width;
	protected boolean is_interactive, is_rtl;

	/**
	 * Set from the view position whenever dragging stops, and cleared by close and setClosed.
	 */
	static boolean is_open; 

	public static void setClosed() {
		is_open = false;
	}

	protected void onDrawerOpen() {
	}

	protected void onDrawerClosed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		x0 = getArguments().getInt("x0", 0);
		y0 = getArguments().getInt("y0", 0);
		width = getActivity().getResources().getDisplayMetrics().widthPixels;
		is_rtl = getArguments().getBoolean("rtl", false);
		is_interactive = getArguments().getBoolean("interactive", false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on each start so the view width and drag limits follow screen size changes such
		// as rotation.
		width = getActivity().getResources().getDisplayMetrics().widthPixels;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content_view.getLayoutParams();
		if (lp.width != width || lp.height != FrameLayout.LayoutParams.MATCH_PARENT) {
			lp.width = width;
			lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
			content_view.requestLayout();
		}
		// Only a closed drawer is brought in: an interactive one is captured so applayDragBy moves
		// it with the finger, otherwise it animates to left 0.
		if (!is_open) {
			if (is_interactive)
				dragHelper.captureChildView(content_view, 0);
			else
				dragHelper.smoothSlideViewTo(content_view, 0, 0);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (drag_detector != null) {
			// Cancelling recycles the detector's VelocityTracker before the references go with the
			// view.
			drag_detector.cancel();
			drag_detector = null;
		}
		dragHelper = null;
		content_view = null;
		drawer_view = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void close() {
		is_open = false;
		super.close();
	}

	public boolean keepStateOnStop() {
		return false;
	}

	@Override
	public void checkState() {
		// A state whose UI is detached is closed; an attached one stops interaction once the
		// reader frame has no gesture down.
		if (!isUiAdded())
			close();
		else {
			ReaderActivity ract = getReaderActivity();
			if (ract != null && !ract.frame.isGestireDown() && isInteractive())
				stopInteraction(true);
		}
	}

	public void applayDragBy(int dx, int dy) {
		// Acts only after the view has been captured; the view moves by dx from its current left
		// edge and the callback clamps the result.
		if (dragHelper != null && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING)
			dragHelper.dragViewTo(content_view.getLeft() + dx, 0, dx, 0);
	}

	public void applayReleaseBy(float xvel, float yvel) {
		if (dragHelper != null && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING)
			dragHelper.releaseView(xvel, yvel);
	}

	public boolean isInteractive() {
		// Reading this ends interactive mode as a side effect when the reader frame has no gesture
		// down.
		if (is_interactive) {
			ReaderActivity ract = getReaderActivity();
			if (ract != null && !ract.frame.isGestireDown())
				stopInteraction(false);
		}
		return is_interactive;
	}

	public synchronized void stopInteraction(boolean cancel) {
		if (is_interactive) {
			is_interactive = false;
			// The argument is cleared too, so a recreated fragment does not restart in interactive
			// mode.
			getArguments().putBoolean("interactive", false);
		}
		ReaderActivity ract = getReaderActivity();
		if (ract != null)
			ract.frame.requestRepaint(true);
	}

	/**
	 * Callback that is called in backPressed() method. Passes the back press to child UI fragments.
	 * <p>
	 * 
	 * @return true if the backPressed is intercepted, false in other way
	 */
	@Override
	public boolean interceptBackPressed() {
		boolean consumed = false;
		List<Fragment> list = getChildFragmentManager().getFragments();
		if (list != null)
			for (Fragment fr : list) {
				if (fr instanceof IAndroidUiFragment) {
					// Using |= lets every child UI fragment see the back press even after one has
					// consumed it.
					consumed |= ((IAndroidUiFragment) fr).interceptBackPressed();
				}
			}
		return consumed;
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		// Both buttons slide the view fully out; the state itself closes when the drag state turns
		// idle.
		if (view_id == R.id.btn_close || view_id == R.id.cmd_cancel)
			dragHelper.smoothSlideViewTo(content_view, is_rtl ? width : -width, 0);
	}

	/*
	 * ======================== Inner classes ========================
	 */

	class ViewDragDetector implements View.OnTouchListener {
		/**
		 * Squared touch slop, compared with dx*dx+dy*dy so no square root is needed.
		 */
		private final float TOUCH_SLOP2;
		private VelocityTracker mVelocityTracker;
		private int mMaxVelocity;
		private boolean is_tracking;
		private float prevX, prevY;

		ViewDragDetector(Context context) {
			ViewConfiguration configuration = ViewConfiguration.get(context);
			final float ts = configuration.getScaledTouchSlop();
			TOUCH_SLOP2 = ts * ts;
			mMaxVelocity = configuration.getScaledMaximumFlingVelocity();
		}

		void cancel() {
			is_tracking = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (mVelocityTracker == null)
				mVelocityTracker = VelocityTracker.obtain();
			// The velocity tracker gets a copy placed at raw screen coordinates, because the
			// touched view moves during the drag.
			MotionEvent vtev = MotionEvent.obtain(ev);
			vtev.setLocation(ev.getRawX(), ev.getRawY());
			mVelocityTracker.addMovement(vtev);
			vtev.recycle();
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				prevX = ev.getRawX();
				prevY = ev.getRawY();
				is_tracking = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				is_tracking = false;
				// Ending a drag consumes the release so the touched view does not treat it as a
				// click; velocity is in pixels per second, capped at the maximum fling speed.
				if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
					float xvel = 0, yvel = 0;
					if (mVelocityTracker != null) {
						mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
						xvel = mVelocityTracker.getXVelocity();
						yvel = mVelocityTracker.getYVelocity();
						mVelocityTracker.recycle();
						mVelocityTracker = null;
					}
					dragHelper.releaseView(xvel, yvel);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (is_tracking) {
					float dx = ev.getRawX() - prevX, dy = ev.getRawY() - prevY;
					float dist = dx * dx + dy * dy;
					// Capture starts only once the finger passes the touch slop; later moves then
					// take the dragging branch.
					if (dist > TOUCH_SLOP2) {
						dragHelper.captureChildView(content_view, 0);
						is_tracking = false;
						return true;
					}
				}
				else if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
					// Only whole pixels are applied and prevX advances by that amount, so
					// fractions carry into later moves.
					int dx = (int) (ev.getRawX() - prevX);
					if (dx != 0) {
						prevX += dx;
						dragHelper.dragViewTo(content_view.getLeft() + dx, 0, dx, 0);
					}
					return true;
				}
				break;
			}
			return false;
		}
	}

	class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// The helper never captures on its own; capture happens only through explicit
			// captureChildView calls.
			return false;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return child == content_view ? width : 0;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Keeps the left edge in [-width, 0], or [0, width] for rtl; with width 1080, left 200
			// becomes 0 and left -1500 becomes -1080.
			return is_rtl ? Math.max(0, Math.min(left, width)) : Math.max(-width, Math.min(left, 0));
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			if (content_view != null) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) content_view.getLayoutParams();
				// The backdrop alpha is the visible fraction of the view, so left -540 of width
				// 1080 gives 0.5.
				lp.setMargins(left, 0, 0, 0);
				if (is_rtl)
					drawer_view.setBackgroundAlpha((float) (width - left) / width);
				else
					drawer_view.setBackgroundAlpha((float) (width + left) / width);
			}
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int dest;
			if (is_rtl) {
				// An open drawer stays open only while within a fifth of the width of its rest
				// position, while an opening one needs just a third in, and any nonzero velocity
				// decides by its direction; with width 1000 left-to-right, opening with right edge
				// 400 settles open, closing with right edge 790 settles shut.
				if (is_open) {
					if (xvel < 0 || (xvel == 0 && releasedChild.getLeft() < width / 5))
						dest = 0;
					else
						dest = width;
				}
				else {
					if (xvel < 0 || (xvel == 0 && releasedChild.getLeft() < width * 2 / 3))
						dest = 0;
					else
						dest = width;
				}
			}
			else {
				if (is_open) {
					if (xvel > 0 || (xvel == 0 && releasedChild.getRight() > width * 4 / 5))
						dest = 0;
					else
						dest = -width;
				}
				else {
					if (xvel > 0 || (xvel == 0 && releasedChild.getRight() > width / 3))
						dest = 0;
					else
						dest = -width;
				}
			}
			// A needed settle animation runs through DrawerLayout.computeScroll; if the view
			// already sits at dest, interaction stops at once.
			if (dragHelper.settleCapturedViewAt(dest, 0, (int) xvel, 0))
				ViewCompat.postInvalidateOnAnimation(releasedChild);
			else
				stopInteraction(releasedChild.getLeft() != 0);
		}

		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE) {
				content_view.requestLayout();
				// The cancel button gets the detector only while open, so a drag starting on it
				// can pull the drawer shut.
				is_open = content_view.getLeft() == 0;
				final View cancel_view = content_view.findViewById(R.id.cmd_cancel);
				if (cancel_view != null)
					cancel_view.setOnTouchListener(is_open ? drag_detector : null);
				if (!is_open) {
					close();
					onDrawerClosed();
				}
				else
					onDrawerOpen();
			}
			if (drawer_view != null)
				drawer_view.invalidate();
		}

	}

	class DrawerLayout extends FrameLayout {

		DrawerLayout(Context context) {
			super(context);
			// Translucent black backdrop, starting fully transparent.
			ColorDrawable dr = new ColorDrawable(0x80000000);
			dr.setAlpha(0);
			setBackgroundDrawable(dr);
		}

		@Override
		public void computeScroll() {
			// Advances a settle animation one frame and schedules the next until it finishes.
			if (dragHelper != null && dragHelper.continueSettling(true))
				ViewCompat.postInvalidateOnAnimation(this);
		}

		void setBackgroundAlpha(float alpha) {
			// Clamped to [0, 1] and scaled to 0..255, so 0.5 becomes 128.
			if (alpha < 0)
				alpha = 0;
			if (alpha > 1)
				alpha = 1;
			Drawable dr = getBackground();
			if (dr != null)
				dr.setAlpha(Math.round(alpha * 255));
		}
	}

}
