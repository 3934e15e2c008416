/*
 * Picks placeholder and error cover drawables from a numeric book id, resolving R.drawable fields
 * by name through reflection. It also sizes grid covers from the screen width and the configured
 * column count.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cyvevo.bookland.R;

import java.lang.reflect.Field;

public class ItemCoverUtils {

    public static int getDefaultCoverBackground(String bookId) {
        int resourceLink = R.drawable.h0;
        // A null or non-numeric id fails to parse and leaves 0, which keeps the h0 default.
        long bookIdLong = 0;
        try {
            bookIdLong = Long.parseLong(bookId);
        } catch (NumberFormatException e) {
            OSTLogger.e("could not parse item id: " + bookId, e);
        }

        if (bookIdLong != 0) {
            // % and * bind left to right, so the index is (id mod 24) times 15: for id 25, 25 % 24
            // = 1 gives "h15"; id 24 gives 0, the same as the default.
            int number = (int) (bookIdLong % 24L * 15);

            String fieldName = "h" + number;
            Class<R.drawable> resources = R.drawable.class;
            try {
                // A missing field, such as "h-15" from a negative id, throws and is caught,
                // keeping the default.
                Field field = resources.getField(fieldName);
                resourceLink = field.getInt(null);
            } catch (Exception e) {
                OSTLogger.e("Can not get value for field: " + fieldName, e);
            }
        }
        return resourceLink;
    }


    public static int getErrorBackground(String bookId) {
        int resourceLink = R.drawable.h0_x;
        long bookIdLong = 0;
        try {
            bookIdLong = Long.parseLong(bookId);
        } catch (NumberFormatException e) {
            OSTLogger.e("could not parse item id: " + bookId, e);
        }

        if (bookIdLong != 0) {
            int number = (int) (bookIdLong % 24L * 15);

            // The same index with an "_x" suffix, so the error image pairs with the default cover,
            // for example h15 and h15_x.
            String fieldName = "h" + number + "_x";
            Class<R.drawable> resources = R.drawable.class;
            try {
                Field field = resources.getField(fieldName);
                resourceLink = field.getInt(null);
            } catch (Exception e) {
                OSTLogger.e("Can not get value for field: " + fieldName, e);
            }
        }
        return resourceLink;
    }

    /**
     * Returns the width of the grid items covers
     *
     * @param ctx context to get resources and display from
     * @return covers width in pixels
     */
    public static int getGridItemsCoversWidth(Context ctx) {
        // Width is scaled up by this factor, so one cover is wider than one column.
        final float LAND_PORT_COLUMN_WIDTH_RESERVE_FACTOR = 1.5f;

        Resources res = ctx.getResources();
        int screenWidth;
        // Display.getSize is used on API 14 and above; older devices fall back to DisplayMetrics.
        if (Build.VERSION.SDK_INT >= 14) {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;

        } else {
            DisplayMetrics metrics = res.getDisplayMetrics();
            screenWidth = metrics.widthPixels;
        }

        int columnsNum = res.getInteger(R.integer.grid_columns_number);

        // Integer division runs first, then the factor: 1080 px over 3 columns gives 360, times
        // 1.5 gives 540. A column count of 0 throws ArithmeticException.
        int imageWidth = (int) (screenWidth / columnsNum * LAND_PORT_COLUMN_WIDTH_RESERVE_FACTOR);
        return imageWidth;
    }
}
