/*
 * Binds a slider to a real-valued application property, found through the widget's "property-name"
 * config entry. onCreateView reads the property's JSON description for "min", "max" and an
 * optional "log" factor. It then inflates one of four layouts and styles the seeker, whose own
 * range stays 0 to 1. progressToValue and valueToProgress convert between that fraction and the
 * property's range, linearly or exponentially, using the range fields set at creation. A user drag
 * writes the clamped value back through the property's provider, and update() then re-reads the
 * stored value and moves the slider to match.
 */
package net.lanlelin.ui.theme.android.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.Log;
import com.cyvevo.books.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.DiskLayout;
import net.lanlelin.ui.theme.android.view.Seeker;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;
import net.lanlelin.ui.theme.model.PropertyType;

import org.json.JSONException;
import org.json.JSONObject;

public class SeekerWidget extends ProgressReportWidget implements Seeker.OnWheelChangeListener, View.OnClickListener {

    /**
     * Returned by getLayoutModes; onCreateView gives RECT, HORZ and VERT their own layouts and
     * sends anything else to the disk layout.
     */
    private static final List<LayoutMode> LOUT_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.DISK, LayoutMode.RECT, LayoutMode.HORZ, LayoutMode.VERT));
    protected IPropertyInfo pinfo;
    private boolean updating;
    private float minValue, maxValue;
    /**
     * Ratio of the value's rate of change at full progress to its rate at zero progress in the
     * exponential mapping; 1 means linear.
     */
    private float PROGRESS_SPEED_RELATION = 0;
    /**
     * Natural log of PROGRESS_SPEED_RELATION, cached as the exponent's factor; 0 whenever the
     * mapping is linear.
     */
    private double logSR = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final String prop = getConfig().getString("property-name", "");
        pinfo = prop == null ? null : getDlgMgr().resolveAppsProperty(prop.intern(), this);
        if (pinfo != null) {
            PropertyType type = pinfo.getType();
            // Only Real properties read a range from their description; for others minValue and
            // maxValue stay 0, so the max <= min check below turns them into 0..1.
            if (type == PropertyType.Real) {
                
                JSONObject descr = null;
                try {
                    String dstr = pinfo.getDescription();
                    // An absent or empty description gives the defaults min 0, max 1 and log 0.
                    if (dstr != null && dstr.length() > 0)
                        descr = new JSONObject(dstr);
                    else
                        descr = new JSONObject();

                    minValue = Float.parseFloat(descr.optString("min", "0"));                  
                    maxValue = Float.parseFloat(descr.optString("max", "1"));
                    PROGRESS_SPEED_RELATION = Float.parseFloat(descr.optString("log", "0"));
                    // The exponential mapping is kept only when min is at least 0.001 and the log
                    // factor is above 1; otherwise the factor is forced to 1 so both conversions
                    // stay linear. Example: min 1, max 100, log 10 keeps logSR = ln 10 ≈ 2.303.
                    if (!(minValue < 0.001f) && !(PROGRESS_SPEED_RELATION <= 1))
                        logSR = Math.log(PROGRESS_SPEED_RELATION);
                    else {
                        PROGRESS_SPEED_RELATION = 1;
                        logSR = 0;
                    }
                } catch (JSONException e) {
                    // A malformed description leaves the range fields at their earlier values, 0
                    // on first creation, which the max <= min check then replaces with 0..1.
                    Log.e("SeekerWidget", e, "Error taking description for prop %s", prop);
                } 
            }
        }

        int res_id;
        switch (Utils.bestLayoutMode(this)) {
        case RECT:
            res_id = R.layout.sa_seeker_widget_rect;
            break;
        case HORZ:
            res_id = R.layout.sa_seeker_widget_horz;
            break;
        case VERT:
            res_id = R.layout.sa_seeker_widget_vert;
            break;
        default:
            res_id = R.layout.sa_seeker_widget_disk;
            break;
        }
        View view = inflater.inflate(res_id, container, false);
        Utils.setBackground(view, this,  getConfig());
        final IWidget cfg = getConfig();
        if (view instanceof DiskLayout) {
            DiskLayout dl = (DiskLayout) view;
            dl.setSeparatorDrawable(Utils.makeDrawable(inflater.getContext(), cfg.getString("divider", "drawableDiskSeparator"), null));
            if (cfg.hasOther("border-size"))
                dl.setBorderSize(Math.round(Utils.getDimension(inflater.getContext(), cfg.getString("border-size", null))));
            if (cfg.hasOther("border-colors"))
                dl.setBorderColors(Utils.getColorStateList(inflater.getContext(), cfg.getString("border-colors", null)));
            if (cfg.hasOther("sector-colors"))
                dl.setSectorColors(Utils.getColorStateList(inflater.getContext(), cfg.getString("sector-colors", null)));
        }
        // Layouts without view_seeker skip all seeker setup, including the range reset below.
        Seeker sk = (Seeker) view.findViewById(R.id.view_seeker);
        if (sk != null) {
            sk.setClickable(true);
            sk.setOnWheelChangeListener(this);
            GUIObject progr_cfg = cfg.getGuiObject("progress-drawable");
            if (progr_cfg != null) {
                // Missing entries fall back to a 2dp line, a grey remaining part and black
                // progress.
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
            // An empty or inverted range would divide by zero in valueToProgress or reverse the
            // mapping, so it falls back to linear 0..1.
            if (maxValue <= minValue) {
                minValue = 0;
                maxValue = 1;
                PROGRESS_SPEED_RELATION = 1;
                logSR = 0;
            }
            // The seeker always works in the fraction 0..1; the property's real range exists only
            // in the conversion methods.
            sk.setMin(0);
            sk.setMax(1);
            // The stored property value must be a numeric string for parseFloat.
            if (pinfo != null)
                sk.setProgress(valueToProgress(Float.parseFloat(pinfo.getValue())));
        }
        return view;
    }

    @Override
    public List<LayoutMode> getLayoutModes() {
        return LOUT_MODES;
    }

    @Override
    public void setEditMode(boolean on) {
        // While editing, the content view neither takes input nor takes focus.
        if (getContentView() != null) {
            getContentView().setEnabled(!on);
            getContentView().setFocusable(!on);
        }
    }
    
    
    /**
    * Calculates value by given progress
    * @param progress - float, 0 <= progress <= 1
    * @return float, minValue <= value <= maxValue
    */
    
    private float progressToValue(float progress) {
        float result;
        // Linear example: min 0, max 10 and progress 0.3 give 3. In the exponential branch, k =
        // (max-min)/(R-1), so progress 0 gives min and progress 1 gives min + k·R - k = max. With
        // min 1, max 100 and R 10, k = 11, and progress 0.5 gives 11·√10 + 1 - 11 ≈ 24.79.
        if (minValue < 0.001f || PROGRESS_SPEED_RELATION <= 1)
            result = (maxValue - minValue)*progress + minValue;
        else {
            final double k = (maxValue - minValue)/(PROGRESS_SPEED_RELATION - 1);
            result = (float) (k*Math.exp(logSR*progress) + minValue - k);
        }
        return result;
    }
    
    /**
     * Calculates progress by given value
     * @param value - float, minValue <= value <= maxValue
     * @return float, 0 <= progress <= 1
     */
    
    private float valueToProgress(float value) {
        float progress;
        // Must take the same branch as progressToValue so the two stay inverses; the value 24.79
        // from that example gives ln(23.79/11 + 1)/ln 10 ≈ 0.5.
        if (minValue < 0.001f || PROGRESS_SPEED_RELATION <= 1)
            progress = (value - minValue)/(maxValue - minValue);
        else {
            final double k = (maxValue - minValue)/(PROGRESS_SPEED_RELATION - 1);
            progress = (float) (Math.log((value - minValue)/k + 1)/logSR);
        }
        return progress;
    }
    
    
    @Override
    public void update() {
        // The flag stays true while super.update() runs and the seeker is moved.
        updating = true;
        super.update();
        if (getContentView() != null) {
            // Reads the stored property value, so after a drag the slider shows the clamped value
            // that was written.
            Seeker sb = (Seeker)getContentView().findViewById(R.id.view_seeker);
            if (sb != null && pinfo != null)
                sb.setProgress(valueToProgress(Float.parseFloat(pinfo.getValue())));
        }
        updating = false;
    }
    
    @Override
    public void onCheckedChanged(View v, boolean checked) {
        // Any change of checked state simply refreshes the slider from the property.
        update();
    }

    @Override
    public void onStart() {}

    @Override
    public void onProgressChanged(View v, float progress, boolean fromUser) {
        // Only changes flagged as made by the user write the property; all others are ignored
        // here.
        if (fromUser) {
            float nv = progressToValue(progress);
            // Clamping keeps the stored value inside min..max even if progress or rounding at the
            // ends of the curve goes past the range.
            if (nv < minValue) nv = minValue;
            if (nv > maxValue) nv = maxValue;
            if (this.pinfo != null)
                this.pinfo.getProvider().setAppsPropertyValue(this.pinfo.getKey(), nv);
            // Re-reads the property so the slider moves to the value it now holds.
            update();
        }
    }

    @Override
    public void onStartTrackingTouch(View v) {}

    @Override
    public void onStopTrackingTouch(View v) {}


    @Override
    public void onClick(View v) {

    }
}
