/*
 * Base for pinch-scaling view states. On creation it takes over whatever the previous state's slot
 * holds and keeps drawing it with extra flag bits, while subclasses track the gesture through
 * start, update and stop calls. Scale progress goes to the scaling_state fragment, whose bar is
 * initialized once with the min and max bounds and afterwards only moved. Stopping the transit
 * clears that mark, so the next report initializes the bar again.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.dialog.ScalingState;

public abstract class AbstractScaleTransit extends AbstractViewState {
	private boolean fragment_initialized;
	protected float scale_factor = 1.0f;
	protected float rescale_factor = 1.0f;
	protected float min_scale_factor = 1.0f;
	protected float max_scale_factor = 1.0f;
	protected final ViewSlot trn = ViewSlot.create(this);
	
	public AbstractScaleTransit(ReaderViewState prev) {
		super(prev);
		trn.swap(prev.getSlot());
	}

	@Override
	public boolean isTransition() {
		return true;
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		if(trn.get() != null)
			trn.get().drawTransit(drawer, draw_flags | 3);
	}
	
	public abstract boolean isScaling();
	@SuppressLint("FloatMath")
	protected final float getDist(float x0, float y0, float x1, float y1) {
		// Euclidean distance between the two touch points, e.g. (0,0) and (3,4) give 5.
		return FloatMath.sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0));
	}
	public abstract void startScale(boolean continues, float x0, float y0, float x1, float y1);
	public abstract void updateScale(boolean continues, float x0, float y0, float x1, float y1);
	public abstract void stopScaling();
	
	@Override
	public void stopTransit() {
		ReaderActivity ract = ReaderContext.getReaderActivity();
		if(ract != null) ract.stopScalingCommand();
		fragment_initialized = false;
		super.stopTransit();
	}
	
	protected final void reportScaleFactor() {
		ReaderActivity ract = ReaderContext.getReaderActivity();
		if(ract != null) {
			ScalingState sclfr = (ScalingState)ract.getFragment("scaling_state_fragment");
			if(sclfr != null) {
				if(!fragment_initialized) {
					sclfr.initializeScaleBar(scale_factor, min_scale_factor, max_scale_factor);
					fragment_initialized = true;
				} else {
					sclfr.setScaleBar(scale_factor);
				}
			}
		}
	}
}
