/*
 * Creates a Spacer view that either draws its configured background and icon or, when the
 * "visible" flag is off, skips drawing entirely. In edit mode, hidden spacers are drawn so they
 * can be seen.
 */
package net.lanlelin.ui.theme.android.widget;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.android.view.Spacer;
import net.lanlelin.ui.theme.model.LayoutMode;

public class SpaceWidget extends AndroidWidget {
    private static final List<LayoutMode> LOUT_MODES = Collections.unmodifiableList(Arrays.asList(LayoutMode.RECT, LayoutMode.HORZ, LayoutMode.VERT, LayoutMode.ICON));

    private boolean visible;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Spacer spacer = new Spacer(inflater.getContext());
        // Defaults to false, so a spacer stays invisible unless the config says otherwise.
        visible = getConfig().getBoolean("visible", false);
        if (visible) {
            Utils.setBackground(spacer, this, getConfig());
            Drawable icon = Utils.getIcon(spacer.getContext(), getConfig());
            if (icon instanceof BitmapDrawable) {
                BitmapDrawable dr = (BitmapDrawable) icon;
                // A centered bitmap makes the spacer center it without scaling. If the spacer is
                // already centering, the bitmap is mutated before its gravity changes, so
                // drawables that share its state are not altered.
                if (dr.getGravity() == Gravity.CENTER)
                    spacer.setScaleType(ImageView.ScaleType.CENTER);
                else if (spacer.getScaleType() == ImageView.ScaleType.CENTER)
                    ((BitmapDrawable) dr.mutate()).setGravity(Gravity.CENTER);
            }
            spacer.setImageDrawable(icon);
        }
        spacer.setWillNotDraw(!visible);
        return spacer;
    }

    @Override
    public List<LayoutMode> getLayoutModes() {
        return LOUT_MODES;
    }

    @Override
    public void setEditMode(boolean on) {
        // Only invisible spacers toggle drawing: on during edit mode and off again afterwards;
        // visible ones always draw.
        if (!visible)
            getContentView().setWillNotDraw(!on);
    }
}
