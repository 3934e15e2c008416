/*
 * Describes an Android UI dialog: its Dialog and DialogFragment, anchoring to a view in a drop
 * direction, and dragging. Dragging is done through start and stop hooks plus absolute or relative
 * moves. The interface also exposes gravity, location and visibility. asFragment and getConfig
 * narrow the return types inherited from IAndroidUiFragment.
 */
package net.lanlelin.ui.theme.android;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;

import net.lanlelin.ui.theme.model.DropDirection;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.Location;

public interface IAndroidUiDialog extends IAndroidUiFragment {
    Dialog getDialog();
    DialogFragment asFragment();
    void setAnchor(DropDirection dir, View view);
    boolean isMovable();
    boolean isDraggableAt(int x, int y);
    void moveToPosition(int x, int y);
    void moveByOffset(int x, int y);
    void onStartDragging();
    void onStopDragging();
    int getGravity();
    Location getLocation();
    boolean isVisible();
    IDialogCfg getConfig();
}
