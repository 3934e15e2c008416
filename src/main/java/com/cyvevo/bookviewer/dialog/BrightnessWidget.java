/*
 * Backlight control widget: it inflates one of four layouts for the chosen layout mode, wires a
 * 0..1 Seeker plus back and auto buttons, and drives the reader activity's backlight through the
 * DialogManager. Each user input (slider drag, seeker check toggle, auto button) sets the
 * backlight on ReaderActivity and then calls update(). update() reads the backlight back into the
 * view and reports it through the progress reporter. Slider positions are the backlight level
 * raised to 4/5, and user positions are raised to 5/4 to get the level back. The updating flag and
 * reported_sys_auto keep the refresh from feeding back into the backlight and from repeating
 * identical reports.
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.DiskLayout;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.android.widget.ProgressReportWidget;
import net.lanlelin.ui.theme.control.BaseAction;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * Shows backlight slider
 */
public class BrightnessWidget extends ProgressReportWidget implements Seeker.OnWheelChangeListener, View.OnClickListener
{
    /**
     * Modes this widget supports, returned by getLayoutModes; onCreateView picks one layout per
     * mode, with the DISK layout also serving as the fallback.
     */
    private static final List<LayoutMode> LOUT_MODES =
        Collections.unmodifiableList(Arrays.asList(
            LayoutMode.DISK, LayoutMode.RECT,
            LayoutMode.HORZ,
            LayoutMode.VERT
        ));

    /**
     * True only while update() writes the seeker state, so onCheckedChanged ignores those changes
     * instead of setting the backlight again.
     */
    private boolean updating;
    /**
     * Last reported backlight kind: TRUE for system/auto, FALSE for manual, null when nothing
     * counts as reported yet, which forces the next report. It is reset on view creation, on start
     * and at each touch start or stop.
     */
    private Boolean reported_sys_auto;
    /**
     * Manual percentage last reported; it is only compared while reported_sys_auto is FALSE.
     */
    private int reported_value;

    //--------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)
    {
        final int res_id;
        // Any mode other than RECT, HORZ or VERT falls back to the disk layout.
        switch (Utils.bestLayoutMode(this))
        {
            case RECT: res_id = R.layout.brightness_widget_rect; break;
            case HORZ: res_id = R.layout.brightness_widget_horz; break;
            case VERT: res_id = R.layout.brightness_widget_vert; break;
            default:   res_id = R.layout.brightness_widget_disk; break;
        }
        View view = inflater.inflate(res_id, container, false);
        Utils.setBackground(view, this, getConfig());
        IWidget cfg = getConfig();
        // Disk layouts take a separator drawable (config key divider, default
        // drawableDiskSeparator) plus border and sector styling, each applied only when the config
        // has that key.
        if (view instanceof DiskLayout) {
            final DiskLayout dl = (DiskLayout)view;
            dl.setSeparatorDrawable(
                    Utils.makeDrawable(inflater.getContext(), cfg.getString("divider", "drawableDiskSeparator"), null));
            if (cfg.hasOther("border-size")) {
                dl.setBorderSize(Math.round(Utils.getDimension(inflater.getContext(), cfg.getString("border-size", null))));
            }
            if (cfg.hasOther("border-colors")) {
                dl.setBorderColors(Utils.getColorStateList(inflater.getContext(), cfg.getString("border-colors", null)));
            }
            if (cfg.hasOther("sector-colors")) {
                dl.setSectorColors(Utils.getColorStateList(inflater.getContext(), cfg.getString("sector-colors", null)));
            }
        }
        Seeker sk = (Seeker)view.findViewById(R.id.sb_brightness);
        if (sk != null) {
            sk.setClickable(true);
            sk.setOnWheelChangeListener(this);
            // The seeker works in the 0..1 range, the same range as the backlight level before and
            // after the power curve.
            sk.setMin(0f);
            sk.setMax(1f);
            GUIObject progr_cfg = cfg.getGuiObject("progress-drawable");
            // Optional progress styling; the defaults are a 2dp bar with a grey remaining part and
            // a black progress part.
            if (progr_cfg != null) {
                int sz = Math.round(Utils.getDimension(inflater.getContext(), progr_cfg.getString("size", "2dp")));
                int bg_color = Utils.getColor(inflater.getContext(), progr_cfg.getString("remain-color", "#ff808080"), 0xff808080);
                int pg_color = Utils.getColor(inflater.getContext(), progr_cfg.getString("progress-color", "#ff000000"), 0xff000000);
                sk.setProgressDrawableParams(pg_color, bg_color, sz);
            }
            GUIObject thumb_cfg = cfg.getGuiObject("thumb-icon");
            if (thumb_cfg != null) {
                Drawable thumb_icon = Utils.getIcon(inflater.getContext(), thumb_cfg);
                sk.setThumbDrawable(thumb_icon);
            }
        }
        // A freshly created view has reported nothing, so the next update reports the backlight
        // state.
        reported_sys_auto = null;
        View btn = view.findViewById(R.id.btn_back);
        if (btn != null) btn.setOnClickListener(this);
        btn = view.findViewById(R.id.btn_brightness_auto);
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
    public void setEditMode(boolean on)
    {
        // In edit mode the widget takes neither input nor focus.
        getContentView().setEnabled(!on);
        getContentView().setFocusable(!on);
    }

    @Override
    public void update()
    {
        updating = true;    // update of widget state is performed
        super.update();
        Seeker sb = (Seeker)getContentView().findViewById(R.id.sb_brightness);
        DialogManager dmgr = (DialogManager)getDlgMgr();
        ReaderActivity ract = dmgr.ract;
        boolean bl_manual = ract.isBacklightManual();

        if (sb != null)
        {
            // The slider shows the level raised to 4/5, the inverse of the 5/4 power applied to
            // user positions; for example a level of 0.5 shows as about 0.574.
            sb.setProgress((float)Math.pow(ract.getBacklightValue(), 4.0f/5.0f));
            sb.setChecked(bl_manual);
        }

        // The auto button is active only in system/auto mode, and the slider only in manual mode.
        Utils.activate(getContentView(), R.id.btn_brightness_auto, !bl_manual);
        Utils.activate(getContentView(), R.id.sb_brightness, bl_manual);
        updating = false;

        // Reporting runs after updating is cleared and after the view reflects the new state.
        reportBacklightState();
    }

    private void reportBacklightState() {
        if (isReportEnabled()) {
            DialogManager dmgr = (DialogManager)getDlgMgr();
            ReaderActivity ract = dmgr.ract;
            if (ract.isBacklightManual()) {
                // Percent rounded from the 0..1 level, e.g. 0.456 gives 46; a manual report is
                // made only when the kind changed, nothing was reported, or this number differs.
                int val = Math.round(ract.getBacklightValue() * 100);
                if (reported_sys_auto == null || reported_sys_auto || reported_value != val) {
                    reportProgress("Backlight: Manual, <b>" + val + "%</b>");
                    reported_sys_auto = Boolean.FALSE;
                    reported_value = val;
                }
            } else {
                // Auto mode has no value, so it is reported once until the kind changes or the
                // report state is reset.
                if (reported_sys_auto == null || !reported_sys_auto) {
                    reportProgress("Backlight: System/Auto");
                    reported_sys_auto = Boolean.TRUE;
                }
            }
        }
    }

    //-------------- Seeker.OnWheelChangeListener -----------------
    @Override
    public void onProgressChanged(View view, float progress, boolean fromUser)
    {
        if (fromUser)
        {
            // Inverse of the curve in update(): a slider position of 0.574 gives a level of about
            // 0.5, which is clamped to 0..1 before it switches the backlight to manual.
            float level = (float)Math.pow(progress, 5.0/4.0);
            if (level < 0.0f) level = 0.0f;
            final float clampedLevel = level > 1.0f ? 1.0f : level;
            DialogManager dmgr = (DialogManager)getDlgMgr();
            dmgr.ract.setBacklightManual(true, clampedLevel);
            update();
        }
    }

    @Override
    public void onStart() {
        // Starting again forces the next update to report the backlight state.
        reported_sys_auto = null;
    }

    @Override
    public void onStartTrackingTouch(View view) {
        GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuBrightness_Slide);
        // Touch start and stop both clear the report state, so the value at either end of a drag
        // is reported even if it is unchanged.
        reported_sys_auto = null;
    }

    @Override
    public void onStopTrackingTouch(View view) {
        reported_sys_auto = null;
    }

    @Override
    public void onCheckedChanged(View view, boolean isChecked)
    {
        // Changes made while update() writes the seeker are ignored, so only user toggles reach
        // the backlight; the level passed is the slider position raised to 5/4.
        Seeker sb = (Seeker)view;
        DialogManager dmgr = (DialogManager)getDlgMgr();
        if (!updating)
        {
            // check case, when pressed "manual" button of radio;
            // update backlight manually; update display
            float progress = (float)Math.pow(sb.getProgress(), 5.0/4.0);
            dmgr.ract.setBacklightManual(isChecked, progress);
            update();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_back)
        {
            // Closes this widget's fragment and then fires the configured back-cmd action,
            // ShowDiskbar by default, with this widget as the source.
            getGuiFragment().close();

            // back to diskbar
            BaseAction action = new BaseAction();
            action.setActionCommand(getConfig().getString("back-cmd", "ShowDiskbar"));
            getDlgMgr().fireAction(action, this);
        }
        else if (v.getId() == R.id.btn_brightness_auto)
        {
            // Switching to auto passes the manual flag false together with the slider position
            // raised to 5/4, then refreshes the widget.
            Seeker sb = (Seeker)getContentView().findViewById(R.id.sb_brightness);
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuBrightness_Auto);
            DialogManager dmgr = (DialogManager)getDlgMgr();
            float progress = (float)Math.pow(sb.getProgress(), 5.0/4.0);
            dmgr.ract.setBacklightManual(false, progress);
            update();
        }
    }
}
