/*
 * Shows an image under a transformation matrix that the view keeps itself. fit() resets the matrix
 * so the image fills the view, centred, whenever the bitmap or the view size changes. Pinches then
 * scale the matrix around the fingers within the zoom limits, and one-finger moves translate it.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its image and lets the user zoom it with two fingers (between min and
 * max zoom) and pan it with one.
 */
public class TouchImageView extends ImageView {

    /**
     * zoom is relative to the fitted scale, so 1 means fitted.
     */
    private float minZoom = 1f, maxZoom = 3f, zoom = 1f;
    private float lastX, lastY;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps the new total zoom and turns it back into a step factor. Example: zoom
                // 2.8 with factor 1.2 would be 3.36, clamped to 3, so f = 3 / 2.8 ≈ 1.07 and zoom
                // becomes 3.
                float f = Math.max(minZoom, Math.min(maxZoom, zoom * d.getScaleFactor())) / zoom;
                zoom *= f;
                // Scaling about the focus keeps the point between the fingers in place.
                matrix.postScale(f, f, d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMinZoom(float z) { minZoom = z; }
    public void setMaxZoom(float z) { maxZoom = z; }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Fits the image into the view, centred, at zoom 1. */
    private void fit() {
        // Before layout the size is 0; onSizeChanged calls fit again once the size is known.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0)
            return;
        float iw = getDrawable().getIntrinsicWidth(), ih = getDrawable().getIntrinsicHeight();
        // Takes the smaller ratio so the whole image fits. Example: 1000x500 in a 400x400 view
        // gives s = 0.4, a 400x200 image moved down by 100.
        float s = Math.min(getWidth() / iw, getHeight() / ih);
        matrix.setScale(s, s);
        matrix.postTranslate((getWidth() - iw * s) / 2, (getHeight() - ih * s) / 2);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Fed first, so isInProgress below reflects this event.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastX = ev.getX();
            lastY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
                setImageMatrix(matrix);
            }
            // Updated even while scaling, so panning resumes without a jump.
            lastX = ev.getX();
            lastY = ev.getY();
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // When one finger lifts, the last point moves to a finger that stays down.
            int keep = ev.getActionIndex() == 0 ? 1 : 0;
            lastX = ev.getX(keep);
            lastY = ev.getY(keep);
            break;
        }
        // Consumes every event, so the gesture stays with this view.
        return true;
    }
}
