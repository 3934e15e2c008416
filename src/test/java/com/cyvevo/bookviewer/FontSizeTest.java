/*
 * Counts the text lines drawn in a frame, sets prf.font_size to 20 through the options activity's
 * float preference dialog, and counts again. The options activity is built, shown and then paused,
 * stopped and destroyed with Robolectric's ActivityController before the second frame is taken.
 * The book is then closed and opened again, and the line count must match the one taken after the
 * change.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.cyvevo.preference.EditFloatPreference;
import com.fentaria.reader.AppStart;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * A larger font size chosen in the settings draws the open book's text larger once the settings
 * are left: fewer lines fit on the page, and still when the book is opened again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontSizeTest {
    @Test
    public void largerFontDrawsFewerLines() throws Exception {
        ReaderTests.startViewer();
        File book = ReaderTests.book("font.txt", 40);
        ReaderActivity ract = ReaderTests.open(book);
        int before = lines(ReaderTests.frame(ract));
        AppStart.shot(ract, "font-before");

        ActivityController<OptionsActivity> oc = Robolectric.buildActivity(OptionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class)).setup().visible();
        OptionsActivity opt = oc.get();
        EditFloatPreference fs = (EditFloatPreference) opt.getReaderPrefFragment().findPreference("prf.font_size");
        // onClick is called by reflection to open the preference's editor dialog, as a tap on the
        // preference would.
        ReflectionHelpers.callInstanceMethod(fs, "onClick");
        AlertDialog dlg = (AlertDialog) fs.getDialog();
        ((TextView) dlg.findViewById(R.id.tv_editText)).setText("20");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        opt.finish();
        oc.pause().stop().destroy();
        ReaderTests.pass(500);
        int after = lines(ReaderTests.frame(ract));
        AppStart.shot(ract, "font-after");
        // after > 0 keeps a blank frame, which would count zero lines, from passing as "fewer
        // lines".
        assertTrue(before + " lines before, " + after + " after", after > 0 && after < before);

        ract.finish();
        ReaderTests.pass(500);
        ract = ReaderTests.open(book);
        // An exact match is expected: with the same stored size the same page must lay out the
        // same number of lines.
        assertEquals(after, lines(ReaderTests.frame(ract)));
    }

    /** Bands of rows with text in them. */
    private static int lines(Bitmap b) {
        // A band is counted where a row with dark pixels follows one without; prev starts false,
        // so ink on row 0 counts too. For rows inked as 0,1,1,0,1 the result is 2.
        int n = 0;
        boolean prev = false;
        for (int y = 0; y < b.getHeight(); y++) {
            boolean ink = ReaderTests.darkPixels(b, y, y + 1) > 0;
            if (ink && !prev)
                n++;
            prev = ink;
        }
        return n;
    }
}
