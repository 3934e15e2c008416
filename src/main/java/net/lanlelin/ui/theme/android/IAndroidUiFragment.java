/*
 * Describes an Android UI fragment that links back to its UI activity and configuration. It
 * records whether its UI is added, can close itself, and can intercept the back press.
 */
package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.support.v4.app.Fragment;

import net.lanlelin.ui.theme.model.IFragmentCfg;

public interface IAndroidUiFragment extends IAndroidUiParent {
    IAndroidUiActivity getUiActivity();
    Activity getActivity();
    Fragment asFragment();
    IFragmentCfg getConfig();
    boolean isUiAdded();
    void setUiAdded(boolean isUiAdded);
    void close();
    boolean interceptBackPressed();
}
