package com.cyvevo.bookstall.behavior;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * Cover handling of the simple Android look: covers are shown as they are stored; the adapters
 * scale them to their cells.
 */
public class SimpleAndroidBehaviorHandler extends BaseEventBehaviorHandler {

	public SimpleAndroidBehaviorHandler(Activity activity, ContentContext startedContentContext) {
	}

	@Override
	public Bitmap onRawCoverBitmapObtained(Bitmap bitmap) {
		return bitmap;
	}
}
