package com.cyvevo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Scales application icons to the launcher icon size, for the lists of apps (dictionaries,
 * text-to-speech engines).
 */
public class IconResizer {

    private final Context mContext;
    private final int mIconSize;

    public IconResizer(Context context) {
        mContext = context;
        mIconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
    }

    /**
     * Returns the icon drawn into a square bitmap of the icon size, keeping its proportions; an
     * icon of that size already, or null, is returned as it is.
     */
    public Drawable createIconThumbnail(Drawable icon) {
        if (icon == null || mIconSize <= 0) {
            return icon;
        }
        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        if ((w == mIconSize && h == mIconSize) || w <= 0 || h <= 0) {
            return icon;
        }
        float scale = Math.min((float) mIconSize / w, (float) mIconSize / h);
        int dw = (int) (w * scale), dh = (int) (h * scale);
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int left = (mIconSize - dw) / 2, top = (mIconSize - dh) / 2;
        android.graphics.Rect old = new android.graphics.Rect(icon.getBounds());
        icon.setBounds(left, top, left + dw, top + dh);
        icon.draw(canvas);
        icon.setBounds(old);
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }
}
