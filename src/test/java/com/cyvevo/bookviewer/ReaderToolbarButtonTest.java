package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;

import com.fentaria.reader.AppStart;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The reader's overlays come from the theme: the toolbars named in default-theme.json are made
 * of its widgets, and a toolbar button fires its command in the reader.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderToolbarButtonTest {
    @Test
    public void toolbarButtonOpensTheSettings() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("toolbar.txt", 5));
        ract.onAction(null, Cmd.ShowToolbars);
        ReaderTests.pass(500);
        assertTrue(ract.isFragmentStarted("top_toolbar"));
        assertTrue(ract.isFragmentStarted("bottom_toolbar"));
        ViewGroup items = (ViewGroup) ((AndroidDialog) ract.getFragment("top_toolbar")).getWrapperView().getChildAt(0);
        assertEquals(7, items.getChildCount());
        // bookshelf, space, contents, search, bookmark, font, settings
        items.getChildAt(6).performClick();
        ReaderTests.pass(300);
        Intent next = Shadows.shadowOf(ract).getNextStartedActivity();
        assertEquals(OptionsActivity.class.getName(), next.getComponent().getClassName());
    }
}
