/*
 * Describes a UI item that can be hidden and exposes its widget configuration.
 */
package net.lanlelin.ui.theme.android;

import net.lanlelin.ui.theme.model.IWidget;

public interface IAndroidUiWidget extends IAndroidUiItem {
    boolean isHidden();
    void setHidden(boolean hidden);
    IWidget getConfig();
}
