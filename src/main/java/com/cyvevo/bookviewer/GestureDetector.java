/*
 * Turns Android touch events into higher-level callbacks on a GestureListener: tap, double tap,
 * show press, long press, scroll, fling, two-finger scale and drawn multi-stroke gestures.
 * onTouchEvent first records every pointer into a FingerTrackSet through addMovement, then drives
 * a State machine through setState, which also runs each state's cleanup and drops pending timers.
 * Show press, long press and the delayed single tap are posted to a main-looper Handler, and each
 * acts only if the state still matches when it arrives. Feature flags switch features on, a
 * preferred feature changes how scaling and gesture recognition compete, and a forced feature
 * bypasses the usual slop thresholds until the touch sequence ends. Recognized gestures are built
 * from the finger tracks and delivered later through the same handler.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cyvevo.books.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

final class GestureDetector {
	private static final String TAG = "gestures";

	/**
	 * Also the growth step for a track's point arrays, and NUM_TRACK / NUM_PAST gives the 10
	 * initial slots of FingerTrackSet.
	 */
	private static final int NUM_TRACK = 100;	// capacity of track point arrays
	private static final int NUM_PAST = 10;		// capacity of the ring buffer of recent points
	private static final int MESSAGE_SHOW_PRESS = 1;
	private static final int MESSAGE_LONG_PRESS = 2;
	private static final int MESSAGE_DOUBLE_TAP = 3;
	private static final int MESSAGE_GESTURE = 4;
	/**
	 * computeCurrentVelocity uses only ring samples no older than this many milliseconds before
	 * the newest one.
	 */
	private static final int MAX_AGE_MILLISECONDS = 200;
	/**
	 * addPoint opens a new ring slot only when more than this many milliseconds have passed or the
	 * finger moved more than 3 px on an axis.
	 */
	private static final int MIN_AGE_MILLISECONDS = 5;
	/**
	 * Minimum age in ms of the first scaling finger before tryStartScaling commits to
	 * STATE_SCALING: 100 when scaling is preferred, 200 when nothing competes, 300 when gestures
	 * or another preference compete.
	 */
	private static final int MIN_SCALE_AGE_PREFEARED = 100;
	private static final int MIN_SCALE_AGE_NORMAL = 200;
	private static final int MIN_SCALE_AGE_COMPETITIVE = 300;

	enum Feature {
		NONE,
		LONG_PRESS,
		DOUBLE_TAP,
		SELECT_TXT,
		SCROLL,
		SCALE,
		GESTURE,
		TOUCHLESS
	}

	/**
	 * STATE_CANCEL makes the rest of a touch sequence inert: movement is not recorded and no
	 * callbacks fire until ACTION_UP or ACTION_CANCEL returns to STATE_IDLE.
	 */
	enum State {
		STATE_IDLE,						// start / finish state
		STATE_DOWN_SINGLE,				// after first single press
		STATE_DOWN_SHOWN,				// single press with notification sent
		STATE_DOWN_UP_SINGLE,			// after finger up while double tapping
		STATE_DOWN_MOVE_SINGLE,			// after first single press and some finger movement
		STATE_DOWN_MULTI,				// multiple fingers pressed 
		STATE_SCALING,					// scaling two fingers
		STATE_GESTURING,				// tracking gesture
		STATE_CANCEL,					// cancel state
	}

	private final Context context;
	/**
	 * Bound to the main looper; carries the MESSAGE_* timers and gesture results.
	 */
	private final Handler mHandler;
	private final GestureListener mListener;
	
	/**
	 * Clamped in the constructor so unusual system settings cannot make taps or long presses too
	 * fast or too slow.
	 */
	private final int LONGPRESS_TIMEOUT;
	private final int TAP_TIMEOUT;
	private final int DOUBLE_TAP_TIMEOUT;
	public final int TOUCH_SLOP;	// moving beyond this is scroll  
	private final int DOUBLE_TAP_SLOP;	// distance between two taps of double tap must be less than this
	private final int MIN_FLING_VELOCITY; // velocity less than this is ignored
	private final int MAX_FLING_VELOCITY; // velocity more than this is truncated

	private boolean msIsLongpressEnabled;
	private boolean msIsDoubleTapEnabled;
	private boolean msIsSelectTxtEnabled;
	private boolean msIsScrollingEnabled;
	private boolean msIsScalingEnabled;
	private boolean msIsGesturingEnabled;
	private boolean msIsTouchlessEnabled;
	private Feature msPrefearedFeature = Feature.NONE;
	private Feature msForcedFeature = Feature.NONE;

	/**
	 * Down position and time of the current touch sequence, reported to the tap, scroll and fling
	 * callbacks; zeroed by a cancel.
	 */
	private int msDnEventX;
	private int msDnEventY;
	private long msDnEventTime;
	/**
	 * NaN after up, cancel or a pointer-up in multi-touch, so the next ACTION_MOVE does not add a
	 * jump from a stale position.
	 */
	private float msLastMotionX;
	private float msLastMotionY;
	private float msAccumulatedMotionX;	// movement not yet reported through onScroll
	private float msAccumulatedMotionY;
	/**
	 * Up time of the first tap, compared with the second down in isConsideredDoubleTap.
	 */
	private long msUpEventTime;
	private State state;
	/**
	 * True once the listener accepted onScrollStart; gates onScroll and, together with forced
	 * scroll, onScrollEnd.
	 */
	private boolean scrollStarted;

	private FingerTrackSet tracks = new FingerTrackSet();

	/**
	 * Pointer ids of the finger pair being scaled, -1 when a slot is free.
	 */
	private int sclFingerId0 = -1;
	private int sclFingerId1 = -1;
	/**
	 * True while a multi-finger touch that began as a single-finger touch may still become a
	 * scale.
	 */
	private boolean sclDetecting;
	/**
	 * True once onScaleBegin was accepted, so stopScaling sends onScaleEnd only for a scale that
	 * really began.
	 */
	private boolean sclScaleBegin;
	

	public GestureDetector(Context context, GestureListener listener) 
	{
		this.context = context;
		mHandler = new GestureHandler(context);
		mListener = listener;

		// Checked after the handler exists; all features except TOUCHLESS start enabled.
		if (mListener == null) {
			throw new NullPointerException("OnGestureListener must not be null");
		}
		
		msIsLongpressEnabled = true;
		msIsDoubleTapEnabled = true;
		msIsSelectTxtEnabled = true;
		msIsScrollingEnabled = true;
		msIsScalingEnabled = true;
		msIsGesturingEnabled = true;
		msPrefearedFeature = Feature.NONE;
		msForcedFeature = Feature.NONE;


		// For example a long press timeout of 2000 becomes 1000, and a tap timeout of 100 becomes
		// 150.
		LONGPRESS_TIMEOUT = clampToRange(300, 1000, ViewConfiguration.getLongPressTimeout());
		TAP_TIMEOUT = clampToRange(150, 250, ViewConfiguration.getTapTimeout());
		DOUBLE_TAP_TIMEOUT = clampToRange(250, 400, ViewConfiguration.getDoubleTapTimeout());

		ViewConfiguration configuration = ViewConfiguration.get(context);
		TOUCH_SLOP = configuration.getScaledTouchSlop();
		DOUBLE_TAP_SLOP = configuration.getScaledDoubleTapSlop();
		// Doubled, so slower releases are zeroed in computeCurrentVelocity and produce no onFling.
		MIN_FLING_VELOCITY = configuration.getScaledMinimumFlingVelocity() * 2;
		MAX_FLING_VELOCITY = configuration.getScaledMaximumFlingVelocity();
		state = State.STATE_IDLE;
	}

	
	/**
	 * Returns a new array of length len holding the overlapping prefix; any extra slots stay 0 or
	 * null. Used to grow arrays.
	 */
	private static float[] copyOf(float[] arr, int len)
	{
		float[] tmp = new float[len];
		System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
		return tmp;
	}

	private static int[] copyOf(int[] arr, int len)
	{
		int[] tmp = new int[len];
		System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
		return tmp;
	}

	private static FingerTrack[] copyOf(FingerTrack[] arr, int len)
	{
		FingerTrack[] tmp = new FingerTrack[len];
		System.arraycopy(arr, 0, tmp, 0, Math.min(arr.length, tmp.length));
		return tmp;
	}

	private synchronized void setOrigDownEvent(MotionEvent ev) 
	{
		// A null event resets the down data, as the cancel path needs.
		if (ev != null) {
			msDnEventTime = ev.getDownTime();
			msDnEventX = (int) ev.getX();
			msDnEventY = (int) ev.getY();
		} 
		else {
			msDnEventTime = 0;
			msDnEventX = 0;
			msDnEventY = 0;
		}
	}

	/**
	 * Each target state runs its own cleanup rather than a plain assignment: IDLE retires the
	 * tracks and ends scaling, CANCEL resets timers, tracks, down position and motion, the
	 * single-finger states drop timers that movement makes stale.
	 */
	private void setState(State st)
	{
		if (st == State.STATE_IDLE) {
			tracks.clear();
			stopScaling(true);
			scrollStarted = false;
			// Only leaving a non-idle state notifies onTouchIdle and clears the forced feature, so
			// a feature forced while idle survives until the touch sequence that uses it ends.
			if (state != State.STATE_IDLE) {
				mHandler.removeMessages(MESSAGE_SHOW_PRESS);
				mHandler.removeMessages(MESSAGE_LONG_PRESS);
				mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
				state = State.STATE_IDLE;
				msForcedFeature = Feature.NONE;
				mListener.onTouchIdle(this);
			}
		}
		else if (st == State.STATE_CANCEL) {
			msForcedFeature = Feature.NONE;
			stopScaling(true);
			scrollStarted = false;
			mHandler.removeMessages(MESSAGE_SHOW_PRESS);
			mHandler.removeMessages(MESSAGE_LONG_PRESS);
			mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
			tracks.clear();
			setOrigDownEvent(null);
			// NaN marks that no previous position exists for movement accumulation.
			msLastMotionX = Float.NaN;
			msLastMotionY = Float.NaN;
			msAccumulatedMotionY = 0f;
			msAccumulatedMotionX = 0f;
			state = State.STATE_CANCEL;
		}
		else if (st == State.STATE_DOWN_SINGLE) {
			stopScaling(true);
			state = State.STATE_DOWN_SINGLE;
		}
		else if (st == State.STATE_DOWN_MULTI) {
			// Scale detection is armed only when a second finger joins a single-finger touch; from
			// any other state it stays off.
			sclDetecting = state == State.STATE_DOWN_SINGLE 
						|| state == State.STATE_DOWN_SHOWN 
						|| state == State.STATE_DOWN_MOVE_SINGLE;
			state = State.STATE_DOWN_MULTI;
		}
		else if (st == State.STATE_DOWN_UP_SINGLE) {
			// The first tap's tracks are retired so the second tap starts fresh ones.
			tracks.clear();
			stopScaling(true);
			scrollStarted = false;
			state = State.STATE_DOWN_UP_SINGLE;
		}
		else if (st == State.STATE_DOWN_SHOWN) {
			// MESSAGE_LONG_PRESS stays pending, because a long press fires only from
			// STATE_DOWN_SHOWN.
			mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
			mHandler.removeMessages(MESSAGE_SHOW_PRESS);
			state = State.STATE_DOWN_SHOWN;
		}
		else if (st == State.STATE_DOWN_MOVE_SINGLE) {
			// Once the finger moved, the press can no longer become a show press, long press or
			// tap.
			mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
			mHandler.removeMessages(MESSAGE_SHOW_PRESS);
			mHandler.removeMessages(MESSAGE_LONG_PRESS);
			state = State.STATE_DOWN_MOVE_SINGLE;
		}
		else if (st == State.STATE_SCALING) {
			// Clearing sclDetecting keeps ACTION_MOVE and ACTION_POINTER_DOWN from calling
			// tryStartScaling again during this scale.
			sclDetecting = false;
			state = State.STATE_SCALING;
		}
		else {
			Log.wtf(TAG, "unknown state: %s", st);
		}
	}

	/**
	 * Expects min <= max; values inside the range pass through unchanged.
	 */
	private static int clampToRange(int min, int max, int val) 
	{
		return val < min ? min : val > max ? max : val;
	}

	
	public void setFeature(Feature feature, boolean on) 
	{
		// NONE reaches the default branch and changes nothing.
		switch (feature) {
		case LONG_PRESS:
			msIsLongpressEnabled = on;
			break;
		case DOUBLE_TAP:
			msIsDoubleTapEnabled = on;
			break;
		case SELECT_TXT:
			msIsSelectTxtEnabled = on;
			break;
		case SCROLL:
			msIsScrollingEnabled = on;
			break;
		case SCALE:
			msIsScalingEnabled = on;
			break;
		case GESTURE:
			msIsGesturingEnabled = on;
			break;
		case TOUCHLESS:
			msIsTouchlessEnabled = on;
			break;
		default:
			break;
		}
	}

	public boolean isFeatureEnabled(Feature feature) 
	{
		switch (feature) {
		case LONG_PRESS:
			return msIsLongpressEnabled;
		case DOUBLE_TAP:
			return msIsDoubleTapEnabled;
		case SELECT_TXT:
			return msIsSelectTxtEnabled;
		case SCROLL:
			return msIsScrollingEnabled;
		case SCALE:
			return msIsScalingEnabled;
		case GESTURE:
			return msIsGesturingEnabled;
		case TOUCHLESS:
			return msIsTouchlessEnabled;
		}
		return false;
	}

	/**
	 * Also enables the feature. The preference lowers the scale age threshold for SCALE and skips
	 * the straight-swipe check in tryDetectGesture for GESTURE; NONE clears it.
	 */
	public void setFeaturePrefeared(Feature feature)
	{
		setFeature(feature, true);
		msPrefearedFeature = feature;
	}

	public Feature getFeaturePrefeared()
	{
		return msPrefearedFeature;
	}

	
	/** 
	 * Forces to scroll flow to scroll early, not waiting for TOUCH_SLOP
	 * @param feature forced feature, null means none
	 * @param cancel_current cancels the active state first
	 */
	public void setFeatureForced(Feature feature, boolean cancel_current) 
	{
		if (feature == null)
			feature = Feature.NONE;

		// CANCEL drops timers, tracks and down position, IDLE then notifies onTouchIdle and clears
		// the forced feature, so the assignment must come after both.
		if (cancel_current) {
			setState(State.STATE_CANCEL);
			setState(State.STATE_IDLE);
		}
		// SCROLL and SELECT_TXT start scrolling on the down event, SCALE enters scaling as soon as
		// a pair begins, GESTURE allows gesture recognition even when gestures are disabled, and
		// any other value blocks scaling, gestures and fling.
		msForcedFeature = feature;
	}

	public Feature getFeatureForced() 
	{
		return msForcedFeature;
	}
	
	/**
	 * A pressed finger turns into a moved one, so no tap, show press or long press follows; while
	 * waiting for a second tap, the first tap is dropped without onSingleTap.
	 */
	public void cancelTap() {
		if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN)
			setState(State.STATE_DOWN_MOVE_SINGLE);
		else if (state == State.STATE_DOWN_UP_SINGLE)
			setState(State.STATE_IDLE);
	}

	/**
	 * Performs the same transitions as cancelTap.
	 */
	public void cancelSwipe() {
		if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN)
			setState(State.STATE_DOWN_MOVE_SINGLE);
		else if (state == State.STATE_DOWN_UP_SINGLE)
			setState(State.STATE_IDLE);
	}

	/**
	 * Shifts by one full turn, e.g. -200 becomes 160 and 270 becomes -90; inputs must lie within
	 * [-540, 540] to end in [-180, 180].
	 */
	private int normalizeAngle(int angle) 
	{
		if (angle < -180) {
			angle += 360;
		}
		if (angle > 180) {
			angle -= 360;
		}

		return angle;
	}

	/**
	 * abort is passed to onScaleEnd: true on cancel paths, false when scaling ends by the fingers
	 * lifting.
	 */
	private void stopScaling(boolean abort) 
	{
		sclDetecting = false;
		sclFingerId0 = -1;
		sclFingerId1 = -1;
		if (sclScaleBegin) {
			sclScaleBegin = false;
			mListener.onScaleEnd(this, abort);
		}
	}
	
	/**
	 * Requires STATE_DOWN_MULTI with detection armed, otherwise throws. Finds the first pair of
	 * alive tracks where at least one finger left its slop, asks onScaleBegin with their newest
	 * positions, then commits to STATE_SCALING when forced or when the first finger is old enough;
	 * otherwise it is retried on the next move.
	 */
	private void tryStartScaling(MotionEvent ev) 
	{
		if (state != State.STATE_DOWN_MULTI || !sclDetecting)
			throw new IllegalStateException();

		// Without forced scaling, disabled scaling returns while leaving detection armed, whereas
		// another forced feature ends detection.
		if (msForcedFeature != Feature.SCALE) {
			if (!msIsScalingEnabled)
				return;
			if (msForcedFeature != Feature.NONE) {
				stopScaling(true);
				return;
			}
		}
			
		if (sclDetecting && ev.getPointerCount() >= 2) {
			// A lifted finger or fewer than two alive tracks ends detection, except under forced
			// scaling, where it just waits.
			if (tracks.backupCount != 0 || tracks.aliveCount < 2) {
				if (msForcedFeature == Feature.SCALE)
					return;
				stopScaling(true);
				return;
			}

			FingerTrack tr0 = null;
			FingerTrack tr1 = null;
			// Stored ids can belong to tracks that no longer exist, which frees the slot and
			// triggers a new pair search.
			if (sclFingerId0 >= 0) {
				tr0 = tracks.find(sclFingerId0);
				if (tr0 == null) {
					sclFingerId0 = -1;
				}
			}
			if (sclFingerId1 >= 0) {
				tr1 = tracks.find(sclFingerId1);
				if (tr1 == null) {
					sclFingerId1 = -1;
				}
			}
			if (!sclScaleBegin || tr0 == null || tr1 == null) {
				pairs:
				for (int ti0=0; ti0<tracks.aliveCount-1; ti0++) {
					for (int ti1=ti0+1; ti1<tracks.aliveCount; ti1++) {
						tr0 = tracks.arr[ti0];
						tr1 = tracks.arr[ti1];
	
						// cancel arbitrary scaling if two fingers have moved too far
						if (tr0.trackPathLength + tr1.trackPathLength > TOUCH_SLOP * 8) {
							stopScaling(true);
							return;
						}
	
						// addMovement skips points within TOUCH_SLOP of a track's start, so path
						// length stays 0 until a finger leaves that circle.
						if (tr0.trackPathLength < TOUCH_SLOP && tr1.trackPathLength < TOUCH_SLOP)
							continue;
	
						// pastX[pastIndex] is the newest ring sample of each track.
						boolean on = mListener.onScaleBegin(this, 
							tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex], 
							tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
						if (!on) {
							stopScaling(true);
							return;
						}
						sclFingerId0 = tr0.id;
						sclFingerId1 = tr1.id;
						sclScaleBegin = true;
						break pairs;
					}
				}
				// No pair qualified yet; detection stays armed for later moves.
				if (!sclScaleBegin || tr0 == null || tr1 == null)
					return;
			}
			if (msForcedFeature == Feature.SCALE) {
				setState(State.STATE_SCALING);
			}
			
			// false when another preferred feature or gestures compete with scaling
			boolean isPrefeared = true;
			// Not preferred when another feature is preferred, or when gestures are enabled or
			// forced while scaling is not preferred.
			if (msPrefearedFeature != Feature.SCALE && (msPrefearedFeature != Feature.NONE || 
				msIsGesturingEnabled || msForcedFeature == Feature.GESTURE))
				isPrefeared = false;
			// E.g. no preference with gestures enabled gives a 300 ms threshold; a first finger
			// down 250 ms ago leaves the state in STATE_DOWN_MULTI for another try.
			int elapsed_time = (int) (ev.getEventTime() - tr0.startTime);
			if (elapsed_time >= (msPrefearedFeature == Feature.SCALE ? MIN_SCALE_AGE_PREFEARED 
					: isPrefeared ? MIN_SCALE_AGE_NORMAL : MIN_SCALE_AGE_COMPETITIVE)) {
				setState(State.STATE_SCALING);
			}
		}
	}

	/**
	 * Compares squared distance from the track's first point, avoiding a square root.
	 */
	private boolean insideScaleTouchSlop(float x, float y, FingerTrack ft)
	{
		float dx = x - ft.startX;
		float dy = y - ft.startY;
		float dist = dx*dx + dy*dy;
		return dist < TOUCH_SLOP * TOUCH_SLOP;
	}
	
	/**
	 * Matches each pointer to its track by id through start/next/finish, appending historical
	 * samples unforced and the current sample forced. Pointers missing from the event become
	 * backup tracks; a cancel, or an up in touchless mode, retires all tracks into history.
	 */
	private void addMovement(MotionEvent ev) 
	{
		final int pointerCount;

		if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL)
			tracks.clear();
		else
		if (msIsTouchlessEnabled && (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
			tracks.clear();
		else {
			int historySize = ev.getHistorySize();
			pointerCount = ev.getPointerCount();

			tracks.start();
			for (int i = 0; i < pointerCount; i++) {
				FingerTrack ft = tracks.next(ev.getPointerId(i));
				for (int j=0; j<historySize; j++) {
					float x = ev.getHistoricalX(i, j);
					float y = ev.getHistoricalY(i, j);
					// After the first point, samples within TOUCH_SLOP of the start are dropped,
					// so jitter on a resting finger adds no path length.
					if (ft.trackSize == 0 || !insideScaleTouchSlop(x, y, ft))
						ft.addPoint(x, y, ev.getHistoricalEventTime(j), false);
				}
				float x = ev.getX(i);
				float y = ev.getY(i);
				if (ft.trackSize == 0 || !insideScaleTouchSlop(x, y, ft))
					ft.addPoint(x, y, ev.getEventTime(), true);
			}
			tracks.finish();
		}
	}
	
	/**
	 * Compute velocity of the first tracked finger and store it in that track
	 * @param units is time unit for the velocity (1000 means pixels per second)
	 * @return the first finger track with xVelocity and yVelocity set
	 */
	private FingerTrack computeCurrentVelocity(int units) 
	{
		FingerTrack pointer = tracks.arr[0];
		int[] pastTime = pointer.pastTime;
		int oldestTouchIndex = pointer.pastIndex;
		int numTouches = 1;
		int minTime = pastTime[pointer.pastIndex] - MAX_AGE_MILLISECONDS;

		for (; numTouches < NUM_PAST; numTouches++) {
			// Steps back one slot with wraparound, e.g. from 0 to 9; unused slots hold
			// Integer.MIN_VALUE and stop the walk.
			int nextOldestTouchIndex = (oldestTouchIndex + NUM_PAST - 1) % NUM_PAST;
			long nextOldestTime = pastTime[nextOldestTouchIndex];
			if (nextOldestTime < minTime) {
				break;
			}
			oldestTouchIndex = nextOldestTouchIndex;
		}

		// With more than three samples the newest one is left out of the averaging loop below.
		if (numTouches > 3) {
			numTouches--;
		}

		float[] pastX = pointer.pastX;
		float[] pastY = pointer.pastY;
		float oldestX = pastX[oldestTouchIndex];
		float oldestY = pastY[oldestTouchIndex];
		int oldestTime = pastTime[oldestTouchIndex];
		float accumX = 0;
		float accumY = 0;

		for (int i = 1; i < numTouches; i++) {
			int touchIndex = (oldestTouchIndex + i) % NUM_PAST;
			int duration = pastTime[touchIndex] - oldestTime;
			if (duration == 0) {
				continue;
			}
			float delta = pastX[touchIndex] - oldestX;
			float velocity = (delta / (float) duration) * units;
			// Each new velocity is averaged with the accumulator, so later samples weigh more:
			// 100, 200, 400 give 100, 150, 275. A zero accumulator takes the new value directly.
			accumX = (accumX == 0) ? velocity : (accumX + velocity) * .5f;

			delta = pastY[touchIndex] - oldestY;
			velocity = (delta / (float) duration) * units;
			accumY = (accumY == 0) ? velocity : (accumY + velocity) * .5f;
		}

		// Above the maximum keeps the sign at the maximum; below the minimum becomes 0, so onFling
		// fires only when an axis passes MIN_FLING_VELOCITY.
		if (Math.abs(accumX) > MAX_FLING_VELOCITY) {
			accumX = MAX_FLING_VELOCITY * Math.signum(accumX);
		}
		else if (Math.abs(accumX) < MIN_FLING_VELOCITY) {
			accumX = 0;
		}
		
		if (Math.abs(accumY) > MAX_FLING_VELOCITY) {
			accumY = MAX_FLING_VELOCITY * Math.signum(accumY);
		}
		else if (Math.abs(accumY) < MIN_FLING_VELOCITY) {
			accumY = 0;
		}

		pointer.xVelocity = accumX;
		pointer.yVelocity = accumY;
		return pointer;
	}
	
	/**
	 * Builds a Gesture with one stroke per alive or backup track, ordered by touchdown, and posts
	 * it; returns true only if posted. Short tracks are rejected, and unless gestures are
	 * preferred or forced, so are inputs where every track is a monotonic, elongated stroke, which
	 * are left to scroll and fling.
	 */
	private boolean tryDetectGesture() {
		if (msForcedFeature != Feature.GESTURE) {
			if (!msIsGesturingEnabled)
				return false;
			if (msForcedFeature != Feature.NONE)
				return false;
		}
		if (tracks.aliveCount + tracks.backupCount == 0)
			return false;

		float maxPathLength = 0;
		ArrayList<FingerTrack> lst = new ArrayList<FingerTrack>(tracks.aliveCount + tracks.backupCount);
		RectF maxTrackRect = null;
		for (int i=0; i<tracks.arr.length; i++) {
			FingerTrack tr = tracks.arr[i];
			if (tr == null)
				continue;
			lst.add(tr);
			maxPathLength = Math.max(maxPathLength, tr.trackPathLength);
			if (maxTrackRect == null || 
				maxTrackRect.width() * maxTrackRect.height() > tr.trackRect.width() * tr.trackRect.height()) 
				maxTrackRect = tr.trackRect;
		}
		// The longest track must exceed twice DOUBLE_TAP_SLOP.
		if (maxPathLength < DOUBLE_TAP_SLOP * 2)
			return false;

		Collections.sort(lst); // sort by touchdown time
		float min_inertia = 1000;
		boolean check_inertia = msPrefearedFeature != Feature.GESTURE && msForcedFeature != Feature.GESTURE;
		boolean is_monotonic = true;
		Gesture gesture = new Gesture();
		for (FingerTrack tr : lst) {
			// Once one track is not monotonic, the rest are not analysed because the result can no
			// longer reject the gesture.
			if (check_inertia && is_monotonic) {
				tr.computeOrientation();
				min_inertia = Math.min(min_inertia, tr.obbInertia);
				if (!tr.obbMonotonic)
					is_monotonic = false;
			}
			ArrayList<GesturePoint> sb = new ArrayList<GesturePoint>(tr.trackSize);
			for (int i=0; i<tr.trackSize; i++) {
				// Track times are offsets from startTime, so adding it gives absolute uptime for
				// each point.
				sb.add(new GesturePoint(tr.trackX[i], tr.trackY[i], tr.trackTime[i] + tr.startTime));
			}
			gesture.addStroke(new GestureStroke(sb));
		}
		// E.g. a straight swipe with an eigenvalue ratio of 200 and no backward motion is not
		// posted as a gesture.
		if (check_inertia && is_monotonic && min_inertia > 50)
			return false;
		// Posted rather than called, so onGesturePerformed runs on the main looper after this
		// touch event returns.
		mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GESTURE, gesture));
		return true;
	}

	/**
	 * Draws live tracks, then retired tracks fading out over 750 ms; returns true if anything was
	 * drawn so the caller can keep redrawing. With drawing disabled, history is discarded.
	 */
	public boolean drawGesture(DrawWrapper drawer) {
		if (!msIsTouchlessEnabled && !msIsGesturingEnabled && msForcedFeature != Feature.GESTURE) {
			tracks.history.clear();
			return false;
		}

		int color = 0xFFFFFF00;
		float width = .5f;

		if (msForcedFeature == Feature.GESTURE) {
			color = 0xFF00FF00;
			width = 1.5f;
		}

		// The width is given in millimetres, 0.5 or 1.5 when forced, and converted to pixels with
		// the display metrics.
		width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, width, 
				context.getResources().getDisplayMetrics());

		boolean ret = false;
		for (FingerTrack ft : tracks.arr) {
			if (ft == null)
				continue;
			if (!ret)
				ret = true;

			drawer.drawStroke(ft.trackSize, ft.trackX, ft.trackY, color, width);
		}

		long tm = SystemClock.uptimeMillis();
		for (int i=0; i<tracks.history.size(); i++) {
			FingerTrack ft = tracks.history.get(i);
			if (ft != null && ft.startTime + 750 >= tm) {
				if (!ret)
					ret = true;
				// E.g. a track retired 375 ms ago gets alpha 127; the clamps keep alpha within
				// 1..255.
				int alpha = (int) (255f * (1f - (tm - ft.startTime) / 750f));
				if (alpha > 255)
					alpha = 255;

				if (alpha < 1)
					alpha = 1;

				// Only the alpha byte changes; the base color bits stay the same for later tracks.
				color = (color & 0x00FFFFFF) | (alpha << 24);
				drawer.drawStroke(ft.trackSize, ft.trackX, ft.trackY, color, width);
			} else {
				// Expired entries are removed, and the index steps back so the next entry is not
				// skipped.
				tracks.history.remove(i);
				i--;
			}
		}
		return ret;
	}

	@SuppressLint("InlinedApi")
	private int getActionIndex(MotionEvent ev) {
		return (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	}

	/**
	 * Returns true when any listener callback reported handling the event. Movement is recorded
	 * before dispatch so every branch sees the current tracks.
	 */
	public boolean onTouchEvent(MotionEvent ev) 
	{
		boolean handled = false;
		int action = ev.getAction();
		
		// In STATE_CANCEL nothing is recorded, so a cancelled sequence leaves no tracks for
		// gestures.
		if (state != State.STATE_CANCEL)
			addMovement(ev);

		// Tracks are still recorded above, for drawGesture, but no callbacks fire unless a feature
		// is forced.
		if (msIsTouchlessEnabled && msForcedFeature == Feature.NONE)
			return false;	// touchless mode: events are not handled
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// remove pending messages
			mHandler.removeMessages(MESSAGE_SHOW_PRESS);
			mHandler.removeMessages(MESSAGE_LONG_PRESS);
			mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
			
			// check for double tap state			
			if (	msIsDoubleTapEnabled && 
					state == State.STATE_DOWN_UP_SINGLE && 
					isConsideredDoubleTap(ev)) {
				handled |= mListener.onDoubleTap(this, msDnEventX, msDnEventY);
				setState(State.STATE_CANCEL);
			} 
			
			// The second down was not a double tap, so the pending first tap is delivered now; the
			// down is recorded again because going idle retired the tracks.
			if (state == State.STATE_DOWN_UP_SINGLE) {
				handled |= mListener.onSingleTap(this, msDnEventX, msDnEventY);
				setState(State.STATE_IDLE);
				addMovement(ev);
			}

			// send longpress delayed message
			if (msIsLongpressEnabled && state == State.STATE_IDLE) {
				// E.g. 150 + 500 = 650 ms after this down; it fires only if the state is
				// STATE_DOWN_SHOWN by then.
				mHandler.sendEmptyMessageDelayed(MESSAGE_LONG_PRESS, TAP_TIMEOUT + LONGPRESS_TIMEOUT);
			}

			if (state == State.STATE_IDLE) {	// handle state, set state, message, and alert listener
				msLastMotionX = ev.getX();
				msLastMotionY = ev.getY();
				msAccumulatedMotionY = 0;
				msAccumulatedMotionX = 0;
				setOrigDownEvent(ev);
				// Forced scrolling starts on the down with zero offset, without waiting for
				// TOUCH_SLOP.
				if (msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
					scrollStarted = handled = mListener.onScrollStart(this, msDnEventX, msDnEventY, 0, 0);
					setState(State.STATE_DOWN_MOVE_SINGLE);
				}
				else {
					setState(State.STATE_DOWN_SINGLE);
					// Scheduled at an absolute uptime: the down time plus TAP_TIMEOUT.
					mHandler.sendEmptyMessageAtTime(MESSAGE_SHOW_PRESS, ev.getDownTime()
							+ TAP_TIMEOUT);
				}
				handled |= mListener.onTouchDown(this, (int)msLastMotionX, (int)msLastMotionY);
			}
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			if (state == State.STATE_CANCEL)
				break;

			if (state == State.STATE_DOWN_MULTI && sclDetecting)
				tryStartScaling(ev);
			
			// While scaling, or while a begun pair waits to commit, moves report onScale with the
			// newest positions of the two chosen fingers instead of scrolling.
			if (state == State.STATE_SCALING || sclDetecting) {
				if (ev.getPointerCount() >= 2 && sclFingerId0 >= 0 && sclFingerId1 >= 0) {
					FingerTrack tr0 = null;
					FingerTrack tr1 = null;

					for (int i=0; i<tracks.aliveCount; i++) {
						FingerTrack ft = tracks.arr[i];
						if (ft.id == sclFingerId0) 
							tr0 = ft;
						if (ft.id == sclFingerId1) 
							tr1 = ft;
					}
					if (tr0 != null && tr1 != null) {
						mListener.onScale(this, 
							tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex], 
							tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
					}
				}
			}
			else if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN || state == State.STATE_DOWN_MOVE_SINGLE) {
				// accumulate movement since the previous event
				if (!Float.isNaN(msLastMotionX) && !Float.isNaN(msLastMotionY)) {
					msAccumulatedMotionX += ev.getX() - msLastMotionX;
					msAccumulatedMotionY += ev.getY() - msLastMotionY;
				}
				msLastMotionX = ev.getX();
				msLastMotionY = ev.getY();
				
				int scrollX = (int)msAccumulatedMotionX;
				int scrollY = (int)msAccumulatedMotionY;
				
				if (!scrollStarted) {
					// E.g. TOUCH_SLOP 16 and accumulated (10, 13): 100 + 169 = 269 > 256, so
					// scrolling starts.
					int distance = (scrollX * scrollX) + (scrollY * scrollY);
					if (distance > TOUCH_SLOP * TOUCH_SLOP) {
						// Other forced features pass the slop without scrolling, but the press
						// still becomes a moved one.
						if (msForcedFeature == Feature.NONE || msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
							scrollStarted = mListener.onScrollStart(this, msDnEventX, msDnEventY, scrollX, scrollY);
							//state may be changed by client
							if (state == State.STATE_CANCEL || state == State.STATE_IDLE) {
								handled |= true;
								break;
							}
							handled |= scrollStarted;
						}
						setState(State.STATE_DOWN_MOVE_SINGLE);
					}
				}
				
				if (scrollStarted) {
					// Only the integer part is reported and subtracted; a fraction such as 0.7 of
					// 2.7 stays for the next event.
					if (scrollX != 0 || scrollY != 0) {
						mListener.onScroll(this, msDnEventX, msDnEventY, (int)msLastMotionX, (int)msLastMotionY, scrollX, scrollY);
						msAccumulatedMotionX -= scrollX;
						msAccumulatedMotionY -= scrollY;
					}
					handled |= true;
				}
			}

			break;
			
		case MotionEvent.ACTION_UP:
			mHandler.removeMessages(MESSAGE_SHOW_PRESS);
			mHandler.removeMessages(MESSAGE_LONG_PRESS);
			msLastMotionX = Float.NaN;
			msLastMotionY = Float.NaN;
			msAccumulatedMotionY = 0;
			msAccumulatedMotionX = 0;

			if (state == State.STATE_DOWN_SHOWN) {
				mHandler.removeMessages(MESSAGE_DOUBLE_TAP);
				// E.g. with TAP_TIMEOUT 150 and LONGPRESS_TIMEOUT 500, the tap counts only if up
				// within 150 + 333 = 483 ms; integer division gives 333.
				if (msDnEventTime + TAP_TIMEOUT + LONGPRESS_TIMEOUT * 2 / 3 > ev.getEventTime()) 
					mListener.onSingleTap(this, msDnEventX, msDnEventY);
				handled |= true;
				setState(State.STATE_IDLE);
			}
			else if (state == State.STATE_DOWN_SINGLE) {
				// A forced feature suppresses the plain tap.
				if (msForcedFeature != Feature.NONE) {
					handled |= true;
					setState(State.STATE_IDLE);
				}
				else if (msIsDoubleTapEnabled) {
					// Waits for a possible second tap; MESSAGE_DOUBLE_TAP delivers the single tap
					// if none arrives.
					setState(State.STATE_DOWN_UP_SINGLE);
					msUpEventTime = ev.getEventTime();
					mHandler.sendEmptyMessageDelayed(MESSAGE_DOUBLE_TAP, DOUBLE_TAP_TIMEOUT);
				} else {
					handled |= mListener.onSingleTap(this, msDnEventX, msDnEventY);
					setState(State.STATE_IDLE);
				}
			}
			else if (state == State.STATE_DOWN_MOVE_SINGLE || state == State.STATE_DOWN_MULTI) {
				boolean gestureSent = false;
				// A fling needs no forced feature, no posted gesture, exactly one alive track and
				// no lifted finger.
				if (msForcedFeature == Feature.NONE && !(gestureSent = tryDetectGesture()) && tracks.aliveCount == 1 && tracks.backupCount == 0) {
					FingerTrack tr = computeCurrentVelocity(1000);
					if (tr.xVelocity != 0 || tr.yVelocity != 0)
						handled |= mListener.onFling(this, 
							msDnEventX, msDnEventY, (int)ev.getX(), (int)ev.getY(), tr.xVelocity, tr.yVelocity);
				}	
				if (scrollStarted || msForcedFeature == Feature.SCROLL || msForcedFeature == Feature.SELECT_TXT) {
					handled |= mListener.onScrollEnd(this, msDnEventX, msDnEventY, (int)ev.getX(), (int)ev.getY());
				}
				// When a forced feature skipped the first attempt, this is where a forced gesture
				// is recognized, provided no callback handled the event.
				if (!handled && !gestureSent) {
					tryDetectGesture();
				}
				setState(State.STATE_IDLE);
			}
			else if (state == State.STATE_SCALING) {
				stopScaling(false);
				setState(State.STATE_IDLE);
			}
			else {
				// After a cancel the tracks are already empty, so no gesture is posted here.
				tryDetectGesture();
				setState(State.STATE_IDLE);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// A running scale ends normally, anything else is aborted; CANCEL then IDLE resets all
			// state and notifies onTouchIdle.
			if (state == State.STATE_SCALING) {
				stopScaling(false);
			}
			else {
				stopScaling(true);
			}
			setState(State.STATE_CANCEL);
			setState(State.STATE_IDLE);
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger turns any single-finger state into STATE_DOWN_MULTI.
			if (state == State.STATE_DOWN_SINGLE || state == State.STATE_DOWN_SHOWN || state == State.STATE_DOWN_MOVE_SINGLE) {
				setState(State.STATE_DOWN_MULTI);
			}
			if (state == State.STATE_DOWN_MULTI && sclDetecting) {
				tryStartScaling(ev);
			}
			else if (state == State.STATE_SCALING) {
				// With exactly two pointers, a finger landing while scaling fills a freed id slot
				// and onScaleBegin is called again; its result is ignored.
				if (ev.getPointerCount() == 2) {
					int id = ev.getPointerId(getActionIndex(ev));
					if (sclFingerId0 < 0) {
						sclFingerId0 = id;
					}
					else if (sclFingerId1 < 0) {
						sclFingerId1 = id;
					}
					FingerTrack tr0 = null;
					FingerTrack tr1 = null;
					for (int i=0; i<tracks.aliveCount; i++) {
						FingerTrack ft = tracks.arr[i];
						if (ft.id == sclFingerId0) 
							tr0 = ft;
						if (ft.id == sclFingerId1) 
							tr1 = ft;
					}
					if (tr0 != null && tr1 != null) {
						mListener.onScaleBegin(this, 
							tr0.pastX[tr0.pastIndex], tr0.pastY[tr0.pastIndex], 
							tr1.pastX[tr1.pastIndex], tr1.pastY[tr1.pastIndex]);
					}
				}
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			// Scale detection ends but the state stays multi-touch, so further moves neither scale
			// nor scroll until ACTION_UP runs the gesture and fling path.
			if (state == State.STATE_DOWN_MULTI) {
				stopScaling(true);
				msLastMotionX = Float.NaN;
				msLastMotionY = Float.NaN;
			} else if (state == State.STATE_SCALING) {
				// Freeing the lifted finger's slot pauses onScale until a new finger fills it on
				// ACTION_POINTER_DOWN.
				int id = ev.getPointerId(getActionIndex(ev));
				if (sclFingerId0 == id) {
					sclFingerId0 = -1;
				} else if (sclFingerId1 == id) {
					sclFingerId1 = -1;
				}
			}
			break;
		}
		return handled;
	}


	@SuppressLint("HandlerLeak")
	private class GestureHandler extends Handler {
		GestureHandler(Context context) {
			super(context.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SHOW_PRESS:
				if (state == State.STATE_DOWN_SINGLE) {
					mListener.onShowPress(GestureDetector.this, msDnEventX, msDnEventY);
					setState(State.STATE_DOWN_SHOWN);
				}
				break;

			case MESSAGE_LONG_PRESS:
				if (state == State.STATE_DOWN_SHOWN) {
					// A long press the listener accepts cancels the sequence, so the later up
					// produces no tap.
					if (mListener.onLongPress(GestureDetector.this, msDnEventX, msDnEventY)) {
						setState(State.STATE_CANCEL);
					}
				}
				break;

			case MESSAGE_DOUBLE_TAP:
				// No second tap arrived in time, so the first tap is reported as a single tap.
				if (state == State.STATE_DOWN_UP_SINGLE) {
					mListener.onSingleTap(GestureDetector.this, msDnEventX, msDnEventY);
					setState(State.STATE_IDLE);
				}
				break;
			case MESSAGE_GESTURE:
				mListener.onGesturePerformed((Gesture)msg.obj);
				break;
			}
		}
	}
	
	/**
	 * Second down must come within DOUBLE_TAP_TIMEOUT of the first up and lie closer than
	 * DOUBLE_TAP_SLOP to the first down, e.g. a slop of 100 accepts an offset of (60, 70) since
	 * 3600 + 4900 < 10000.
	 */
	private boolean isConsideredDoubleTap(MotionEvent secondDown) 
	{
		boolean result = false;
		if (secondDown.getEventTime() - msUpEventTime <= DOUBLE_TAP_TIMEOUT) {
			int deltaX = msDnEventX - (int) secondDown.getX();
			int deltaY = msDnEventY - (int) secondDown.getY();
			if (deltaX * deltaX + deltaY * deltaY < DOUBLE_TAP_SLOP * DOUBLE_TAP_SLOP) {
				result = true;
			}
		}
		return result;
	}

	
	/**
	 * Finger tracking helper
	 *
	 */
	static final class FingerTrackSet {
		/**
		 * Layout: alive tracks first, backup tracks after them, then null slots; starts with 10
		 * slots.
		 */
		FingerTrack[] arr = new FingerTrack[NUM_TRACK / NUM_PAST];
		int aliveCount;	// tracks of pointers present in the last event, kept at the start of arr
		int backupCount;	// tracks of pointers that have gone, kept after the alive ones
		/**
		 * Slot of the last alive track matched in the current start/next/finish pass.
		 */
		int iter;
		/**
		 * Tracks retired by clear(), drawn fading by drawGesture until they expire.
		 */
		Vector<FingerTrack> history = new Vector<FingerTrack>(NUM_TRACK/NUM_PAST);

		void start() {
			iter = -1;
		}

		/**
		 * Searches alive and backup tracks alike.
		 */
		FingerTrack find(int id) {
			for (FingerTrack tr : arr) {
				if (tr != null && tr.id == id) 
					return tr;
			}
			return null;
		}
		
		/**
		 * Moves the track with this id into the next slot by swapping, e.g. alive [A,B,C] with
		 * pointers C then A becomes [C,B,A], then [C,A,B]. Only alive tracks are searched, so a
		 * reused id after a lift gets a new track, inserted by shifting later entries right.
		 */
		FingerTrack next(int id) {
			FingerTrack tr;

			for (int j=++iter; j<aliveCount; j++) {
				tr = arr[j];
				if (tr.id == id) {
					if (j != iter) {
						FingerTrack tmp = arr[iter];
						arr[iter] = tr;
						arr[j] = tmp;
					}
					return tr;
				}
			}

			tr = new FingerTrack(id);
			
			// Grows by 4 slots when full, so the shift below never drops a track.
			if (arr.length <= aliveCount + backupCount)
				arr = GestureDetector.copyOf(arr, arr.length + 4);	//extend arr space
			
			for (int j=arr.length-1; j>iter; j--)
				arr[j] = arr[j-1];

			arr[iter] = tr;
			aliveCount++;
			return tr;
		}
		
		/**
		 * Alive tracks not matched in this pass become backup, e.g. 3 alive with 2 matched leaves
		 * 2 alive and 1 more backup.
		 */
		void finish() {
			iter++;
			if (aliveCount > iter) {
				backupCount += aliveCount - iter;
				aliveCount = iter;
			}
		}
		
		void clear() {
			for (int i=0; i<arr.length; i++) {
				if (arr[i] != null) {
					// startTime is overwritten with the retirement time, which drawGesture uses
					// for fading.
					arr[i].startTime = SystemClock.uptimeMillis();
					history.add(arr[i]);
					arr[i] = null;
				}
			}
			aliveCount = backupCount = 0;
		}
	}

	@SuppressLint("FloatMath")
	public static final class FingerTrack implements Comparable<FingerTrack> {
		final int id;
		final float[] pastX = new float[NUM_PAST];
		final float[] pastY = new float[NUM_PAST];
		final int[] pastTime = new int[NUM_PAST];
		int pastIndex;
		float trackPathLength;
		float[] trackX = new float[NUM_TRACK];
		float[] trackY = new float[NUM_TRACK];
		int[] trackTime = new int[NUM_TRACK];
		int trackSize;
		RectF trackRect = new RectF();
	
		float xVelocity;
		float yVelocity;
		float startX;
		float startY;
		long startTime;

		/* orientated bounding box nonzero only if computeOrientation is called */
		float obbAlpha;	// in degree Phi [-180; 180]
		float obbCenterX;
		float obbCenterY;
		float obbCoMat00;
		float obbCoMat01;
		float obbCoMat10;
		float obbCoMat11;
		float obbInertia;
		boolean obbMonotonic;

		FingerTrack(int id) {
			this.id = id;
			// Integer.MIN_VALUE marks unused ring slots, which stops the backward walk in
			// computeCurrentVelocity.
			Arrays.fill(pastTime, Integer.MIN_VALUE);
		}

		@Override
		public int compareTo(FingerTrack tr) {
			// Orders tracks by touchdown time for Collections.sort.
			return startTime > tr.startTime ? 1 : tr.startTime > startTime ? -1 : 0;
		}
		
		/**
		 * startTime == 0 means no point yet; only that first point returns true.
		 */
		boolean addPoint(float x, float y, long tm, boolean force) {

			if (startTime == 0) {
				startTime = tm;
				startX = x;
				startY = y;

				pastX[pastIndex] = x;
				pastY[pastIndex] = y;
				pastTime[pastIndex] = 0;

				trackX[trackSize] = x;
				trackY[trackSize] = y;
				trackTime[trackSize] = 0;
				trackRect.set(x, y, x, y);
				trackSize = 1;
				return true;
			}
			
			int t = (int) (tm - startTime);

			// E.g. 3 ms and 2 px after the newest sample, no new slot opens: a forced point
			// overwrites the newest slot, an unforced one is dropped entirely.
			if ((t - pastTime[pastIndex] > MIN_AGE_MILLISECONDS)
					|| Math.abs(pastX[pastIndex] - x) > 3.0f 
					|| Math.abs(pastY[pastIndex] - y) > 3.0f) 
				pastIndex = (pastIndex + 1) % NUM_PAST;
			else if (!force)
				return false;

			pastX[pastIndex] = x;
			pastY[pastIndex] = y;
			pastTime[pastIndex] = t;

			// The path arrays grow by NUM_TRACK points when full.
			if (trackX.length <= trackSize) {
				int len = trackX.length + NUM_TRACK;
				trackX = GestureDetector.copyOf(trackX, len);
				trackY = GestureDetector.copyOf(trackY, len);
				trackTime = GestureDetector.copyOf(trackTime, len);
			}
			// Path length is the sum of straight segments between consecutive kept points.
			float dx = x - trackX[trackSize - 1];
			float dy = y - trackY[trackSize - 1];
			trackPathLength += FloatMath.sqrt(dx*dx+dy*dy);

			trackX[trackSize] = x;
			trackY[trackSize] = y;
			trackTime[trackSize] = t;
			trackRect.union(x, y);
			trackSize += 1;
			return false;
		}
		
		/**
		 * Requires trackSize > 0.
		 */
		private void computeCentroid()
		{
			obbCenterX = obbCenterY = 0;

			for (int i=0; i<trackSize; i++) {
				obbCenterX += trackX[i];
				obbCenterY += trackY[i];
			}
			
			obbCenterX /= trackSize;
			obbCenterY /= trackSize;
		}
		
		/**
		 * Sample covariance dividing by n - 1; computeOrientation ensures at least 3 points. The
		 * matrix is symmetric, so entry 10 copies entry 01.
		 */
		private void computeCoVariance()
		{
			float x, y; 

			computeCentroid();
			obbCoMat00 = obbCoMat01 = obbCoMat10 = obbCoMat11 = 0;

			for (int i=0; i<trackSize; i++) {
				x = trackX[i] - obbCenterX;
				y = trackY[i] - obbCenterY;
				
				obbCoMat00 += x*x;
				obbCoMat01 += x*y;
				obbCoMat11 += y*y;
			}

			obbCoMat00 /= trackSize - 1;
			obbCoMat01 /= trackSize - 1;
			obbCoMat10 = obbCoMat01;
			obbCoMat11 /= trackSize - 1;
		}

		/**
		 * Finds the track's principal axis from the eigenvalues of its covariance; obbInertia is
		 * the larger over the smaller eigenvalue, so elongated paths give large values, and
		 * obbMonotonic means travel along that axis is mostly one way.
		 */
		void computeOrientation()
		{
			obbAlpha = obbInertia = 0;
			obbMonotonic = false;
			if (trackSize < 3)
				return;
				
			computeCoVariance();
			// Zero correlation leaves angle and inertia at 0 and monotonic false.
			if (obbCoMat01 == 0 || obbCoMat10 == 0) 
				return;

			// Eigenvalues of a symmetric 2x2 matrix are a plus or minus sqrt(a² - det) with a half
			// the trace, e.g. [[4,1],[1,2]] gives a 3, det 7, eigenvalues 4.414 and 1.586.
			float a = (obbCoMat00 + obbCoMat11) / 2;
			float b = obbCoMat00 * obbCoMat11 - obbCoMat01 * obbCoMat10;
			float rightside = FloatMath.sqrt(a*a - b);
			float lambda1 = a + rightside;
			float lambda2 = a - rightside;

			if (rightside == 0)
				return;

			float lambda = lambda1 > lambda2 ? lambda1 : lambda2;
			
			// compute eigen vector (solve linear equation (coMat - lambda*I) * vect == 0)
			float vectX = 1f;
			// From the first row, (c00 - lambda) + c01 * y = 0 with x fixed at 1; the example
			// gives y = 0.414, about 22.5 degrees.
			float vectY = (lambda - obbCoMat00) / obbCoMat01;
			obbAlpha = (float) (180d / Math.PI * Math.atan2(vectY, vectX));

			obbInertia = lambda1 / lambda2;
	
			// check monotonicity
			float vectSize = FloatMath.sqrt(vectX*vectX + vectY*vectY);
			vectX /= vectSize;
			vectY /= vectSize;
			float dirPos = 0.0f;
			float dirNeg = 0.0f;
			// Sums the positive and negative projections of every step onto the unit axis.
			for (int i=1; i<trackSize; i++) {
				float vx = trackX[i] - trackX[i-1];
				float vy = trackY[i] - trackY[i-1];
				if (vx == 0.0f && vy == 0.0f)
					continue;

				float dotp = vx * vectX + vy * vectY;
				if (dotp > 0.0f)
					dirPos += dotp;
				else if (dotp < 0.0f)
					dirNeg -= dotp;
			}

			// E.g. dirPos 100 and dirNeg 8 give 0.08 < 0.1, so the track is monotonic.
			obbMonotonic = false;
			if (dirPos > dirNeg)
				obbMonotonic = dirNeg / dirPos < 0.1f;
			else if (dirNeg > dirPos)
				obbMonotonic = dirPos / dirNeg < 0.1f;

			// Flips the axis angle by 180 degrees so it points in the dominant direction of
			// travel.
			if (dirNeg > dirPos) {
				if (obbAlpha > 0)
					obbAlpha -= 180;
				else
					obbAlpha += 180;
			}
		}
	}
}
