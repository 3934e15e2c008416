package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.view.View;

import java.util.List;

import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * Any themed UI object (widget, dialog, fragment) made by the dialog manager from a config
 * object, with fragment-style lifecycle callbacks.
 */
public interface IAndroidUiItem {
	IDialogManager getDlgMgr();
	GUIObject getConfig();
	View getContentView();
	Activity getActivity();
	IAndroidUiParent getGuiParent();
	IAndroidUiFragment getGuiFragment();
	void onStart();
	void onStop();
	void onDestroyView();
	void onDestroy();
	void onDetach();
	void update();
	void setEditMode(boolean editmode);
	List<LayoutMode> getLayoutModes();
}
