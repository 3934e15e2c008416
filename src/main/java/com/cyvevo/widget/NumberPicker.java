/*
 * A TextView that holds an int within [min, max], shows it as its text and lets a vertical drag
 * change it. Every change goes through setValueInternal, which clamps the value, or wraps it for
 * user drags. It tells the value listener only when the number really changes. onTouchEvent turns
 * finger travel into whole line-height steps and reports the touch-scroll and idle states to the
 * scroll listener.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A number picker: shows the value between its min and max, with selection dividers above and
 * below; a vertical drag steps the value (up for more), one step per text line.
 */
public class NumberPicker extends TextView {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal, boolean fromUser);
    }

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        void onScrollStateChange(NumberPicker picker, int scrollState);
    }

    /**
     * All start at 0, so the picker shows "0" until a range and a value are set.
     */
    private int min, max, value;
    /**
     * Wrapping applies only to drag steps; setValue always clamps.
     */
    private boolean wrap = true;
    private int scroll_state = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * The y at which the last whole step was counted; leftover travel carries over to the next
     * move.
     */
    private float last_y;
    private Drawable divider;
    private OnValueChangeListener value_listener;
    private OnScrollListener scroll_listener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        // 8dp of padding, converted to pixels for this screen's density.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        setText(String.valueOf(value));
    }

    public void setOnValueChangedListener(OnValueChangeListener l) { value_listener = l; }
    public void setOnScrollListener(OnScrollListener l) { scroll_listener = l; }
    public void setWrapSelectorWheel(boolean on) { wrap = on; }
    public int getValue() { return value; }
    public int getMinValue() { return min; }
    public int getMaxValue() { return max; }

    public void setMinValue(int v) {
        min = v;
        // Keeps min <= max, then re-clamps the current value without wrapping. Example: with range
        // 0..10 at 2, setMinValue(5) gives value 5 and a listener call with fromUser false.
        if (max < min) max = min;
        setValue(value);
    }

    public void setMaxValue(int v) {
        max = v;
        if (min > max) min = max;
        setValue(value);
    }

    public void setValue(int v) {
        setValueInternal(v, false);
    }

    private void setValueInternal(int v, boolean fromUser) {
        // Wrapping jumps to the far end rather than counting around: with range 0..9 and value 1,
        // a drag of -3 steps gives -2, which becomes 9.
        if (v < min) v = wrap && fromUser ? max : min;
        if (v > max) v = wrap && fromUser ? min : max;
        int old = value;
        value = v;
        setText(String.valueOf(v));
        if (old != v && value_listener != null)
            value_listener.onValueChange(this, old, v, fromUser);
    }

    public void setSelectionDivider(Drawable d) {
        divider = d;
        invalidate();
    }

    /**
     * Takes the size, colour and face of the given text view.
     */
    public void copyTextStyle(TextView tv) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize());
        setTextColor(tv.getTextColors());
        setTypeface(tv.getTypeface());
    }

    /**
     * Stops a scroll in progress: the picker goes idle at its value.
     */
    public void doStop() {
        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * The listener hears transitions only, not repeats of the same state.
     */
    private void setScrollState(int st) {
        if (scroll_state != st) {
            scroll_state = st;
            if (scroll_listener != null)
                scroll_listener.onScrollStateChange(this, st);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets a disabled picker pass touches on to its parent.
        if (!isEnabled())
            return false;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            last_y = ev.getY();
            // Consuming the down is what brings the following moves here.
            return true;
        case MotionEvent.ACTION_MOVE:
            // At least 1, so the division below never divides by zero.
            float step = Math.max(1, getLineHeight());
            // Upward travel is positive, and the cast truncates toward zero. With a 40 px line,
            // moving up 90 px gives 2 steps and moving down 50 px gives -1.
            int steps = (int) ((last_y - ev.getY()) / step);
            if (steps != 0) {
                setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                // Moves the anchor only by the steps taken, so in the 90 px example 10 px carry
                // into the next move.
                last_y -= steps * step;
                setValueInternal(value + steps, true);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (divider != null) {
            // Drawables with no intrinsic height report -1, so at least 1 px is drawn.
            int h = Math.max(1, divider.getIntrinsicHeight());
            // The same drawable is drawn twice, once along the top edge and once along the bottom.
            divider.setBounds(0, 0, getWidth(), h);
            divider.draw(canvas);
            divider.setBounds(0, getHeight() - h, getWidth(), getHeight());
            divider.draw(canvas);
        }
    }
}
