package com.cyvevo.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Drags a captured child view of a parent horizontally and vertically, and settles it at a
 * position with a scroller. The owner feeds the drag itself (dragViewTo, releaseView) from its own
 * touch handling; the callback clamps positions and hears of moves, releases and state changes.
 */
public class ViewDragHelper {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    public static abstract class Callback {
        public void onViewDragStateChanged(int state) {}
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {}
        public void onViewCaptured(View capturedChild, int activePointerId) {}
        public void onViewReleased(View releasedChild, float xvel, float yvel) {}
        public int getViewHorizontalDragRange(View child) { return 0; }
        public int getViewVerticalDragRange(View child) { return 0; }
        public abstract boolean tryCaptureView(View child, int pointerId);
        public int clampViewPositionHorizontal(View child, int left, int dx) { return 0; }
        public int clampViewPositionVertical(View child, int top, int dy) { return 0; }
    }

    private final ViewGroup parent;
    private final Callback callback;
    private final Scroller scroller;
    private View captured;
    private int state = STATE_IDLE;

    private ViewDragHelper(ViewGroup parent, Callback cb) {
        this.parent = parent;
        this.callback = cb;
        this.scroller = new Scroller(parent.getContext());
    }

    public static ViewDragHelper create(ViewGroup forParent, Callback cb) {
        return new ViewDragHelper(forParent, cb);
    }

    public int getViewDragState() {
        return state;
    }

    private void setDragState(int st) {
        if (state != st) {
            state = st;
            callback.onViewDragStateChanged(st);
            if (st == STATE_IDLE)
                captured = null;
        }
    }

    /**
     * Takes the child for dragging, whatever tryCaptureView says.
     */
    public void captureChildView(View child, int activePointerId) {
        captured = child;
        callback.onViewCaptured(child, activePointerId);
        setDragState(STATE_DRAGGING);
    }

    /**
     * Moves the captured view by dx, dy to the clamped left, top.
     */
    public void dragViewTo(int left, int top, int dx, int dy) {
        if (captured == null)
            return;
        int oldLeft = captured.getLeft(), oldTop = captured.getTop();
        int l = dx != 0 ? callback.clampViewPositionHorizontal(captured, left, dx) : oldLeft;
        int t = dy != 0 ? callback.clampViewPositionVertical(captured, top, dy) : oldTop;
        moveTo(l, t);
    }

    private void moveTo(int l, int t) {
        int dx = l - captured.getLeft(), dy = t - captured.getTop();
        if (dx != 0)
            captured.offsetLeftAndRight(dx);
        if (dy != 0)
            captured.offsetTopAndBottom(dy);
        if (dx != 0 || dy != 0)
            callback.onViewPositionChanged(captured, l, t, dx, dy);
    }

    /**
     * Ends the drag with the given speed; the callback decides where the view settles.
     */
    public void releaseView(float xvel, float yvel) {
        if (captured == null)
            return;
        View v = captured;
        callback.onViewReleased(v, xvel, yvel);
        if (state == STATE_DRAGGING)
            setDragState(STATE_IDLE);
    }

    /**
     * Starts settling the captured view at left, top; false when it is already there.
     */
    public boolean settleCapturedViewAt(int left, int top, int xvel, int yvel) {
        return captured != null && startSettle(left, top);
    }

    public boolean smoothSlideViewTo(View child, int left, int top) {
        captured = child;
        return startSettle(left, top);
    }

    private boolean startSettle(int left, int top) {
        int dx = left - captured.getLeft(), dy = top - captured.getTop();
        if (dx == 0 && dy == 0) {
            scroller.abortAnimation();
            setDragState(STATE_IDLE);
            return false;
        }
        scroller.startScroll(captured.getLeft(), captured.getTop(), dx, dy, 256);
        setDragState(STATE_SETTLING);
        return true;
    }

    /**
     * Moves a settling view on; true while it is still settling.
     */
    public boolean continueSettling(boolean deferCallbacks) {
        if (state != STATE_SETTLING || captured == null)
            return false;
        boolean more = scroller.computeScrollOffset();
        moveTo(scroller.getCurrX(), scroller.getCurrY());
        if (more && scroller.getCurrX() == scroller.getFinalX() && scroller.getCurrY() == scroller.getFinalY()) {
            scroller.abortAnimation();
            more = false;
        }
        if (!more) {
            if (deferCallbacks)
                parent.post(new Runnable() { public void run() { setDragState(STATE_IDLE); } });
            else
                setDragState(STATE_IDLE);
        }
        return state == STATE_SETTLING && more;
    }
}
