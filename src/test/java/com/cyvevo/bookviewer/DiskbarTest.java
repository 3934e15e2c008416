package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;
import net.lanlelin.ui.theme.android.view.DiskLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The disk bar of default-theme.json, shown over the open book, draws and places its icons as
 * its settings ask, also when they change while it is shown.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskbarTest {
    @Test
    public void diskbarFollowsItsSettings() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("disk.txt", 5));
        ract.onAction(null, Cmd.ShowDiskbar);
        ReaderTests.pass(500);
        DiskLayout dl = (DiskLayout) ((AndroidDialog) ract.getFragment("center_diskbar")).getWrapperView().getChildAt(0);
        assertEquals(6, dl.getChildCount());

        // A border set on the shown disk is drawn as wide as asked, inside the disk's edge.
        dl.setBorderColors(ColorStateList.valueOf(Color.BLUE));
        dl.setBorderSize(10);
        ReaderTests.pass(300);
        Bitmap b = draw(dl);
        // A row beside the middle one, which the separators along 0 and 180 degrees cover.
        int y = dl.getHeight() / 2 + 5;
        int x = first(b, y, Color.BLUE), n = 0;
        while (x + n < b.getWidth() && is(b.getPixel(x + n, y), Color.BLUE))
            n++;
        assertTrue("border from " + x + ", " + n + " px wide", x <= 1 && n >= 9 && n <= 11);

        // On a view wider than high, the disk is as wide as the view is high, in its middle.
        dl.setSectorColors(ColorStateList.valueOf(Color.BLUE));
        dl.setMinimumHeight(dl.getWidth() * 2 / 3);
        ReaderTests.pass(300);
        b = draw(dl);
        y = dl.getHeight() / 2 + 5;
        int left = first(b, y, Color.BLUE), right = left;
        for (x = left; x < b.getWidth(); x++)
            if (is(b.getPixel(x, y), Color.BLUE))
                right = x;
        String disk = "disk from " + left + " to " + right + " on " + dl.getWidth() + "x" + dl.getHeight();
        assertTrue(disk, dl.getHeight() < dl.getWidth());
        assertTrue(disk, Math.abs(right - left - dl.getHeight()) <= 3 && Math.abs(left + right - dl.getWidth()) <= 2);

        // A new step angle moves the icons: with 20 degrees for each in place of 60 (six share
        // the circle), the second icon's sector 20..40 has its middle at 30, as the first one's
        // 0..60 had.
        View icon0 = dl.getChildAt(0), icon1 = dl.getChildAt(1);
        String was = icon0.getLeft() + "," + icon0.getTop();
        dl.setStepAngle(20);
        ReaderTests.pass(300);
        assertEquals(was, icon1.getLeft() + "," + icon1.getTop());

        // A new start angle turns the icons: 20 degrees on, each icon (the last one, which takes
        // what is left of the circle, aside) sits where the next one was.
        String[] at = new String[5];
        for (int i = 0; i < 5; i++)
            at[i] = dl.getChildAt(i).getLeft() + "," + dl.getChildAt(i).getTop();
        dl.setStartAngle(20);
        ReaderTests.pass(300);
        for (int i = 0; i < 4; i++)
            assertEquals("icon " + i, at[i + 1], dl.getChildAt(i).getLeft() + "," + dl.getChildAt(i).getTop());
    }

    /** The view drawn as the screen shows it. */
    private static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Whether the pixel is mostly opaque and of the given colour. */
    private static boolean is(int px, int color) {
        return Color.alpha(px) > 0x80 && Math.abs(Color.red(px) - Color.red(color)) < 0x40
                && Math.abs(Color.green(px) - Color.green(color)) < 0x40 && Math.abs(Color.blue(px) - Color.blue(color)) < 0x40;
    }

    /** The first x of the row with a pixel of the given colour, or -1. */
    private static int first(Bitmap b, int y, int color) {
        for (int x = 0; x < b.getWidth(); x++)
            if (is(b.getPixel(x, y), color))
                return x;
        return -1;
    }
}
