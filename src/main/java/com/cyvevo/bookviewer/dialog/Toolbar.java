/*
 * A bar whose allowed presentation modes and show/hide animation follow the screen edge it sits
 * on.
 */
package com.cyvevo.bookviewer.dialog;

import com.cyvevo.bookviewer.R;

import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.LayoutMode;
import net.lanlelin.ui.theme.model.Location;

public class Toolbar extends BaseBar {

    @Override
    public List<LayoutMode> getPresentationModes() {
        // Top and bottom bars use horizontal modes; any other location uses vertical modes.
        return (location == Location.TOP || location == Location.BOTTOM) ? Utils.ALLOWED_HORZ_MODES : Utils.ALLOWED_VERT_MODES;
    }

    @Override
    public int getAnimationStyle() {
        int style;
        // Each edge slides in from its own side; any other location falls back to BaseBar's style.
        switch (location) {
            case TOP :
                style = R.style.TopToDownAnimationStyle;
                break;
            case BOTTOM :
                style = R.style.DownToTopAnimationStyle;
                break;
            case LEFT :
                style = R.style.LeftToRightAnimationStyle;
                break;
            case RIGHT :
                style = R.style.RightToLeftAnimationStyle;
                break;
            default :
                style = super.getAnimationStyle();
        }
        return style;
    }
}
