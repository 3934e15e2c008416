/*
 * Shows a drawable through its own matrix and animates it in two modes that exclude each other.
 * Scroll mode eases the image from the origin to its farthest overflow and back for three cycles;
 * a drag pans it by hand, and the animation then resumes from the matching phase. A tap switches
 * to zoom mode: the image shrinks to fit inside a border, pauses, and grows back to the offset it
 * had at the tap. onMeasure sets the scale range and scroll limits that every other method reads.
 * The animators drive the animationScroll and animationZoom properties through their setters, and
 * every motion-event path funnels into updateImageMatrix.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorSet;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

public class TOCImageView extends ImageView {
    /**
     * Duration of one forward pass when the overflow equals one view size; startScrollAnimation
     * scales it by the actual overflow.
     */
    private static final int ANIM_SCROLL_TIME = 30000; // ms
    private static final int ANIM_SCROLL_PAUSE_TIME = 1000; // ms
    private static final int ANIM_ZOOM_TIME = 500; // ms
    private static final int ANIM_ZOOM_PAUSE_TIME = 3000; // ms
    /**
     * Number of forward-and-back scroll cycles per animator run.
     */
    private static final int ANIM_REPEAT_COUNT = 3;

    private final Matrix matrix = new Matrix();
    /**
     * A non-null set means an animation is scheduled or running; startScrollAnimation returns
     * early while the scroll set is non-null, so callers cancel and null it first to force a
     * restart.
     */
    AnimatorSet scrollAnimatorSet, zoomAnimatorSet;
    /**
     * animationScroll and animationZoom are animator positions in milliseconds. They are kept
     * between restarts so a new animator resumes from the same phase.
     */
    private int animationScroll, animationZoom,
        scrollTime,       // computed on animation start
        maxScrlX, maxScrlY; // set on measure
    /**
     * scrollX, scrollY and curScale hold the last matrix applied; initialX and initialY are the
     * touch-down point shifted by the scroll at that moment.
     */
    private float initialX, initialY, touchX, touchY, maxScale, minScale, curScale, scrollX, scrollY;
    private long touchTime;
    private boolean is_scrolling, is_down, is_zooming;
    private int maxZoomX, maxZoomY, minZoomX, minZoomY;
    /**
     * zoomBorder is 8 dp converted to pixels and kept as a margin around the image at minimum
     * scale.
     */
    private final int touchSlop, zoomBorder;

    public TOCImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Resources r = context.getResources();
        zoomBorder = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        // MATRIX is required; otherwise the ImageView ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    public TOCImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TOCImageView(Context context) {
        this(context, null);
    }

    /**
     * Does nothing when nothing overflows, the view has no size or there is no drawable, and it
     * always cancels a zoom first so only one mode runs.
     */
    private synchronized void startScrollAnimation(int startTimeout) {
        if (scrollAnimatorSet != null) {
            return;
        }
        if (zoomAnimatorSet != null) {
            zoomAnimatorSet.cancel();
            zoomAnimatorSet = null;
        }
        if (maxScrlX <= 0 && maxScrlY <= 0) {
            return;
        }
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            return; // must not happen
        }
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // Example: w=400, h=300, maxScrlX=0, maxScrlY=600 gives max(0, 2) = 2, so scrollTime is
        // 60000 ms and fullTime is 2 * 61000 = 122000 ms.
        scrollTime = (int)((float)ANIM_SCROLL_TIME * Math.max((float)maxScrlX / w, (float)maxScrlY / h));
        int fullTime = 2 * (scrollTime + ANIM_SCROLL_PAUSE_TIME); // forward+backward

        // (re)start animation from matching pos
        animationScroll %= fullTime;
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "animationScroll",
                new int[]{animationScroll, fullTime * ANIM_REPEAT_COUNT});
        scrollAnimatorSet = new AnimatorSet();
        scrollAnimatorSet.play(anim);
        scrollAnimatorSet.setDuration(fullTime * ANIM_REPEAT_COUNT - animationScroll);
        scrollAnimatorSet.setInterpolator(new LinearInterpolator());
        scrollAnimatorSet.setStartDelay(startTimeout);
        scrollAnimatorSet.start();
    }

    private synchronized void startZoomAnimation() {
        // A finished but non-null zoom set still lets a new cycle start; only a running one blocks
        // it.
        if (zoomAnimatorSet != null && zoomAnimatorSet.isRunning()) {
            return;
        }
        if (scrollAnimatorSet != null) {
            scrollAnimatorSet.cancel();
            scrollAnimatorSet = null;
        }
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0 || minScale <= 0 || maxScale <= 0) {
            return; // must not happen
        }
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        int bw = d.getIntrinsicWidth(), bh = d.getIntrinsicHeight();
        if (bw <= 0 || bh <= 0) {
            return; // must not happen
        }
        // At full scale the current pan, clamped to the scroll limits, becomes the zoomed-in
        // endpoint and the phase restarts. A touch that interrupts a zoom leaves curScale below
        // maxScale, so the stored endpoints and phase are reused and the zoom resumes.
        if (curScale == maxScale) {
            // initial animation start controlled by user,
            // following animations - controlled by system
            animationZoom = 0; // new animation phase
            maxZoomX = (int)scrollX;
            if (maxZoomX < 0)
                maxZoomX = 0;
            if (maxZoomX > maxScrlX)
                maxZoomX = maxScrlX;
            maxZoomY = (int)scrollY;
            if (maxZoomY < 0)
                maxZoomY = 0;
            if (maxZoomY > maxScrlY)
                maxZoomY = maxScrlY;
            // Centers the shrunken image: with bw=200, minScale=1.5 and w=400 this gives (300 -
            // 400) / 2 = -50, and the negated translation shifts it 50 px right.
            minZoomX = (int)(bw * minScale - w) / 2;
            minZoomY = (int)(bh * minScale - h) / 2;
        }
        // convert time to zoom border points
        int fullTime = 2 * ANIM_ZOOM_TIME + ANIM_ZOOM_PAUSE_TIME;

        // (re)start animation immediately, from match pos
        animationZoom %= fullTime;
        ObjectAnimator anim = ObjectAnimator.ofInt(this, "animationZoom",
                new int[]{animationZoom, fullTime});
        zoomAnimatorSet = new AnimatorSet();
        zoomAnimatorSet.play(anim);
        zoomAnimatorSet.setDuration(fullTime - animationZoom);
        zoomAnimatorSet.setInterpolator(new LinearInterpolator());
        zoomAnimatorSet.start();
    }

    private float fractionToScroll(float fraction) {
        if (fraction < 0)
            fraction = 0;
        if (fraction > 1)
            fraction = 1;
        // Cosine ease-in-out over [0, 1]: 0 maps to 0, 0.25 to about 0.146, 0.5 to 0.5 and 1 to 1.
        return (float)((1 + Math.cos(Math.PI * (1 + fraction))) * 0.5);
    }

    private float scrollToFraction(float scroll) {
        if (scroll < 0)
            scroll = 0;
        if (scroll > 1)
            scroll = 1;
        // Inverse of fractionToScroll: 0.146 gives 1 - acos(-0.707)/π = 1 - 0.75 = 0.25.
        return (float)(1 - Math.acos(2 * scroll - 1) / Math.PI);
    }

    public int getAnimationScroll() {
        return animationScroll;
    }

    /**
     * Called periodically by animator
     *
     * @param stage animator valueCurrent
     */
    public void setAnimationScroll(int stage) {
        if (!is_down) {
            animationScroll = stage;
            int fullTime = 2 * (scrollTime + ANIM_SCROLL_PAUSE_TIME); // forward+backward
            int time = stage % fullTime;
            float curScrlX = maxScrlX, curScrlY = maxScrlY;
            if (time <= scrollTime) {
                // forward scroll
                float fraction = fractionToScroll((float)time / scrollTime);
                curScrlX *= fraction;
                curScrlY *= fraction;
            } else if (time < scrollTime + ANIM_SCROLL_PAUSE_TIME) {
                // pause at the far end
            } else if (time <= 2 * scrollTime + ANIM_SCROLL_PAUSE_TIME) {
                // backward scroll
                float fraction = fractionToScroll(1 - (float)(time - (scrollTime + ANIM_SCROLL_PAUSE_TIME)) / scrollTime);
                curScrlX *= fraction;
                curScrlY *= fraction;
            } else {
                // pause at the start point
                curScrlX = 0;
                curScrlY = 0;
            }
            // The scale is kept as is; only the offsets change while scrolling.
            updateImageMatrix(curScrlX, curScrlY, curScale);
        }
    }

    public int getAnimationZoom() {
        return animationZoom;
    }

    /**
     * Called periodically by animator
     *
     * @param stage animator valueCurrent
     */
    public void setAnimationZoom(int stage) {
        // convert time to zoom border points
        if (!is_down) {
            animationZoom = stage;
            int fullTime = 2 * ANIM_ZOOM_TIME + ANIM_ZOOM_PAUSE_TIME;
            int time = stage % fullTime;
            float nextScrlX, nextScrlY, nextScale;
            if (time <= ANIM_ZOOM_TIME) {
                // max to min
                float fraction = fractionToScroll(1.0f - time / (float)ANIM_ZOOM_TIME);
                nextScrlX = minZoomX + (maxZoomX - minZoomX) * fraction;
                nextScrlY = minZoomY + (maxZoomY - minZoomY) * fraction;
                nextScale = minScale + (maxScale - minScale) * fraction;
            } else if (time < ANIM_ZOOM_TIME + ANIM_ZOOM_PAUSE_TIME) {
                // min pause
                nextScrlX = minZoomX;
                nextScrlY = minZoomY;
                nextScale = minScale;
            } else if (time <= 2 * ANIM_ZOOM_TIME + ANIM_ZOOM_PAUSE_TIME) {
                // min to max
                float fraction = fractionToScroll((float)(time - (ANIM_ZOOM_TIME + ANIM_ZOOM_PAUSE_TIME)) / ANIM_ZOOM_TIME);
                nextScrlX = minZoomX + (maxZoomX - minZoomX) * fraction;
                nextScrlY = minZoomY + (maxZoomY - minZoomY) * fraction;
                nextScale = minScale + (maxScale - minScale) * fraction;
            } else {
                // max pause
                nextScrlX = maxZoomX;
                nextScrlY = maxZoomY;
                nextScale = maxScale;
            }
            updateImageMatrix(nextScrlX, nextScrlY, nextScale);
        }
    }

    /**
     * Only this method and onMeasure change the displayed matrix. Scaling comes before
     * translating, so the offsets are in pixels of the scaled image.
     */
    private void updateImageMatrix(float scrollX, float scrollY, float scale) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        curScale = scale;
        matrix.setScale(curScale, curScale);
        matrix.postTranslate(-this.scrollX, -this.scrollY);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (bm == null) {
            maxScrlX = 0; // drawable destroyed, matrix changes prohibited until layout changed
            maxScrlY = 0;
            is_scrolling = false;
            curScale = 1.0f;
            maxScale = 1.0f; // reset to defaults
            minScale = 1.0f;
        }
        if (scrollAnimatorSet != null) {
            scrollAnimatorSet.cancel(); // no scrolls when drawable empty
            scrollAnimatorSet = null;
            animationScroll = 0;
        }
        if (bm != null) {
            startScrollAnimation(ANIM_SCROLL_PAUSE_TIME);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // Without a drawable or with a non-positive intrinsic size, default measuring is used and
        // the scale fields are left unchanged.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float bw = d.getIntrinsicWidth(), bh = d.getIntrinsicHeight();
        if (bw <= 0 || bh <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float bf = bw / bh;

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // getLayoutParams must be non-null here. Example with a width of 1000 and non-MATCH_PARENT
        // height: h = 750. With MATCH_PARENT the width becomes 400 and the height is taken from
        // the spec.
        if (getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            // sample window height unknown here, use a part of the width
            w = (int)(w * 0.4f);
        } else {
            // WRAP_CONTENT sample window, size fixed by parent and 3x4 aspect ratio
            h = (int)(w * 0.75f);
        }
        float grid = w / (float)h;
        setMeasuredDimension(w, h);

        // An image wider than the view's aspect fits its width at minimum scale and fills the
        // height at maximum, so it overflows horizontally. Example: bw=2000, bh=1000, w=1000,
        // h=750, border 12 gives minScale 976/2000 = 0.488 and maxScale 0.75; the scaled width of
        // 1500 gives maxScrlX 500 and maxScrlY 0.
        if (bf > grid) {
            // fit to width
            minScale = (w - 2 * zoomBorder) / bw;
            maxScale = h / bh;
        } else {
            // fit to height
            minScale = (h - 2 * zoomBorder) / bh;
            maxScale = w / bw;
        }
        // Each measure resets the view to full scale at the origin, and the limits computed below
        // are those the animations and touches clamp to.
        curScale = maxScale;
        scrollX = 0;
        scrollY = 0;
        matrix.setScale(curScale, curScale);
        setImageMatrix(matrix);
        maxScrlX = (int)(maxScale * bw - w);
        if (maxScrlX < 0) {
            maxScrlX = 0;
        }
        maxScrlY = (int)(maxScale * bh - h);
        if (maxScrlY < 0) {
            maxScrlY = 0;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both phases are reset, and the scroll set is cleared because startScrollAnimation would
        // otherwise return early with a scrollTime based on the old size; startScrollAnimation
        // also cancels any zoom.
        super.onSizeChanged(w, h, oldw, oldh);
        // start a new scroll animation from start point 0,0
        animationScroll = 0;
        animationZoom = 0;
        if (scrollAnimatorSet != null) {
            scrollAnimatorSet.cancel();
            scrollAnimatorSet = null;
        }
        startScrollAnimation(ANIM_SCROLL_PAUSE_TIME); // use similar freeze time
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean is_captured = true; // by default touch events from down to up are captured
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                is_down = true;
                is_scrolling = false;
                // A touch that lands mid-zoom blocks dragging, and the release resumes that zoom.
                is_zooming = curScale != maxScale;
                touchTime = ev.getDownTime();
                touchX = ev.getX();
                touchY = ev.getY();
                if (maxScrlX > 0 || maxScrlY > 0) {
                    // When the image can pan, the parent is asked not to take over the gesture so
                    // drags reach this view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // scroll consumes touch events, restore initial events coordinates
                    initialX = touchX + scrollX;
                    initialY = touchY + scrollY;
                }
                if (scrollAnimatorSet != null) {
                    scrollAnimatorSet.cancel(); // any motion stops a scroll animator
                    scrollAnimatorSet = null;
                }
                if (zoomAnimatorSet != null) {
                    zoomAnimatorSet.cancel(); // any motion stops a zoom animator
                    zoomAnimatorSet = null;
                }
                // ensure repaint during motion events
                updateImageMatrix(scrollX, scrollY, curScale);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!is_scrolling && !is_zooming && (maxScrlX > 0 || maxScrlY > 0)) {
                    // check scroll start conditions
                    int dx = (int)(touchX - ev.getX());
                    int dy = (int)(touchY - ev.getY());
                    // Comparing squares avoids a square root; a hold of 500 ms without leaving the
                    // slop also starts scrolling.
                    if (touchSlop * touchSlop < dx * dx + dy * dy) {
                        is_scrolling = true; //  large moves - >touch slop threshold - start scrolling
                    } else {
                        // low moves
                        if (ev.getEventTime() - touchTime >= 500L) {
                            is_scrolling = true; // start scrolling after long press detected
                        }
                    }
                }
                // clip motion event coordinates with max scroll over sample
                if (is_scrolling) {
                    int sx = (int)(initialX - ev.getX());
                    int sy = (int)(initialY - ev.getY());
                    if (sx > maxScrlX)
                        sx = maxScrlX;
                    if (sx < 0)
                        sx = 0;
                    if (sy > maxScrlY)
                        sy = maxScrlY;
                    if (sy < 0)
                        sy = 0;
                    // Manual scrolling always uses the full scale.
                    updateImageMatrix(sx, sy, maxScale); // use previous scale
                } else {
                    // Moves that have not started a scroll return false.
                    is_captured = false; // low moves should not be captured for upper controls
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a drag the position is mapped back through the inverse ease, using the Y
                // axis when it overflows. Example: scrollY=150, maxScrlY=600 and scrollTime=60000
                // give fraction 0.25, which maps to 0.333 and a phase of 20000 ms on the forward
                // pass. A tap without a drag starts or resumes the zoom instead.
                if (!is_zooming && is_scrolling) {
                    // start scroll animation from current scroll pos
                    if (maxScrlY > 0) {
                        animationScroll = (int)(scrollTime * scrollToFraction(scrollY / maxScrlY));
                    } else if (maxScrlX > 0) {
                        animationScroll = (int)(scrollTime * scrollToFraction(scrollX / maxScrlX));
                    } else {
                        animationScroll = 0;
                    }
                    startScrollAnimation(ANIM_SCROLL_PAUSE_TIME);
                } else {
                    // start or continue zoom animation
                    startZoomAnimation();
                }
                is_scrolling = false;
                is_down = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture resumes whichever mode was active at touch-down.
                is_scrolling = false;
                is_down = false;
                if (is_zooming) {
                    startZoomAnimation();
                } else {
                    startScrollAnimation(ANIM_SCROLL_PAUSE_TIME);
                }
                break;
        }
        return is_captured;
    }

}
