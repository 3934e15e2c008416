/*
 * Shows a progress bar for the zoom level during a scaling gesture, on a logarithmic scale between
 * a minimum and a maximum factor. `makeInstance` stores the three factors as arguments; `onCreate`
 * reads them back and normalizes the range, and `onCreateView` builds the bar and applies the
 * current factor. `checkState` closes the state once the gesture is released, first clearing the
 * reader's view state if scaling is still marked as in progress.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyvevo.bookviewer.ReaderActivity;

import net.lanlelin.ui.theme.model.IFragmentCfg;

public class ScalingState extends StateFragment {

	private static final IFragmentCfg config = new IFragmentCfg("scaling_state_fragment");

	@Override final public IFragmentCfg getConfig() {return config;}

	private ProgressBar pbar;
	private float scale_factor, min_scale_factor, max_scale_factor;
	private double min_log, max_log;

	public static ScalingState makeInstance(float scale, float min, float max) {
		Bundle args = new Bundle();
		args.putFloat("min_scale_factor", min);
		args.putFloat("max_scale_factor", max);
		args.putFloat("scale_factor", scale);
		ScalingState fr = new ScalingState();
		fr.setArguments(args);
		return fr;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		float scale = getArguments().getFloat("scale_factor");
		float min = getArguments().getFloat("min_scale_factor");
		float max = getArguments().getFloat("max_scale_factor");
		initializeScaleBar(scale, min, max);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pbar = newProgressBar(inflater.getContext());
		setScaleBar(scale_factor);
		return pbar;
	}
	@Override public void onDestroyView() {
		pbar = null;
		super.onDestroyView();
	}
	@Override public void checkState() {
		if (!isUiAdded())
			close();
		else {
			ReaderActivity ract = getReaderActivity();
			if (ract != null && !ract.frame.isGestireDown()) {
				if (ract.frame.isScalingNow())
					ract.frame.clearReaderViewState(ract.frame.getPrimaryReader());
				close();
			}
		}
	}

	public boolean keepStateOnStop() {
		return false;
	}

	/**
	 * `min` is floored at 0.00001 so its logarithm is finite. An empty or inverted range becomes
	 * min..1.1·min, so `max_log`, the log of max/min, is never zero.
	 */
	public void initializeScaleBar(float scale, float min, float max) {
		if (min <= 0.00001f)
			min = 0.00001f;
		if (max <= min)
			max = min * 1.1f;
		min_scale_factor = min;
		max_scale_factor = max;
		min_log = Math.log(min_scale_factor);
		max_log = Math.log(max_scale_factor/min_scale_factor);
		setScaleBar(scale);
	}
	/**
	 * Clamps to the range and maps the factor to 0..100 as log(scale/min)/log(max/min)·100. For
	 * example, min 0.5, max 8 and scale 2 give log 4/log 16·100 = 50. The factor is stored even
	 * without a bar so `onCreateView` can apply it later.
	 */
	public void setScaleBar(float scale) {
		if (scale > max_scale_factor)
			scale = max_scale_factor;
		if (scale < min_scale_factor)
			scale = min_scale_factor;
		scale_factor = scale;
		if (pbar != null) {
			double val = Math.log(scale_factor) - min_log;
			val *= 100.0;
			val /= max_log;
			pbar.setProgress((int)val);
		}
	}
}
