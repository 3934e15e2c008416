/*
 * Describes the manager that drives dialogs for one activity. It looks up dialog and fragment
 * configurations by id and fires actions from UI items. It supplies the JEXL engine and context,
 * translations, and icon and cell sizes. It builds, shows and closes dialogs and widgets, and
 * receives lifecycle callbacks for dialogs and items. It also routes touch and key events,
 * including dialog dragging.
 */
package net.lanlelin.ui.theme.android;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import net.lanlelin.ui.theme.control.Action;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IWidget;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;

public interface IDialogManager {
	IDialogCfg getDialogConfig(String dialogid);
	IFragmentCfg getFragmentConfig(String fragid);
	Event fireAction(Action action, IAndroidUiItem src);
	Activity getActivity();
	void showToast(String msg);
	/**
	 * The JEXL engine pairs with getParserContext, which supplies the variables the engine's
	 * expressions read.
	 */
	JexlEngine getParserEngine();
	JexlContext getParserContext();
	String getTranslation(String key);
	String getTranslationRaw(String key);
	IAndroidUiDialog showDialog(IDialogCfg dconf);
	void closeDialog(IDialogCfg dconfig);
    void updateAll();
    int getIconSize();
    int getCellSize();
    int getIconMarg();
    int calcWidgetSize(int size, boolean vert);
	IAndroidUiWidget makeWidget(IAndroidUiParent parent, IWidget widget);
	void onDialogStart(IAndroidUiDialog dialog);
	void onDialogStop(IAndroidUiDialog dialog);
	void onDialogAttach(IAndroidUiDialog uiDialog);
	IAndroidUiItem getUiItemOf(GUIObject object);
	IAndroidUiItem getUiItemOf(String id);
	boolean isDialogShown(IDialogCfg cfg);
	IPropertyInfo resolveAppsProperty(String propName, IAndroidUiItem item);
	void onUiItemDetach(IAndroidUiItem uiitem);
	boolean isDraggingDialog(IAndroidUiDialog dialog);
	void stopDraggingDialog();
	boolean onTouch(IAndroidUiDialog dialog, MotionEvent event);
	boolean onKey(int keyCode, KeyEvent event);
	IAndroidUiDialog makeDialog(IDialogCfg dconf);
	IAndroidUiActivity getUiActivity();
}
