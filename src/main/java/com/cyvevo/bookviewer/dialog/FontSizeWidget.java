/*
 * A floating widget with a scale slider and buttons for fit modes, original scale, font selection
 * and going back, all driving the ReaderFrame's zoom. The slider works in natural-log space:
 * onStart and update set its range to the logs of the frame's minimum and maximum scale and its
 * position to the log of the current scale. A drag is turned back with exp and passed to
 * frame.onScale as a ratio to initial_scale, between onScaleBegin and onScaleEnd. reported_scale
 * holds the last percentage shown, so the progress text changes only when the whole percent
 * changes. is_paginated and is_reflow are read once in onCreate; they pick the disk layout,
 * disable font selection and decide which scale buttons update marks as active.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayScale;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.DiskLayout;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

public class FontSizeWidget extends ProgressReportWidget implements
        Seeker.OnWheelChangeListener, View.OnClickListener {
    /**
     * Layout modes this widget offers, in this order.
     */
    private static final List<LayoutMode> LOUT_MODES = Collections.unmodifiableList(Arrays.asList(
            new LayoutMode[] { LayoutMode.DISK, LayoutMode.RECT, LayoutMode.HORZ, LayoutMode.VERT }));

    private ReaderFrame frame;
    private float initial_scale, max_scale, min_scale;
    private int reported_scale;
    private boolean is_paginated, is_reflow;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        frame = ((ReaderActivity)getDlgMgr().getActivity()).frame;
        ReaderView rv = frame.getPrimaryReader();
        // Counts as paginated only when a primary reader exists and its pagination is PAGINATED.
        is_paginated = rv != null && rv.smgr.pagination == DisplayPagination.PAGINATED;
        is_reflow = frame.jdev.getPropertyBool("doc.pdf_reflow", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Stays 0 for any other layout mode, in which case no view is made.
        int res_id = 0;
        switch(Utils.bestLayoutMode(this)) {
            case DISK: res_id = is_paginated ? R.layout.pagesize_widget_disk : R.layout.fontsize_widget_disk; break;
            case RECT: res_id = R.layout.fontsize_widget_rect; break;
            case HORZ: res_id = R.layout.fontsize_widget_horz; break;
            case VERT: res_id = R.layout.fontsize_widget_vert; break;
            default: break;
        }
        View view = res_id == 0 ? null : inflater.inflate(res_id, container, false);
        if(view == null) return null;
        Utils.setBackground(view, this, getConfig());
        // Reset so the first report after inflating is always shown.
        reported_scale = -1;
        IWidget cfg = getConfig();
        if(view instanceof DiskLayout) {
            DiskLayout dl = (DiskLayout)view;
            // The border and sector keys are optional theme settings; when one is missing,
            // DiskLayout keeps its own setting.
            dl.setSeparatorDrawable(Utils.makeDrawable(inflater.getContext(),
                    cfg.getString("divider", "drawableDiskSeparator"), null));
            if(cfg.hasOther("border-size"))
                dl.setBorderSize(Math.round(Utils.getDimension(inflater.getContext(), cfg.getString("border-size", null))));
            if(cfg.hasOther("border-colors"))
                dl.setBorderColors(Utils.getColorStateList(inflater.getContext(), cfg.getString("border-colors", null)));
            if(cfg.hasOther("sector-colors"))
                dl.setSectorColors(Utils.getColorStateList(inflater.getContext(), cfg.getString("sector-colors", null)));
        }
        Seeker sk = (Seeker)view.findViewById(R.id.sb_scale);
        if(sk != null) {
            sk.setOnWheelChangeListener(this);
            GUIObject progr_cfg = cfg.getGuiObject("progress-drawable");
            if(progr_cfg != null) {
                // Defaults: a 2dp track, grey for the remaining part and black for progress.
                int sz = Math.round(Utils.getDimension(inflater.getContext(), progr_cfg.getString("size", "2dp")));
                int bg = Utils.getColor(inflater.getContext(), progr_cfg.getString("remain-color", "#ff808080"), 0xff808080);
                int pg = Utils.getColor(inflater.getContext(), progr_cfg.getString("progress-color", "#ff000000"), 0xff000000);
                sk.setProgressDrawableParams(pg, bg, sz);
            }
            GUIObject thumb_cfg = cfg.getGuiObject("thumb-icon");
            if(thumb_cfg != null) {
                Drawable thumb_icon = Utils.getIcon(inflater.getContext(), thumb_cfg);
                sk.setThumbDrawable(thumb_icon);
            }
        }
        setClickListener(view, R.id.btn_font_select);
        setClickListener(view, R.id.btn_scale_fit_width);
        setClickListener(view, R.id.btn_scale_fit_height);
        setClickListener(view, R.id.btn_scale_fit_screen);
        setClickListener(view, R.id.btn_scale_original);
        setClickListener(view, R.id.btn_back);
        // Font selection is disabled for paginated or reflowed documents.
        if(is_paginated || is_reflow) setEnabled(view, R.id.btn_font_select, false);
        return view;
    }

    /**
     * Layouts differ in which buttons they hold, so a missing id is skipped.
     */
    private void setClickListener(View root, int res_id) {
        View btn = root.findViewById(res_id);
        if(btn != null) {
            btn.setOnClickListener(this);
            Utils.showDescriptionOnLongClick(btn);
        }
    }

    private void setEnabled(View root, int res_id, boolean enabled) {
        View btn = root.findViewById(res_id);
        if(btn != null) {
            btn.setEnabled(enabled);
            btn.setFocusable(enabled);
            btn.setClickable(enabled);
        }
    }

    @Override
    public List<LayoutMode> getLayoutModes() {
        return LOUT_MODES;
    }

    @Override
    public void setEditMode(boolean on) {
        // Ends any scale gesture in progress; in edit mode the slider's listener is removed so
        // moving it cannot zoom.
        frame.onScaleEnd(null, true);
        Seeker sk = (Seeker)getContentView().findViewById(R.id.sb_scale);
        if(on) {
            getContentView().setEnabled(false);
            getContentView().setFocusable(false);
            if(sk != null) sk.setOnWheelChangeListener(null);
        } else {
            getContentView().setEnabled(true);
            getContentView().setFocusable(true);
            if(sk != null) sk.setOnWheelChangeListener(this);
        }
    }

    @Override
    public void onStart() {
        reported_scale = -1;
        // Baseline for the ratios in onProgressChanged. Slider values are logs, e.g. a scale range
        // of 0.5 to 4 becomes about -0.693 to 1.386, and a scale of 1.0 sits at 0.
        initial_scale = frame.getCurrScaleFactor();
        max_scale = frame.getMaxScaleFactor();
        min_scale = frame.getMinScaleFactor();
        Seeker sk = (Seeker)getContentView().findViewById(R.id.sb_scale);
        if(sk != null) {
            sk.setMin((float)Math.log(min_scale));
            sk.setMax((float)Math.log(max_scale));
            // A NaN current scale leaves the slider where it is and reports nothing.
            if(!Float.isNaN(initial_scale)) {
                float progress = (float)Math.log(initial_scale);
                sk.setProgress(progress);
                reportScaleProgress(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(View view) {
        // A scale gesture starts only when the frame reports a stable transition; otherwise
        // isScalingNow stays false and onProgressChanged ignores the drag.
        if(frame.hasStableTransion()) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuFont_Slide);
            frame.onScaleBegin(null, 0,0, frame.getWidth(), frame.getHeight());
        }
        reported_scale = -1;
        // Sets the baseline again, so ratios during this drag are relative to the scale at touch
        // start.
        initial_scale = frame.getCurrScaleFactor();
    }

    @Override
    public void onStopTrackingTouch(View view) {
        // If a gesture ran, it is ended and the baseline taken from the result; otherwise the drag
        // had no effect, so the slider snaps back to the current scale.
        if(frame.isScalingNow()) {
            frame.onScaleEnd(null, false);
            reported_scale = -1;
            initial_scale = frame.getCurrScaleFactor();
        } else {
            reported_scale = -1;
            initial_scale = frame.getCurrScaleFactor();
            float progress = (float)Math.log(initial_scale);
            ((Seeker)view).setProgress(progress);
        }
    }

    private void reportScaleProgress(float progress) {
        if(!isReportEnabled() || Float.isNaN(progress)) return;
        // Percent is exp(progress) × 100 rounded, e.g. progress 0.405 gives 1.499 and so 150.
        int scl = (int)Math.round(100 * Math.exp(progress));
        if(reported_scale != scl) {
            String tscl = Integer.toString((int)Math.round(100 * Math.exp(progress)));
            reportProgress("Scale: <b>" + tscl + " %</b>");
            reported_scale = scl;
        }
    }

    @Override
    public void onProgressChanged(View view, float progress, boolean fromUser) {
        // User moves count only during an active gesture; programmatic changes (fromUser false)
        // just update the report.
        if(fromUser && !frame.isScalingNow()) return;
        // Ratio to the scale at gesture start, e.g. initial 1.2 with the slider at log(1.8) gives
        // 1.5.
        float scale = (float)(Math.exp(progress) / initial_scale);
        if(Float.isNaN(scale)) return;
        if(fromUser) frame.onScale(null, scale, 0,0,0);
        reportScaleProgress(progress);
    }

    @Override
    public void onCheckedChanged(View view, boolean checked) { }

    @Override
    public void onClick(View view) {
        DialogManager dmgr = (DialogManager)getDlgMgr();
        ReaderActivity ract = dmgr.ract;
        if(view.getId() == R.id.btn_back) {
            // Closes the widget, then runs the configured back-cmd, ShowDiskbar by default.
            getGuiFragment().close();
            ract.onAction(Cmd.valueOfString(getConfig().getString("back-cmd", "ShowDiskbar")));
        } else if(view.getId() == R.id.btn_font_select) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuFont_Select);
            // All widgets are closed before the font dialog is opened.
            dmgr.closeAllActionEnd();
            ract.onAction(Cmd.DlgSelectFont);
        } else if(view.getId() == R.id.btn_scale_fit_width) {
            ract.onAction(Cmd.DscaleFitWidth);
        } else if(view.getId() == R.id.btn_scale_fit_height) {
            ract.onAction(Cmd.DscaleFitHeight);
        } else if(view.getId() == R.id.btn_scale_fit_screen) {
            ract.onAction(Cmd.DscaleFitScreen);
        } else if(view.getId() == R.id.btn_scale_original) {
            ract.onAction(Cmd.DscaleOrigScale);
        }
    }

    @Override
    public void update() {
        super.update();
        Seeker sk = (Seeker)getContentView().findViewById(R.id.sb_scale);
        if(sk != null) {
            max_scale = frame.getMaxScaleFactor();
            min_scale = frame.getMinScaleFactor();
            initial_scale = frame.getCurrScaleFactor();
            // A NaN current scale returns here, so the button states below are not updated either.
            if(Float.isNaN(initial_scale)) return;
            sk.setMin((float)Math.log(min_scale));
            sk.setMax((float)Math.log(max_scale));
            float progress = (float)Math.log(initial_scale);
            sk.setProgress(progress);
            reportScaleProgress(progress);
        }
        ReaderView rw = frame.getPrimaryReader();
        if(is_paginated) {
            DisplayMode dmode = rw != null ? rw.smgr.dmode : DisplayMode.DEFAULT;
            DisplayScale scl = rw != null ? rw.smgr.dscale : DisplayScale.DEFAULT;
            // The slider shows as active when the page scale is not 1.
            boolean scale_activated = rw != null && rw.smgr.getScalePage() != 1;
            // PAGE marks the button matching the display scale; SCROLL marks fit-width in
            // fit-width mode and the other three otherwise; SCREEN and BOOK mark only fit-screen.
            switch(dmode) {
                case PAGE:
                    Utils.activate(getContentView(), R.id.btn_scale_fit_width, scl == DisplayScale.FIT_WIDTH);
                    Utils.activate(getContentView(), R.id.btn_scale_fit_height, scl == DisplayScale.FIT_HEIGHT);
                    Utils.activate(getContentView(), R.id.btn_scale_fit_screen, scl == DisplayScale.FIT_PAGE);
                    Utils.activate(getContentView(), R.id.btn_scale_original, scl == DisplayScale.ORIGINAL);
                    Utils.activate(getContentView(), R.id.sb_scale, scale_activated);
                    break;
                case SCROLL:
                    Utils.activate(getContentView(), R.id.btn_scale_fit_width, scl == DisplayScale.FIT_WIDTH);
                    Utils.activate(getContentView(), R.id.btn_scale_fit_height, scl != DisplayScale.FIT_WIDTH);
                    Utils.activate(getContentView(), R.id.btn_scale_fit_screen, scl != DisplayScale.FIT_WIDTH);
                    Utils.activate(getContentView(), R.id.btn_scale_original, scl != DisplayScale.FIT_WIDTH);
                    Utils.activate(getContentView(), R.id.sb_scale, scale_activated);
                    break;
                case SCREEN:
                case BOOK:
                    Utils.activate(getContentView(), R.id.btn_scale_fit_width, false);
                    Utils.activate(getContentView(), R.id.btn_scale_fit_height, false);
                    Utils.activate(getContentView(), R.id.btn_scale_fit_screen, true);
                    Utils.activate(getContentView(), R.id.btn_scale_original, false);
                    Utils.activate(getContentView(), R.id.sb_scale, scale_activated);
                    break;
                default:
                    break;
            }
        } else {
            // When not paginated, font selection and the slider are shown as not active.
            Utils.activate(getContentView(), R.id.btn_font_select, false);
            Utils.activate(getContentView(), R.id.sb_scale, false);
        }
    }
}
