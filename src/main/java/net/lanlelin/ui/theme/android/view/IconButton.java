/*
 * Image button for DiskLayout that can load its icon by name through ProxyResources and keeps an
 * activated state that also works below API 11. The constructor resolves the icon, then brings the
 * bitmap's gravity and the scale type into line. setActivated either hands off to the framework
 * or, on older versions, pushes a custom state into the image and refreshes the drawable state,
 * which isViewActivated reads back.
 */
package net.lanlelin.ui.theme.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;

import com.cyvevo.books.R;

import net.lanlelin.ui.theme.android.ProxyResources;

public class IconButton extends ImageView {
	/**
	 * Image state merged in by setActivated below API 11, where View has no activated state.
	 */
	private static final int[] STATE_ACTIVATED = { R.attr.state_activated };
	private static final int[] STATE_NOT_ACTIVATED = new int[0];
	private boolean activated;

	public IconButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton, defStyle, 0);
		final String iconName = a.getString(R.styleable.IconButton_iconName);
		String[] iconFlags = null;
		// The flags may be a comma-separated string, e.g. "a,b" gives two flags, or a reference to
		// a string array resource.
		final TypedValue tval = a.peekValue(R.styleable.IconButton_iconFlags);
		if (tval != null) {
			if (tval.type == TypedValue.TYPE_STRING) {
				iconFlags = tval.string.toString().split(",");
			} else {
				int res_id = a.getResourceId(R.styleable.IconButton_iconFlags, 0);
				iconFlags = context.getResources().getStringArray(res_id);
			}
		}
		a.recycle();
		if ((iconName != null) && (iconName.length() > 0)) {
			Resources res = context.getResources();
			// Only ProxyResources can look icons up by name; otherwise the drawable from the
			// ImageView attributes stays.
			if (res instanceof ProxyResources) {
				Drawable dr = ((ProxyResources) res).getDrawable(iconName, iconFlags);
				if (dr != null) {
					setImageDrawable(dr);
				}
			}
		}
		setFocusable(true);
		final Drawable icon = getDrawable();
		if (icon instanceof BitmapDrawable) {
			BitmapDrawable dr = (BitmapDrawable) icon;
			// Keeps the bitmap's gravity and the scale type in step: a centred bitmap forces
			// CENTER scaling, and CENTER scaling centres the bitmap, mutated first so drawables
			// sharing its state keep theirs.
			if (dr.getGravity() == Gravity.CENTER) {
				setScaleType(ScaleType.CENTER);
			} else if (getScaleType() == ScaleType.CENTER) {
				((BitmapDrawable)dr.mutate()).setGravity(Gravity.CENTER);
			}
		}
	}

	public IconButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.iconButtonStyle);
	}

	public IconButton(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER);
	}

	@SuppressLint("NewApi")
	public void setViewActivated(boolean activated) {
		setActivated(activated);
	}

	@SuppressLint("NewApi")
	@Override
	public void setActivated(boolean activated) {
		if (Build.VERSION.SDK_INT >= 11) {
			this.activated = activated;
			super.setActivated(activated);
		} else if (this.activated != activated) {
			this.activated = activated;
			// true merges the custom state into the view's own drawable state; refreshing it also
			// reaches a parent that adds its children's states, such as DiskLayout with a
			// separator.
			setImageState(activated ? STATE_ACTIVATED : STATE_NOT_ACTIVATED, true);
			invalidate();
			refreshDrawableState();
		}
	}

	@SuppressLint("NewApi")
	public boolean isViewActivated() {
		return Build.VERSION.SDK_INT >= 11 ? super.isActivated() : activated;
	}
}
