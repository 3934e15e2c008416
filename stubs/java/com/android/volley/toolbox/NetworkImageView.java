/*
 * Stands for NetworkImageView of the app's volley fork, in place of the one in the served volley
 * 1.0.19 (this copy comes first on the class path): an ImageView that loads its image from a URL
 * through volley's ImageLoader, showing a default drawable and background while it loads and an
 * error background when loading fails. Only the members the app calls, written from its callers.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;

public class NetworkImageView extends ImageView {

	private String mUrl;
	private ImageLoader mImageLoader;
	private ImageLoader.ImageContainer mContainer;
	private Drawable mDefaultImage;
	private int mDefaultBackgroundId;
	private int mErrorBackgroundId;

	public NetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Loads the image at url (none for an empty url), dropping the load of an earlier url. */
	public void setImageUrl(String url, ImageLoader imageLoader) {
		mUrl = url;
		mImageLoader = imageLoader;
		load();
	}

	public String getImageUrl() {
		return mUrl;
	}

	/** The background shown while there is no image yet. */
	public void setDefaultBackroundId(int resId) {
		mDefaultBackgroundId = resId;
	}

	/** The background shown when the image cannot be loaded. */
	public void setErrorBackgroundResId(int resId) {
		mErrorBackgroundId = resId;
	}

	/** The image shown while the real one loads. */
	public void setDefaultImageDrawable(Drawable drawable) {
		mDefaultImage = drawable;
	}

	private void showDefault() {
		setBackgroundResource(mDefaultBackgroundId);
		setImageDrawable(mDefaultImage);
	}

	private void load() {
		if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
			cancel();
			showDefault();
			return;
		}
		if (mContainer != null && mUrl.equals(mContainer.getRequestUrl())) {
			return;
		}
		cancel();
		showDefault();
		mContainer = mImageLoader.get(mUrl, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					setBackgroundResource(0);
					setImageBitmap(response.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				setBackgroundResource(mErrorBackgroundId);
				setImageDrawable(mDefaultImage);
			}
		}, getWidth(), getHeight());
	}

	private void cancel() {
		if (mContainer != null) {
			mContainer.cancelRequest();
			mContainer = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mContainer == null && !TextUtils.isEmpty(mUrl)) {
			load();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		cancel();
		super.onDetachedFromWindow();
	}
}
