package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.graphics.RectF;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.lib.ScrControl;

import java.io.File;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Crop: in the crop editor the page's top left corner is dragged inwards and "Done" stores the
 * margins as the whole book's crop, which the book still has when it is opened again. A crop made
 * for every other page is what the editor shows when it opens on that page again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropTest {
    @Test
    public void draggedCropIsKept() throws Exception {
        ReaderTests.startViewer();
        File book = ReaderTests.book("crop.txt", 20);
        ReaderActivity ract = ReaderTests.open(book);
        ract.onAction(null, Cmd.ShowCropEditor);
        for (int i = 0; i < 10; i++) {
            ReaderTests.pass(100);
            ReaderTests.frame(ract);
        }
        assertEquals(ReaderMode.CROP_EDITOR, ReaderContext.getMode());
        // the controls: whole, left, top, right, bottom, top left, ...
        ScrControl corner = ReaderContext.getScrControls()[5];
        RectF page = new RectF(ReaderContext.scrn_ctrl_rect);
        ReaderTests.touch(ract.frame, corner.anchor.x, corner.anchor.y, corner.anchor.x + 40, corner.anchor.y + 40, 5);
        ViewGroup items = (ViewGroup) ((AndroidDialog) ract.getFragment("crop_editor")).getWrapperView().getChildAt(0);
        items.getChildAt(3).performClick(); // Done
        ReaderTests.pass(1000);
        assertEquals(ReaderMode.READER, ReaderContext.getMode());

        ract.finish();
        ReaderTests.pass(500);
        ract = ReaderTests.open(book);
        RectF crop = ReaderContext.getDocument().getPageCrop(-3);
        assertEquals(40 / page.width(), crop.left, 0.01);
        assertEquals(40 / page.height(), crop.top, 0.01);
        assertEquals(0, crop.right, 0.01);
        assertEquals(0, crop.bottom, 0.01);

        // a crop for every other page, made on the first page, is found when the editor opens there again
        ract.onAction(null, Cmd.ShowCropEditor);
        for (int i = 0; i < 10; i++) {
            ReaderTests.pass(100);
            ReaderTests.frame(ract);
        }
        ract.onAction(null, Cmd.CropTargetInterlaced);
        for (int i = 0; i < 5; i++) {
            ReaderTests.pass(100);
            ReaderTests.frame(ract);
        }
        assertEquals("interlaced", ReaderContext.crop_dlg_mode);
        corner = ReaderContext.getScrControls()[5];
        ReaderTests.touch(ract.frame, corner.anchor.x, corner.anchor.y, corner.anchor.x + 20, corner.anchor.y + 20, 5);
        items = (ViewGroup) ((AndroidDialog) ract.getFragment("crop_editor")).getWrapperView().getChildAt(0);
        items.getChildAt(3).performClick(); // Done
        ReaderTests.pass(1000);
        assertEquals(ReaderMode.READER, ReaderContext.getMode());
        ract.onAction(null, Cmd.ShowCropEditor);
        for (int i = 0; i < 10; i++) {
            ReaderTests.pass(100);
            ReaderTests.frame(ract);
        }
        assertEquals("interlaced", ReaderContext.crop_dlg_mode);
    }
}
