/*
 * Edits page margins with a wheel seeker on a disk layout, an auto button and a back button, and
 * stores the result in engine properties. Margins are counted in points, which are tenths of a
 * percent (250 = 25%). The slider maps progress p to round(250·p²), and update maps back with
 * sqrt(points·0.004). While the user drags, the activity draws a live preview; on release the
 * value is written to all four margin properties with preset "custom", or to preset "none" at
 * zero. A preset of "unset" or "normal" counts as auto, and reportMarginsState posts a text only
 * when the displayed state changes.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.DiskLayout;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.control.BaseAction;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class MarginsWidget extends ProgressReportWidget implements
		Seeker.OnWheelChangeListener, View.OnClickListener {
	private static final List<LayoutMode> LOUT_MODES = Collections
			.unmodifiableList(Arrays.asList(LayoutMode.DISK));
	/**
	 * Last reported percent and mode; a null mode means nothing has been reported yet, which
	 * forces the next report.
	 */
	private int reported_value;
	private Boolean reported_margins_auto;
	/**
	 * Set while update runs, so that onCheckedChanged ignores the setChecked call made by update
	 * itself.
	 */
	private boolean updating;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saved) {
		int res_id = 0;
		res_id = R.layout.margins_widget_disk;

		View view = null;
		view = inflater.inflate(res_id, container, false);
		Utils.setBackground(view, this, getConfig());

		IWidget cfg = getConfig();
		// Disk styling applies only when the inflated root is a DiskLayout; each optional key is
		// skipped when the config lacks it.
		if (view instanceof DiskLayout) {
			DiskLayout dl = (DiskLayout) view;

			dl.setSeparatorDrawable(Utils.makeDrawable(inflater.getContext(),
					cfg.getString("divider", "drawableDiskSeparator"), null));

			if (cfg.hasOther("border-size"))
				dl.setBorderSize(Math.round(Utils.getDimension(
						inflater.getContext(),
						cfg.getString("border-size", null))));
			if (cfg.hasOther("border-colors"))
				dl.setBorderColors(Utils.getColorStateList(
						inflater.getContext(),
						cfg.getString("border-colors", null)));
			if (cfg.hasOther("sector-colors"))
				dl.setSectorColors(Utils.getColorStateList(
						inflater.getContext(),
						cfg.getString("sector-colors", null)));
		}

		Seeker sk = (Seeker) view.findViewById(R.id.sb_margins);
		if (sk != null) {
			sk.setClickable(true);

			sk.setOnWheelChangeListener(this);
			// The seeker runs from 0 to 1 and holds the square root of the margin's fraction of
			// 250 points.
			sk.setMin(0);
			sk.setMax(1);

			GUIObject progr_cfg = cfg.getGuiObject("progress-drawable");
			if (progr_cfg != null) {
				int sz = Math.round(Utils.getDimension(inflater.getContext(),
						progr_cfg.getString("size", "2dp")));
				int bg_color = Utils.getColor(inflater.getContext(),
						progr_cfg.getString("remain-color", "#ff808080"),
						0xff808080);
				int pg_color = Utils.getColor(inflater.getContext(),
						progr_cfg.getString("progress-color", "#ff000000"),
						0xff000000);
				sk.setProgressDrawableParams(pg_color, bg_color, sz);
			}

			GUIObject thumb_cfg = cfg.getGuiObject("thumb-icon");
			if (null != thumb_cfg) {
				final Drawable thumb_icon = Utils.getIcon(
						inflater.getContext(), thumb_cfg);
				sk.setThumbDrawable(thumb_icon);
			}
		}
		// Resetting here makes the first report after the view is created always post.
		reported_margins_auto = null;

		View btn = view.findViewById(R.id.btn_back);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = view.findViewById(R.id.btn_margins_auto);
		if (btn != null) {
			btn.setOnClickListener(this);
			Utils.showDescriptionOnLongClick(btn);
		}
		return view;
	}

	@Override
	public List<LayoutMode> getLayoutModes() {
		return LOUT_MODES;
	}

	@Override
	public void setEditMode(final boolean on) {
		getContentView().setEnabled(!on);
		getContentView().setFocusable(!on);
	}

	@Override
	public void update() {
		this.updating = true;
		super.update();
		Seeker sb = (Seeker) getContentView().findViewById(R.id.sb_margins);

		DialogManager dmgr = (DialogManager) getDlgMgr();
		ReaderActivity ract = dmgr.ract;

		String margin_preset = ract.frame.jdev
				.getPropertyValue("prf.css.page.margin_preset");
		boolean margins_auto = "unset".equals(margin_preset)
				|| "normal".equals(margin_preset);

		if (null != sb) {
			int points = ract.getDrawingPageMarginsPoints();
			// Example: 100 points gives 100·0.004 = 0.4, and sqrt(0.4) ≈ 0.632.
			sb.setProgress((float) Math.pow(points * 0.004f, 0.5));
			// Checked means manual margins.
			sb.setChecked(!margins_auto);
		}

		Utils.activate(getContentView(), R.id.btn_margins_auto, margins_auto);
		Utils.activate(getContentView(), R.id.sb_margins, !margins_auto);

		// Cleared before reporting so that later checkbox changes made by the user are handled
		// again.
		this.updating = false;
		reportMarginsState();
	}

	private void reportMarginsState() {
		if (isReportEnabled()) {
			DialogManager dmgr = (DialogManager) getDlgMgr();
			ReaderActivity ract = dmgr.ract;

			String margin_preset = ract.frame.jdev
					.getPropertyValue("prf.css.page.margin_preset");
			boolean margins_auto = "unset".equals(margin_preset)
					|| "normal".equals(margin_preset);

			if (!margins_auto) {
				// Points become a whole percent: 125 points gives 12.5, which Math.round turns
				// into 13.
				int percent = Math.round(0.1f * ract
						.getDrawingPageMarginsPoints());
				// Posts on the first report, on a switch away from auto, or when the percent
				// differs from the last one posted.
				if (reported_margins_auto == null || reported_margins_auto
						|| reported_value != percent) {
					reportProgress("Margins: Manual, <b>" + percent + "%</b>");
					reported_margins_auto = false;
					reported_value = percent;
				}
			} else {
				if (reported_margins_auto == null || !reported_margins_auto) {
					reportProgress("Margins: Auto");
					reported_margins_auto = true;
				}
			}
		}
	}

	/**
	 * Parses a left margin such as "12.5%" into 125 points and clamps it to 0–250. The default is
	 * 30 points (3%) when the value is one character long, lacks a "%" or fails to parse.
	 */
	private int calcCurrentMarginPoints() {
		int points = 30;
		String val = ReaderContext.getJniWrapper().getPropertyValue(
				"prf.css.page.margin_left");
		if (val.length() > 1 && val.endsWith("%")) {
			try {
				points = Math.round(10 * Float.parseFloat(val.substring(0,
						val.length() - 1).trim()));
				if (points < 0)
					points = 0;
				if (points > 250)
					points = 250;
			} catch (NumberFormatException nfe) {
				// keep the default margin
			}
		}
		return points;
	}

	@Override
	public void onProgressChanged(View view, float progress, boolean fromUser) {
		if (fromUser) {
			// Squaring gives finer steps near zero: progress 0.5 becomes 0.25, and 250·0.25 = 62.5
			// rounds to 63 points.
			final float prog2 = (float) Math.pow(progress, 2.0);
			DialogManager dmgr = (DialogManager) getDlgMgr();
			dmgr.ract.setDrawingPageMargins(true, Math.round(250 * prog2));
			update();
		}
	}

	@Override
	public void onStart() {
		reported_margins_auto = null;

		DialogManager dmgr = (DialogManager) getDlgMgr();
		// Seeds the activity's drawn margins from the stored left margin, with preview off.
		dmgr.ract.setDrawingPageMargins(false, calcCurrentMarginPoints());
	}

	@Override
	public void onStartTrackingTouch(View view) {
		GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuMargins_Slide);
		DialogManager dmgr = (DialogManager) getDlgMgr();
		// The preview starts from the stored property value rather than from the slider position.
		dmgr.ract.setDrawingPageMargins(true, calcCurrentMarginPoints());
		reported_margins_auto = null;
	}

	@Override
	public void onStopTrackingTouch(View view) {
		DialogManager dmgr = (DialogManager) getDlgMgr();
		int points = dmgr.ract.getDrawingPageMarginsPoints();
		if (points < 0)
			points = 0;
		if (points > 250)
			points = 250;

		// Ends the preview with the clamped points. Zero only sets the preset to "none" and leaves
		// the margin values as they were.
		dmgr.ract.setDrawingPageMargins(false, points);
		if (points == 0)
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_preset", "none", true);
		else {
			// For example 125 points formats as "12.5%". The four margins are written first and
			// the preset last.
			String sval = String.format(Locale.ENGLISH, "%.1f%%",
					points * 0.1);
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_left", sval, false);
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_right", sval, false);
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_top", sval, false);
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_bottom", sval, false);
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_preset", "custom", true);
		}

		// Forces the next report, because the state may have changed in the engine.
		reported_margins_auto = null;
	}

	@Override
	public void onCheckedChanged(View view, boolean isChecked) {
		if (!updating) {
			// Checked selects "custom" (manual) and unchecked selects "normal", which update
			// treats as auto.
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_preset",
					isChecked ? "custom" : "normal", true);
			this.update();
		}
	}

	@Override
	public void onClick(View v) {
		// Back closes this fragment and then fires the configured back-cmd, which defaults to
		// "ShowDiskbar".
		if (v.getId() == R.id.btn_back) {
			getGuiFragment().close();
			BaseAction action = new BaseAction();
			action.setActionCommand(getConfig().getString("back-cmd",
					"ShowDiskbar"));
			getDlgMgr().fireAction(action, this);
		} else if (v.getId() == R.id.btn_margins_auto) {
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuMargins_Auto);
			// update treats the "normal" preset as auto, so the seeker is deactivated.
			ReaderContext.getJniWrapper().setPropertyValue(
					"prf.css.page.margin_preset", "normal", true);
			this.update();
		}
	}
}
