package com.cyvevo.bookviewer;

import android.gesture.Gesture;

/**
 * Receives the touches GestureDetector recognizes. Coordinates are view pixels; the boolean
 * results tell whether the touch was used.
 */
public interface GestureListener {
	public void onTouchIdle(GestureDetector detector);
	public boolean onTouchDown(GestureDetector detector, int x, int y);
	public void onShowPress(GestureDetector detector, int x, int y);
	public boolean onSingleTap(GestureDetector detector, int x, int y);
	public boolean onDoubleTap(GestureDetector detector, int x, int y);
	public boolean onLongPress(GestureDetector detector, int x, int y);
	public boolean onScrollStart(GestureDetector detector, int x, int y, int dx, int dy);
	public boolean onScroll(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, int distanceX, int distanceY);
	public boolean onScrollEnd(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y);
	public boolean onFling(GestureDetector detector, int orig_x, int orig_y, int curr_x, int curr_y, float vx, float vy);
	public boolean onScaleBegin(GestureDetector detector, float x0, float y0, float x1, float y1);
	public boolean onScale(GestureDetector detector, float x0, float y0, float x1, float y1);
	public void onScaleEnd(GestureDetector detector, boolean cancelScale);
	public void onGesturePerformed(Gesture gesture);
}
