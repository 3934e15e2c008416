/*
 * A touch slider view that keeps a float progress clamped to the min..max range and draws it in
 * one of three modes. onMeasure, onDraw and progressAt all share thumbSize and inset the track by
 * half a thumb, so progressAt turns a touch point back into a value with the same geometry that
 * onDraw used to place the thumb. onTouchEvent starts tracking on down and changes progress only
 * once the finger has travelled more than half a thumb. An up without that movement flips the
 * checked state when the view is clickable. The checked and activated flags are merged into the
 * drawable state, and a stateful thumb follows that state.
 */
package net.lanlelin.ui.theme.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvevo.books.R;

/**
 * A slider over a value between min and max, drawn as a horizontal or vertical track or as an arc
 * (a wheel sector, for disk layouts), with a thumb. A tap without a drag toggles its checked state.
 */
public class Seeker extends View {

	/**
	 * Called from touch handling and from setProgress; onProgressChanged also fires for changes
	 * made in code, with fromUser false.
	 */
	public interface OnWheelChangeListener {
		void onCheckedChanged(View v, boolean checked);
		void onProgressChanged(View v, float progress, boolean fromUser);
		void onStartTrackingTouch(View v);
		void onStopTrackingTouch(View v);
	}

	/**
	 * Values for mode; onDraw and progressAt handle any value other than vertical or round as
	 * horizontal.
	 */
	public static final int MODE_HORIZONTAL = 0;
	public static final int MODE_VERTICAL = 1;
	public static final int MODE_ROUND = 2;

	/**
	 * min may exceed max: setProgress clamps between the smaller and the larger bound, and
	 * fraction still runs from min to max, so the track fills backwards, e.g. min 1, max 0,
	 * progress 0.25 gives fraction 0.75.
	 */
	private float min = 0, max = 1, progress = 0;
	/**
	 * Degrees, used only in round mode: the drawn arc starts at angleStart + anglePadding and
	 * sweeps angleSector − 2·anglePadding, e.g. start 90, sector 270, padding 15 draws from 105
	 * over 240.
	 */
	private float angleStart = 0, angleSector = 360, anglePadding = 0;
	private int mode = MODE_HORIZONTAL;
	/**
	 * tracking pairs each stop callback with a start; moved separates a drag past the slop from a
	 * tap, until the next down.
	 */
	private boolean checked, activated, tracking, moved;
	private float downX, downY;
	private Drawable thumb;
	private Drawable progress_drawable;
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint remainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arc = new RectF();
	private OnWheelChangeListener listener;

	public Seeker(Context context) {
		this(context, null);
	}

	public Seeker(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.wheelStyle);
	}

	public Seeker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float dp = context.getResources().getDisplayMetrics().density;
		// Defaults before attributes are read: black progress, grey remainder, 2 dp stroke.
		setProgressDrawableParams(0xff000000, 0xff808080, Math.round(2 * dp));
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Seeker, defStyle, 0);
		min = a.getFloat(R.styleable.Seeker_min, min);
		max = a.getFloat(R.styleable.Seeker_max, max);
		// The initial value falls back to min as just read from the attributes; it is not clamped
		// here.
		progress = a.getFloat(R.styleable.Seeker_initial, min);
		angleStart = a.getFloat(R.styleable.Seeker_angleStart, angleStart);
		angleSector = a.getFloat(R.styleable.Seeker_angleSector, angleSector);
		anglePadding = a.getFloat(R.styleable.Seeker_anglePadding, anglePadding);
		mode = a.getInt(R.styleable.Seeker_mode, mode);
		thumb = a.getDrawable(R.styleable.Seeker_thumbDrawable);
		// These feed getSuggestedMinimumWidth and getSuggestedMinimumHeight in onMeasure.
		setMinimumWidth(a.getDimensionPixelSize(R.styleable.Seeker_android_minWidth, 0));
		setMinimumHeight(a.getDimensionPixelSize(R.styleable.Seeker_android_minHeight, 0));
		a.recycle();
	}

	public void setOnWheelChangeListener(OnWheelChangeListener l) { listener = l; }
	public void setMin(float v) { min = v; invalidate(); }
	public void setMax(float v) { max = v; invalidate(); }
	public float getProgress() { return progress; }
	public void setAngleStart(float v) { angleStart = v; invalidate(); }
	public void setAngleSector(float v) { angleSector = v; invalidate(); }
	public float getAnglePadding() { return anglePadding; }
	public void setAnglePadding(float v) { anglePadding = v; invalidate(); }
	public boolean isViewActivated() { return activated; }

	public void setProgress(float v) {
		// Changes made in code are reported with fromUser false.
		setProgress(v, false);
	}

	public void setChecked(boolean on) {
		checked = on;
		refreshDrawableState();
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setViewActivated(boolean on) {
		activated = on;
		refreshDrawableState();
		invalidate();
	}

	public void setThumbDrawable(Drawable d) {
		thumb = d;
		invalidate();
	}

	/**
	 * A layer list with a background layer and a progress layer (ids android.R.id.background and
	 * android.R.id.progress), drawn along the track instead of the lines; the progress layer's
	 * level follows the progress.
	 */
	public void setProgressDrawable(Drawable d) {
		progress_drawable = d;
		invalidate();
	}

	public void setProgressDrawableParams(int progressColor, int remainColor, int sizePx) {
		progressPaint.setColor(progressColor);
		remainPaint.setColor(remainColor);
		// Both paints share width, stroke style and round caps; the width also sets the default
		// thumb size and the height of the progress drawable's band.
		for (Paint p : new Paint[] { progressPaint, remainPaint }) {
			p.setStrokeWidth(sizePx);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeCap(Paint.Cap.ROUND);
		}
		invalidate();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Two extra slots hold the checked and activated states merged below.
		int[] state = super.onCreateDrawableState(extraSpace + 2);
		if (checked)
			mergeDrawableStates(state, new int[] { android.R.attr.state_checked });
		if (activated)
			mergeDrawableStates(state, new int[] { android.R.attr.state_activated });
		return state;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (thumb != null && thumb.isStateful())
			thumb.setState(getDrawableState());
	}

	private void setProgress(float v, boolean fromUser) {
		// Bounds are ordered first so reversed min and max still clamp, e.g. min 10, max 0, v 12
		// gives 10; the listener is called even when the value does not change.
		float lo = Math.min(min, max), hi = Math.max(min, max);
		progress = v < lo ? lo : v > hi ? hi : v;
		invalidate();
		if (listener != null)
			listener.onProgressChanged(this, progress, fromUser);
	}

	/** The share of the range the progress covers, 0..1. */
	private float fraction() {
		// An empty range gives 0 instead of dividing by zero.
		return max == min ? 0 : (progress - min) / (max - min);
	}

	private int thumbSize() {
		// Without a thumb width the size is four stroke widths, e.g. a 2 dp stroke at density 2 is
		// 4 px, giving 16 px.
		return thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : Math.round(remainPaint.getStrokeWidth() * 4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is added across the thumb; horizontal asks for four thumbs of width and one of
		// height, vertical the reverse, round four of each.
		int ts = thumbSize() + getPaddingLeft() + getPaddingRight();
		int w = Math.max(getSuggestedMinimumWidth(), mode == MODE_VERTICAL ? ts : ts * 4);
		int h = Math.max(getSuggestedMinimumHeight(), mode == MODE_HORIZONTAL ? ts : ts * 4);
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int ts = thumbSize();
		// Half a thumb is kept inside the padding on every side so the thumb is never clipped at
		// either end of the track.
		float l = getPaddingLeft() + ts / 2f, t = getPaddingTop() + ts / 2f;
		float r = getWidth() - getPaddingRight() - ts / 2f, b = getHeight() - getPaddingBottom() - ts / 2f;
		float f = fraction(), cx, cy;
		if (mode == MODE_ROUND) {
			float start = angleStart + anglePadding, sweep = angleSector - 2 * anglePadding;
			// The arc is a circle of half the smaller inset side, centred in the view.
			float rad = Math.min(r - l, b - t) / 2;
			float mx = (l + r) / 2, my = (t + b) / 2;
			arc.set(mx - rad, my - rad, mx + rad, my + rad);
			canvas.drawArc(arc, start, sweep, false, remainPaint);
			canvas.drawArc(arc, start, sweep * f, false, progressPaint);
			// Canvas angles run clockwise from the positive x axis with y down, so cos and sin of
			// the end angle put the thumb on the arc.
			double a = Math.toRadians(start + sweep * f);
			cx = mx + (float) (rad * Math.cos(a));
			cy = my + (float) (rad * Math.sin(a));
		} else if (mode == MODE_VERTICAL) {
			cx = (l + r) / 2;
			// Vertical fills from the bottom: f 0 puts the thumb at b, f 1 at t.
			cy = b - (b - t) * f;
			canvas.drawLine(cx, t, cx, cy, remainPaint);
			canvas.drawLine(cx, cy, cx, b, progressPaint);
		} else {
			cy = (t + b) / 2;
			cx = l + (r - l) * f;
			if (progress_drawable != null) {
				// The band is two stroke widths tall around the track, at least 2 px.
				int h = Math.max(1, Math.round(remainPaint.getStrokeWidth()));
				progress_drawable.setBounds(Math.round(l), Math.round(cy) - h, Math.round(r), Math.round(cy) + h);
				// Drawable levels run 0..10000, so f 0.25 gives level 2500, set on the progress
				// layer when found, else on the whole drawable.
				Drawable pl = progress_drawable instanceof LayerDrawable
						? ((LayerDrawable) progress_drawable).findDrawableByLayerId(android.R.id.progress) : null;
				(pl != null ? pl : progress_drawable).setLevel(Math.round(f * 10000));
				progress_drawable.draw(canvas);
			} else {
				canvas.drawLine(l, cy, cx, cy, progressPaint);
				canvas.drawLine(cx, cy, r, cy, remainPaint);
			}
		}
		if (thumb != null) {
			thumb.setBounds(Math.round(cx - ts / 2f), Math.round(cy - ts / 2f), Math.round(cx + ts / 2f), Math.round(cy + ts / 2f));
			thumb.draw(canvas);
		} else {
			// progressPaint is stroked, so the fallback thumb is a ring of diameter ts.
			canvas.drawCircle(cx, cy, ts / 2f, progressPaint);
		}
	}

	/** The progress under a touch point. */
	private float progressAt(float x, float y) {
		int ts = thumbSize();
		float l = getPaddingLeft() + ts / 2f, t = getPaddingTop() + ts / 2f;
		float r = getWidth() - getPaddingRight() - ts / 2f, b = getHeight() - getPaddingBottom() - ts / 2f;
		float f;
		if (mode == MODE_ROUND) {
			float start = angleStart + anglePadding, sweep = angleSector - 2 * anglePadding;
			// Java's % keeps the sign, so the angle is wrapped twice into 0..360, e.g. −30 becomes
			// 330.
			double a = Math.toDegrees(Math.atan2(y - (t + b) / 2, x - (l + r) / 2)) - start;
			a = ((a % 360) + 360) % 360;
			f = sweep <= 0 ? 0 : (float) (a / sweep);
			// Past the sweep the value snaps to the nearer end: sweep 240 and angle 280 give 40 <
			// 80, so 1.
			if (f > 1) f = a - sweep < 360 - a ? 1 : 0;
		} else if (mode == MODE_VERTICAL)
			f = b == t ? 0 : (b - y) / (b - t);
		else
			f = r == l ? 0 : (x - l) / (r - l);
		// The fraction is clamped to 0..1 before it is mapped to the range, so a drag off the
		// track pins the value to min or max.
		return min + (max - min) * Math.max(0, Math.min(1, f));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled())
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			tracking = true;
			// Keeps a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null)
				listener.onStartTrackingTouch(this);
			return true;
		case MotionEvent.ACTION_MOVE:
			// The slop is the Manhattan distance over half a thumb, integer-divided, e.g. 8 px for
			// a 16 px thumb.
			if (Math.abs(ev.getX() - downX) + Math.abs(ev.getY() - downY) > thumbSize() / 2)
				moved = true;
			if (moved)
				setProgress(progressAt(ev.getX(), ev.getY()), true);
			return true;
		case MotionEvent.ACTION_UP:
			// A tap toggles only clickable views, then falls through so the stop callback still
			// fires.
			if (!moved) {
				if (isClickable()) {
					checked = !checked;
					refreshDrawableState();
					invalidate();
					if (listener != null)
						listener.onCheckedChanged(this, checked);
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Guards against a cancel arriving without a prior down.
			if (tracking && listener != null)
				listener.onStopTrackingTouch(this);
			tracking = false;
			return true;
		}
		// Other actions get the default View handling.
		return super.onTouchEvent(ev);
	}
}
