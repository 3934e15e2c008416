/*
 * Turns a drag gesture that started at (x0, y0) into either a screen backlight level or an
 * auto-scroll speed, chosen by the command name in the fragment arguments. makeInstance packs the
 * start point, starting value and command into a Bundle, and onCreate reads them back into public
 * fields. onCreateView builds a progress bar only for the two backlight commands. Each
 * applayDragTo call measures the pointer's offset from the start as a fraction of the reader frame
 * and applies the new value. checkState closes the fragment once its UI is detached or the frame
 * no longer reports a gesture in progress.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.ScrView;

import net.lanlelin.ui.theme.model.IFragmentCfg;

public class DragAreaState extends StateFragment {

	private static final IFragmentCfg config = new IFragmentCfg("drag_area_fragment");
	
	final public IFragmentCfg getConfig() {
		return config;
	}
	
	/**
	 * The values go into the arguments Bundle rather than straight into fields, because Android
	 * restores fragment arguments when it recreates the fragment; onCreate copies them back into
	 * the fields below.
	 */
	public static DragAreaState makeInstance(boolean vertical, String cmd, int x0, int y0, float value0)
	{
		Bundle args = new Bundle();
		args.putBoolean("vertical", vertical);
		args.putString("cmd", cmd);
		args.putInt("x0", x0);
		args.putInt("y0", y0);
		args.putFloat("value0", value0);
		DragAreaState fr = new DragAreaState();
		fr.setArguments(args);
		return fr;
	}

	public boolean vertical;
	public String cmd;
	public int x0, y0;
	public float value0;
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		vertical = getArguments().getBoolean("vertical");
		cmd = getArguments().getString("cmd");
		x0 = getArguments().getInt("x0");
		y0 = getArguments().getInt("y0");
		value0 = getArguments().getFloat("value0");
	}

	private ProgressBar pbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		// Only the backlight commands get a view; for the auto-scroll commands pbar stays null, so
		// a null view is returned and the fragment has no UI.
		if (Cmd.BacklightBrighter.name().equals(cmd) || Cmd.BacklightDarker.name().equals(cmd)) {
			pbar = newProgressBar(getActivity());
			pbar.setMax(100);
			// value0 is treated as a 0..1 fraction and shown as a percentage, e.g. 0.42 gives 42.
			pbar.setProgress((int)(value0 * 100));
		}
		return pbar;
	}
	
	@Override
	public void onDestroyView() {
		// The reference is dropped with the view; applayDragTo checks pbar for null, so later
		// drags still work without a bar.
		pbar = null;
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	public boolean keepStateOnStop() {
		return false;
	}
	
	@Override
	public void checkState() {
		// The state ends as soon as the UI is gone or the finger is lifted; if there is no reader
		// activity it stays open.
		if (!isUiAdded())
			close();
		else {
			ReaderActivity ract = getReaderActivity();
			if (ract != null) {
				if (!ract.frame.isGestireDown())
					close();
			}
		}
	}
	
	public void applayDragTo(int x, int y) {
		ReaderActivity ract = getReaderActivity();
		ScrView primary_reader = ract.frame.getPrimaryReader();
		
		// dist is the signed offset along one axis, as a fraction of the frame size; e.g. y - y0 =
		// 200 on a 1000-pixel-high frame gives 0.2.
		float dist;
		if (vertical) {
			dist = (float)(y - y0);
			dist /= ract.frame.getHeight();
		}
		else {
			dist = (float)(x - x0);
			dist /= ract.frame.getWidth();
		}
		
		if (Cmd.BacklightBrighter.name().equals(cmd)) {
			// Dragging down or right (positive dist) lowers the level. Clamping at 0 keeps pow
			// away from a negative base, and the 1.25 power bends the curve; e.g. value0 0.5 and
			// dist 0.1 give 0.35^1.25 ≈ 0.269.
			float br = (float)Math.pow(Math.max(0f, value0 - 1.5f * dist), 1.25);
			ract.setBacklightManual(true, br);
			if (pbar != null) {
				// The 0.80 power undoes the 1.25 curve (1.25 × 0.8 = 1), so the bar shows the
				// linear value; e.g. 0.269 goes back to about 0.35, which shows as 35.
				br = (float)Math.pow(ract.getBacklightValue(), 0.80f);
				pbar.setProgress((int)(br * 100));
			}
		}
		if (Cmd.BacklightDarker.name().equals(cmd)) {
			float br = (float)Math.pow(Math.max(0f, value0 + 1.5f * dist), 1.25);
			ract.setBacklightManual(true, br);
			if (pbar != null) {
				br = (float)Math.pow(ract.getBacklightValue(), 0.80f);
				pbar.setProgress((int)(br * 100));
			}
		}
		if (Cmd.AutoScrollFaster.name().equals(cmd)) {
			// The speed scales exponentially, so a drag in the negative direction speeds scrolling
			// up; e.g. dist -0.25 multiplies value0 by e ≈ 2.72, and dist 0.25 by about 0.37.
			ReaderActivity.auto_scroll_speed = value0 * (float)Math.exp(-4 * dist);
			ract.frame.speedupAutoScrolling(primary_reader, ReaderActivity.auto_scroll_speed);
		}
		if (Cmd.AutoScrollSlower.name().equals(cmd)) {
			ReaderActivity.auto_scroll_speed = value0 * (float)Math.exp(4 * dist);
			ract.frame.speedupAutoScrolling(primary_reader, ReaderActivity.auto_scroll_speed);
		}
	}
}
