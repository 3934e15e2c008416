package com.cyvevo.slidingmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The custom action bar of the sliding-menu screens: a home area (menu toggle icon and app icon),
 * a title and a subtitle. Fragments reach it by casting their activity.
 */
public interface ICustomActionBarHelper {
	public void setCustomView(int resId);

	public void setActionbarToogleIcon(int resId);

	public void setActionbarToogleIcon(Drawable icon);

	public ImageView getActionbarToogleIcon();

	public void setActionbarIcon(int resId);

	public void setActionbarIcon(Drawable icon);

	public ImageView getActionbarIcon();

	public void setActionbarTitle(int resId);

	public void setActionbarTitle(CharSequence title);

	public TextView getActionbarTitle();

	public void setActionbarSubtitle(int resId);

	public void setActionbarSubtitle(CharSequence subtitle);

	public TextView getActionbarSubtitle();

	public void setActionbarBackground(Context context, int resId);

	public void setActionbarBackground(Drawable background);

	public void setActionbarHomeBackground(int resId);

	public void setActionbarHomeBackground(Drawable background);

	public void setActionbarHomeEnabled(boolean enabled);

	/**
	 * Click handler of the home area (android:onClick in custom_actionbar_home).
	 */
	public void onActionbarHomeClicked(View v);
}
