package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.cyvevo.books.fonts.FontFamilyInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookviewer.dialog.FontSelectDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Fonts: the font dialog lists the fonts the reader brings (Myriad Pro, Minion Pro, Courier Std,
 * Symbol Std); choosing one lays the open book out in it and binds it to the book's language in
 * the font configuration, which a new font manager reads back. Cancel gives a book back the font
 * forced on it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontSelectTest {
    @Test
    public void bundledFontsAreListedAndTheChosenOneLaysTheBookOut() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("fonts.txt", 60));
        int screens = ract.frame.getPrimaryReader().smgr.getSectionScreens(0);
        ract.onAction(null, Cmd.DlgSelectFont);
        ReaderTests.pass(500);
        FontSelectDialog dlg = (FontSelectDialog) ract.getFragment("select_font_dialog");
        ListView list = (ListView) dlg.getContentView().findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((FontFamilyInfo) list.getItemAtPosition(i)).name);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Myriad Pro", "Minion Pro", "Courier Std", "Symbol Std")));
        int pos = names.indexOf("Courier Std");
        list.performItemClick(null, pos, pos);
        ReaderTests.pass(500);
        ReaderTests.waitForPage(ract);
        assertNotEquals(screens, ract.frame.getPrimaryReader().smgr.getSectionScreens(0));

        FontManagerAndroid fmgr = new FontManagerAndroid();
        fmgr.initialize();
        FontFamilyInfo chosen = null;
        for (FontFamilyInfo ffi : fmgr.getFontFamilies())
            if ("Courier Std".equals(ffi.name))
                chosen = ffi;
        assertEquals("[en]", Arrays.toString(chosen.force_langs));

        // a book with a forced font: the default entry clears it, Cancel gives it back
        dlg.getContentView().findViewById(R.id.cmd_ok).performClick();
        ReaderTests.pass(500);
        ract.frame.jdev.setPropertyValue("doc.css_force_font", "Courier Std", true);
        ract.onAction(null, Cmd.DlgSelectFont);
        ReaderTests.pass(500);
        dlg = (FontSelectDialog) ract.getFragment("select_font_dialog");
        list = (ListView) dlg.getContentView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        ReaderTests.pass(500);
        dlg.getContentView().findViewById(R.id.cmd_cancel).performClick();
        ReaderTests.pass(500);
        assertEquals("Courier Std", ract.frame.jdev.getPropertyValue("doc.css_force_font"));
    }
}
