/*
 * Dashboard bar built on BaseBar whose presentation modes are only the rectangular modes listed in
 * Utils.ALLOWED_RECT_MODES.
 */
package com.cyvevo.bookviewer.dialog;

import java.util.List;

import net.lanlelin.ui.theme.android.Utils;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * Shows dashboard
 */
public class Dashbar extends BaseBar
{
    private int bar_rows;
    private int bar_cols;

    //--------------------------------------------------------------------------
    @Override
    public List<LayoutMode> getPresentationModes()
    {
        return Utils.ALLOWED_RECT_MODES;
    }
}
