/*
 * A time-based one-dimensional scroller. An interpolator maps seconds since start to a coordinate
 * and a velocity. Callers call start, then computeScrollOffset once per frame, and read getCoord,
 * or takeOffset for the change since the last take. computeScrollOffset clamps the coordinate to
 * [min, max]. It stops running at a bound when the motion points outward, when the interpolator
 * reports finished, or when min equals max. pause and resume shift start_time so that paused time
 * does not count.
 */
package com.cyvevo.bookviewer.scr;

import android.view.animation.AnimationUtils;

public class BookScroller {

    /**
     * Each method receives the time in seconds since start.
     */
    public static abstract class BookInterpolator {
        abstract float getCoord(float time);
        abstract float getVelocity(float time);
        abstract boolean isFinished(float time);
    }

    public static final class LinearInterpolator extends BookInterpolator {
        float start_coord, velocity;

        public LinearInterpolator(float velocity) {
            this.velocity = velocity;
        }

        public LinearInterpolator(float velocity, float start_coord) {
            this.velocity = velocity;
            this.start_coord = start_coord;
        }

        float getCoord(float time) {
            return start_coord + velocity * time;
        }

        float getVelocity(float time) {
            return velocity;
        }

        boolean isFinished(float time) {
            // A linear motion never ends by itself unless its velocity is zero; it otherwise stops
            // only at a bound in computeScrollOffset.
            return velocity == 0;
        }
    }

    public static final class AccelerateInterpolator extends BookInterpolator {
        public final float velocity, accelerate, max_time;

        public AccelerateInterpolator(float velocity, float accelerate, float time) {
            this.velocity = velocity;
            // Forces the acceleration to oppose the velocity, so the motion always decelerates.
            // Velocity 100 with accelerate 50 or -50 gives -50; velocity -100 gives +50.
            this.accelerate = -accelerate * Math.signum(velocity) * Math.signum(accelerate);
            this.max_time = time;
        }

        float getCoord(float time) {
            return velocity * time + accelerate * time * time * 0.5f;
        }

        float getVelocity(float time) {
            return velocity + accelerate * time;
        }

        boolean isFinished(float time) {
            return time >= max_time;
        }
    }

    private BookInterpolator interp;
    private int min_coord, max_coord;
    private long start_time;
    private float last_coord, curr_coord, curr_velocity;
    private long pause_time;
    private long last_atime;
    private boolean last_res, running;

    public BookScroller(BookInterpolator interp, int min, int max) {
        this.interp = interp;
        min_coord = min;
        max_coord = max;
    }

    public boolean isStarted() {
        // Zero means not started; reset restores that state.
        return start_time != 0;
    }

    public boolean isInfinit() {
        return (min_coord == Integer.MIN_VALUE) && (max_coord == Integer.MAX_VALUE);
    }

    public boolean computeScrollOffset(long atime) {
        // Calls with the same animation time return the cached result without resampling, so
        // several callers per frame see one step.
        if (atime == last_atime) {
            return last_res;
        } else {
            last_atime = atime;
        }
        if (!running) {
            return (last_res = false);
        }
        last_res = true;
        // While paused it still reports active but leaves the coordinate frozen.
        if (pause_time != 0)
            return true;
        // The millisecond difference goes to seconds, e.g. 1500 ms gives 1.5.
        float time = (int)(atime - start_time) * 0.001f;
        curr_coord = interp.getCoord(time);
        curr_velocity = interp.getVelocity(time);
        if (curr_coord < min_coord) {
            curr_coord = min_coord;
            // At a bound it stops only if the velocity points further outward; motion heading back
            // inside keeps running.
            if (curr_velocity <= 0) running = false;
        }
        if (curr_coord > max_coord) {
            curr_coord = max_coord;
            if (curr_velocity >= 0) running = false;
        }
        if (interp.isFinished(time) || (min_coord == max_coord))
            running = false;
        return true;
    }

    public float getCoord() {
        return curr_coord;
    }

    /**
     * Consumes the change since the previous take; peekOffset reads the same value without
     * consuming it.
     */
    public float takeOffset() {
        float delta = curr_coord - last_coord;
        last_coord = curr_coord;
        return delta;
    }

    public float peekOffset() {
        return curr_coord - last_coord;
    }

    public float getVelocity() {
        return curr_velocity;
    }

    public boolean isPaused() {
        return pause_time != 0;
    }

    public void pause() {
        pause(AnimationUtils.currentAnimationTimeMillis());
    }

    public void pause(long atime) {
        // Samples the coordinate first, so it reflects the pause moment. A repeated pause keeps
        // the first pause time.
        if (pause_time == 0) {
            computeScrollOffset(atime);
            pause_time = atime;
        }
    }

    public void resume() {
        resume(AnimationUtils.currentAnimationTimeMillis());
    }

    public void resume(long atime) {
        if (pause_time != 0) {
            // Moves the start later by the paused span, e.g. paused at 1000 and resumed at 1400
            // shifts it by 400 ms.
            start_time += (atime - pause_time);
            pause_time = 0;
        }
        computeScrollOffset(atime);
    }

    public void start() {
        start(AnimationUtils.currentAnimationTimeMillis());
    }

    public void start(long atime) {
        // last_coord is zeroed, so the first takeOffset also includes a linear start_coord.
        last_coord = curr_coord = 0;
        start_time = atime;
        running = true;
    }

    public void reset(BookInterpolator interp, int min, int max) {
        this.interp = interp;
        min_coord = min;
        max_coord = max;
        start_time = 0;
        last_coord = curr_coord = curr_velocity = 0;
        pause_time = last_atime = 0;
        running = last_res = false;
    }

    public void setVelocity(float velocity) {
        // Re-bases a running linear motion at the current time, so the coordinate stays continuous
        // while the slope changes. It is ignored for other interpolators.
        if (!running || !(interp instanceof LinearInterpolator))
            return;
        LinearInterpolator linterp = (LinearInterpolator)interp;
        long atime = AnimationUtils.currentAnimationTimeMillis();
        float time = (int)(atime - start_time) * 0.001f;
        linterp.start_coord = linterp.getCoord(time);
        linterp.velocity = velocity;
        start_time = atime;
    }

}
