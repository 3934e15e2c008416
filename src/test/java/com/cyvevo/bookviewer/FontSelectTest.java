package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.cyvevo.books.fonts.FontFamilyInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookviewer.dialog.FontSelectDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Fonts: the font dialog lists the font the reader brings (DejaVu Sans); choosing it binds it to
 * the book's language in the font configuration, which a new font manager reads back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontSelectTest {
    @Test
    public void bundledFontIsListedAndChosen() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("fonts.txt", 5));
        ract.onAction(null, Cmd.DlgSelectFont);
        ReaderTests.pass(500);
        FontSelectDialog dlg = (FontSelectDialog) ract.getFragment("select_font_dialog");
        ListView list = (ListView) dlg.getContentView().findViewById(android.R.id.list);
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++)
            if ("DejaVu Sans".equals(((FontFamilyInfo) list.getItemAtPosition(i)).name))
                pos = i;
        assertTrue("fonts listed: " + list.getCount(), pos > 0);
        list.performItemClick(null, pos, pos);
        ReaderTests.pass(200);

        FontManagerAndroid fmgr = new FontManagerAndroid();
        fmgr.initialize();
        FontFamilyInfo chosen = null;
        for (FontFamilyInfo ffi : fmgr.getFontFamilies())
            if ("DejaVu Sans".equals(ffi.name))
                chosen = ffi;
        assertEquals("[en]", Arrays.toString(chosen.force_langs));
    }
}
