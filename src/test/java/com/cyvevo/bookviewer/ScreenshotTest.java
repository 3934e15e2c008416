/*
 * Points "prf.export.dir" at an Export folder on external storage, runs the screenshot command,
 * and looks for the PNG under a folder named after the book without its extension.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Screenshot: the screenshot command saves the page shown as a PNG in the export folder, under
 * the book's name.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    @Test
    public void pageIsSavedAsPicture() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("shot.txt", 20));
        File dir = new File(Environment.getExternalStorageDirectory(), "Export");
        // The property is set before the command runs, so the command reads the new folder.
        ReaderContext.getJniWrapper().setPropertyValue("prf.export.dir", dir.getPath(), true);
        ract.onAction(null, Cmd.ScreenShot);
        ReaderTests.pass(1500);
        // The book "shot.txt" gives the folder "shot" and the first picture file "00.png".
        File shot = new File(dir, "shot/00.png");
        assertTrue(shot.exists());
        // Requiring more than 100 bytes makes an empty file fail.
        assertTrue(shot.length() > 100);
    }
}
