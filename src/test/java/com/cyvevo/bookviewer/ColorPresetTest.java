/*
 * Switches the open book between presets with onAction, takes a frame after each switch, and
 * checks with share which colour fills more than half of the page's middle band. The white check
 * made before Night sets a baseline, so the black frame that follows shows the preset's own
 * change.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/** The colour presets: Night draws the open book's page light on black, Day black on white again. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPresetTest {
    @Test
    public void nightDarkensThePageAndDayBringsItBack() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("colours.txt", 20));
        assertTrue(share(ReaderTests.frame(ract), Color.WHITE) > 0.5);

        ract.onAction(null, Cmd.ColorPresetNight);
        ReaderTests.pass(500);
        Bitmap night = ReaderTests.frame(ract);
        AppStart.shot(ract, "reader-night");
        assertTrue(share(night, Color.BLACK) > 0.5);

        ract.onAction(null, Cmd.ColorPresetDay);
        ReaderTests.pass(500);
        assertTrue(share(ReaderTests.frame(ract), Color.WHITE) > 0.5);
    }

    /** The share of the page's middle rows in the given colour. */
    private static double share(Bitmap b, int color) {
        // Only rows from a quarter to three quarters of the height are scanned, across the full
        // width; for a 400-row bitmap that is rows 100 to 299. Pixels must equal the colour
        // exactly, so text pixels count as neither colour, and the 0.5 threshold leaves room for
        // them.
        int n = 0, all = 0;
        for (int y = b.getHeight() / 4; y < b.getHeight() * 3 / 4; y++)
            for (int x = 0; x < b.getWidth(); x++, all++)
                if (b.getPixel(x, y) == color)
                    n++;
        // The cast avoids integer division, which would give 0 for any share below the whole; a
        // bitmap under two rows high gives 0/0.0, which is NaN, and every comparison with it is
        // false.
        return n / (double) all;
    }
}
