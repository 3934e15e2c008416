/*
 * Gives access to an Android UI activity's FragmentActivity, its configuration and its dialog
 * manager.
 */
package net.lanlelin.ui.theme.android;

import android.support.v4.app.FragmentActivity;

import net.lanlelin.ui.theme.model.IActivityCfg;

public interface IAndroidUiActivity {
    FragmentActivity asActivity();
    IActivityCfg getConfig();
    IDialogManager getDlgMgr();
}
