/*
 * Wraps an ActionBarSherlock bar whose built-in home and title are turned off in favor of a custom
 * layout. setCustomView inflates it and caches the result, and the view setters and getters
 * afterwards look up their part by id in that cached view. The background setters act on the bar
 * itself.
 */
package com.cyvevo.slidingmenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.jeremyfeinstein.slidingmenu.lib.R;

/**
 * Puts a custom view into the ActionBarSherlock bar and sets its parts: the views with ids
 * cab_home, cab_toggle, cab_icon, cab_title and cab_subtitle of that view. An empty subtitle is
 * hidden.
 */
public class CustomActionBarHelper {

	private final ActionBar mActionBar;
	/**
	 * Null until setCustomView; any method that looks up a part fails with a NullPointerException
	 * before then.
	 */
	private View mCustomView;

	public CustomActionBarHelper(ActionBar actionBar) {
		mActionBar = actionBar;
	}

	public void setCustomView(int resId) {
		// Built-in home and title are hidden so only the custom view shows.
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(resId);
		// The inflated view is cached for every later lookup.
		mCustomView = mActionBar.getCustomView();
	}

	public void setActionbarToogleIcon(int resId) {
		// Always shows the toggle, unlike the Drawable overload.
		ImageView v = getActionbarToogleIcon();
		v.setImageResource(resId);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * A null icon hides the toggle.
	 */
	public void setActionbarToogleIcon(Drawable icon) {
		ImageView v = getActionbarToogleIcon();
		v.setImageDrawable(icon);
		v.setVisibility(icon == null ? View.GONE : View.VISIBLE);
	}

	public ImageView getActionbarToogleIcon() {
		// Looked up anew on each call; no references to the parts are kept.
		return (ImageView) mCustomView.findViewById(R.id.cab_toggle);
	}

	public void setActionbarIcon(int resId) {
		getActionbarIcon().setImageResource(resId);
	}

	public void setActionbarIcon(Drawable icon) {
		getActionbarIcon().setImageDrawable(icon);
	}

	public ImageView getActionbarIcon() {
		return (ImageView) mCustomView.findViewById(R.id.cab_icon);
	}

	public void setActionbarTitle(int resId) {
		getActionbarTitle().setText(resId);
	}

	public void setActionbarTitle(CharSequence title) {
		getActionbarTitle().setText(title);
	}

	public TextView getActionbarTitle() {
		return (TextView) mCustomView.findViewById(R.id.cab_title);
	}

	public void setActionbarSubtitle(int resId) {
		// Resolved through the custom view's context, so an empty string resource also hides the
		// subtitle.
		setActionbarSubtitle(mCustomView.getContext().getText(resId));
	}

	public void setActionbarSubtitle(CharSequence subtitle) {
		TextView v = getActionbarSubtitle();
		v.setText(subtitle);
		v.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
	}

	public TextView getActionbarSubtitle() {
		return (TextView) mCustomView.findViewById(R.id.cab_subtitle);
	}

	public void setActionbarBackground(Context context, int resId) {
		// Resolved with the given context's resources rather than the custom view's.
		mActionBar.setBackgroundDrawable(context.getResources().getDrawable(resId));
	}

	public void setActionbarBackground(Drawable background) {
		mActionBar.setBackgroundDrawable(background);
	}

	public void setActionbarHomeBackground(int resId) {
		mCustomView.findViewById(R.id.cab_home).setBackgroundResource(resId);
	}

	public void setActionbarHomeBackground(Drawable background) {
		mCustomView.findViewById(R.id.cab_home).setBackgroundDrawable(background);
	}

	/**
	 * A disabled home area takes no clicks.
	 */
	public void setActionbarHomeEnabled(boolean enabled) {
		View home = mCustomView.findViewById(R.id.cab_home);
		// Enabled state and clickability are always set to the same value.
		home.setEnabled(enabled);
		home.setClickable(enabled);
	}
}
