/*
 * Reader dialogs and widgets follow the theme UI item contract and also give access to the dialog
 * manager and the reader activity.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.view.View;

import com.cyvevo.bookviewer.ReaderActivity;

import net.lanlelin.ui.theme.android.IAndroidUiFragment;
import net.lanlelin.ui.theme.android.IAndroidUiItem;
import net.lanlelin.ui.theme.android.IAndroidUiParent;
import net.lanlelin.ui.theme.model.GUIObject;

public interface ReaderUiItem extends IAndroidUiItem {
	@Override public GUIObject getConfig();
	@Override public IAndroidUiFragment getGuiFragment();
	@Override public IAndroidUiParent getGuiParent();
	public DialogManager getDlgMgr();
	public ReaderActivity getReaderActivity();
	@Override public Activity getActivity();
	@Override public View getContentView();
	@Override public void setEditMode(boolean edit_mode);
	@Override public void onStart();
	@Override public void onStop();
	@Override public void update();
}
