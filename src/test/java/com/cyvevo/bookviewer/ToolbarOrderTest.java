package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.preference.EditBoolPreference;
import com.cyvevo.preference.SortToolbarPreference;
import com.cyvevo.widget.DragSortListView;
import com.fentaria.reader.AppStart;

import java.io.File;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Toolbar order: with the side toolbars on, a button moved up in the left toolbar's editor of the
 * settings shows first on the reader's left toolbar once the reader has started again in the
 * theme read anew.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolbarOrderTest {
    @Test
    public void buttonMovedInTheSettingsShowsOnTheToolbar() throws Exception {
        ReaderTests.startViewer();
        File book = ReaderTests.book("toolbars.txt", 5);
        ReaderActivity ract = ReaderTests.open(book);
        OptionsActivity opt = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        EditBoolPreference all = (EditBoolPreference) opt.getReaderPrefFragment().findPreference("prf.gui.toolbars.show_all");
        ReflectionHelpers.callInstanceMethod(all, "onClick");
        opt.finish();
        ReaderTests.pass(500);
        assertEquals("Display mode", firstLeftToolbarButton(ract));

        opt = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        SortToolbarPreference left = (SortToolbarPreference) opt.getReaderPrefFragment().findPreference("prf.gui.toolbars.left");
        ReflectionHelpers.callInstanceMethod(left, "onClick");
        AlertDialog dlg = (AlertDialog) left.getDialog();
        // the crop button (second) is dragged onto the first row
        ((DragSortListView.DropListener) sortList(dlg.getWindow().getDecorView()).getAdapter()).drop(1, 0);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        opt.finish();
        ReaderTests.pass(500);

        // the reader starts again in the theme read anew, with the order kept in the settings
        assertTrue(ract.isFinishing());
        ract = ReaderTests.open(book);
        assertEquals("Crop margins", firstLeftToolbarButton(ract));
    }

    private static DragSortListView sortList(View v) {
        if (v instanceof DragSortListView)
            return (DragSortListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (sortList(((ViewGroup) v).getChildAt(i)) != null)
                return sortList(((ViewGroup) v).getChildAt(i));
        return null;
    }

    /** The description of the left toolbar's first button, the toolbars shown and closed again. */
    private static String firstLeftToolbarButton(ReaderActivity ract) {
        ract.onAction(null, Cmd.ShowToolbars);
        ReaderTests.pass(500);
        AndroidDialog bar = (AndroidDialog) ract.getFragment("left_toolbar");
        String descr = bar == null || !ract.isFragmentStarted("left_toolbar") ? null
                : String.valueOf(((ViewGroup) bar.getWrapperView().getChildAt(0)).getChildAt(0).getContentDescription());
        ract.onAction(null, Cmd.ShowToolbars);
        ReaderTests.pass(500);
        return descr;
    }
}
