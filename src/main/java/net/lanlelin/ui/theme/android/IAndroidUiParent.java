package net.lanlelin.ui.theme.android;

import java.util.List;

import net.lanlelin.ui.theme.model.IWidget;
import net.lanlelin.ui.theme.model.LayoutMode;

/**
 * A themed UI object holding child widgets.
 */
public interface IAndroidUiParent extends IAndroidUiItem {
	/**
	 * The layout modes the children may take here.
	 */
	List<LayoutMode> getPresentationModes();
	/**
	 * The child widget config at a point of the content view, or null.
	 */
	IWidget getWidgetAt(int x, int y);
}
