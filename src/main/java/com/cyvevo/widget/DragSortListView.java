/*
 * Turns touch gestures into reorder and remove callbacks, without drawing any floating row. On a
 * down event, onInterceptTouchEvent hit-tests the touched row's remove view and then its drag
 * handle, and records the row in remove_from or drag_from. When there is no handle id, the
 * long-click listener records drag_from instead. onTouchEvent then reads those fields: on release
 * it reports a removal when the finger is still on the same remove view, or a drop at the row
 * under the finger. Both fields go back to INVALID_POSITION once used, so each gesture starts
 * clear.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cyvevo.books.R;

/**
 * A list whose rows the user reorders by dragging: a touch on a row's drag handle (or a long press
 * on a row, when the rows have no handle) picks it up, and letting go over another row drops it
 * there. A click on a row's remove view removes the row. The adapter hears of both when it is a
 * DropListener or RemoveListener.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        /**
         * Both are adapter positions; from and to are equal when the row is let go over itself.
         */
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener drop_listener;
    private RemoveListener remove_listener;
    /**
     * Resource ids read from the layout attributes; 0 means the rows have no such view, and a 0
     * handle id switches dragging to long press.
     */
    private int drag_handle_id, click_remove_id;
    private int drag_from = INVALID_POSITION;
    private int remove_from = INVALID_POSITION;
    /**
     * Reused by every hit test, so no Rect is made per touch.
     */
    private final Rect rect = new Rect();

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DragSortListView);
            drag_handle_id = a.getResourceId(R.styleable.DragSortListView_drag_handle_id, 0);
            click_remove_id = a.getResourceId(R.styleable.DragSortListView_click_remove_id, 0);
            a.recycle();
        }
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Declining leaves the long press to the list's normal handling.
                if (drag_handle_id != 0 || drop_listener == null)
                    return false;
                drag_from = position;
                // Shows the row as picked up.
                view.setPressed(true);
                return true;
            }
        });
    }

    public void setDropListener(DropListener l) { drop_listener = l; }
    public void setRemoveListener(RemoveListener l) { remove_listener = l; }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter that is neither interface leaves any listeners set earlier in place.
        super.setAdapter(adapter);
        if (adapter instanceof DropListener)
            setDropListener((DropListener) adapter);
        if (adapter instanceof RemoveListener)
            setRemoveListener((RemoveListener) adapter);
    }

    /** The view of the given id in a row, when the point lies on it. */
    private View hitChild(View row, int id, int x, int y) {
        View v = id != 0 ? row.findViewById(id) : null;
        if (v == null || v.getVisibility() != VISIBLE)
            return null;
        // getHitRect gives v's coordinates in its parent. The loop adds each ancestor's offset up
        // to the row, then the row's own, so the rect ends in list coordinates like x and y.
        // Example: a handle at (10, 5) in a layout at (200, 0) in a row at top 300 gives a rect
        // starting at (210, 305).
        v.getHitRect(rect);
        View p = (View) v.getParent();
        while (p != row && p != null) {
            rect.offset(p.getLeft(), p.getTop());
            p = (View) p.getParent();
        }
        rect.offset(row.getLeft(), row.getTop());
        return rect.contains(x, y) ? v : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX(), y = (int) ev.getY();
            int pos = pointToPosition(x, y);
            // Cleared on every down, so a stale position from an earlier gesture never fires.
            remove_from = INVALID_POSITION;
            if (pos != INVALID_POSITION) {
                View row = getChildAt(pos - getFirstVisiblePosition());
                // The remove view is tested first, so it wins where it overlaps the handle.
                if (remove_listener != null && hitChild(row, click_remove_id, x, y) != null) {
                    remove_from = pos;
                    // Intercepting sends the rest of the gesture to onTouchEvent, not to the row's
                    // children.
                    return true;
                }
                if (drop_listener != null && hitChild(row, drag_handle_id, x, y) != null) {
                    drag_from = pos;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (drag_from == INVALID_POSITION) {
            if (remove_from != INVALID_POSITION && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                int rx = (int) ev.getX(), ry = (int) ev.getY();
                int which = remove_from;
                remove_from = INVALID_POSITION;
                // Letting go anywhere but on the same row's remove view drops the removal without
                // a callback.
                if (remove_listener != null && pointToPosition(rx, ry) == which
                        && hitChild(getChildAt(which - getFirstVisiblePosition()), click_remove_id, rx, ry) != null) {
                    // A cancel sent to the list clears its pressed state and stops it treating the
                    // release as an item click.
                    super.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0));
                    remove_listener.remove(which);
                    return true;
                }
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_UP:
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            // Off the rows, a release above the list goes to row 0 and any other to the last row;
            // an empty list gives -1, which the check below skips.
            if (to == INVALID_POSITION)
                to = ev.getY() < 0 ? 0 : getCount() - 1;
            int from = drag_from;
            // Cleared before the callback, so the next gesture starts clean whatever the callback
            // does.
            drag_from = INVALID_POSITION;
            super.onTouchEvent(MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0));
            if (drop_listener != null && to >= 0)
                drop_listener.drop(from, to);
            return true;
        case MotionEvent.ACTION_CANCEL:
            drag_from = INVALID_POSITION;
            return super.onTouchEvent(ev);
        default:
            // Moves during a drag are swallowed, so the list neither scrolls nor selects.
            return true;
        }
    }
}
