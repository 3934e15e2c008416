/*
 * Opens OptionsActivity, gathers every preference title from the reader screen recursively, and
 * checks that there are more than 40 titles, that three known ones appear and that none is a raw
 * prf. key. It then sets prf.font_size to 16 through edit and reads the engine's value back. After
 * the activity finishes, the profile's settings.properties must hold that value. Last, a
 * non-numeric entry must bring the value back to 12.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.preference.EditFloatPreference;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader's settings list the engine's properties by their titles, grouped; a value set in an
 * editor is stored in the engine and saved with the profile, and a value that is no number gives
 * the default back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OptionsTest {
    @Test
    public void settingsAreListedByTitleAndAnEditedFontSizeIsKept() throws Exception {
        ReaderTests.startViewer();
        OptionsActivity opt = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        List<String> titles = new ArrayList<String>();
        titles(opt.getReaderPrefFragment().getPreferenceScreen(), titles);
        assertTrue(titles.toString(), titles.size() > 40);
        assertTrue(titles.toString(), titles.contains("Font size") && titles.contains("Colours") && titles.contains("Display"));
        for (String t : titles)
            assertFalse(t, t.startsWith("prf."));

        EditFloatPreference fs = (EditFloatPreference) opt.getReaderPrefFragment().findPreference("prf.font_size");
        assertEquals(16f, edit(fs, "16"), 0.01f);
        opt.finish();
        ReaderTests.pass(200);
        // The file is read only after finish and a pass, and must contain the key exactly as
        // prf.font_size=16.
        String saved = new String(Files.readAllBytes(new File(GlobalUtils.getProfileDir(), "settings.properties").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("prf.font_size=16"));
        // The value was 16 just before, so getting 12 shows that a non-number replaces the
        // previous value with the default rather than keeping it.
        assertEquals(12f, edit(fs, "abc"), 0.01f);
    }

    /** Types the text into the editor's dialog and saves it; the engine's value then. */
    private static float edit(EditFloatPreference fs, String text) {
        // Opens the dialog by reflection, types the text, presses the positive button and reads
        // the value through the JNI wrapper; 0 is the fallback passed to getPropertyFloat.
        ReflectionHelpers.callInstanceMethod(fs, "onClick");
        AlertDialog dlg = (AlertDialog) fs.getDialog();
        ((TextView) dlg.findViewById(R.id.tv_editText)).setText(text);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderTests.pass(200);
        return ReaderContext.getJniWrapper().getPropertyFloat("prf.font_size", 0);
    }

    /**
     * Walks the tree in preorder, adding a group's own title before its children's, so category
     * titles such as "Display" are collected too; a null title is added as the string "null" by
     * String.valueOf.
     */
    private static void titles(PreferenceGroup group, List<String> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            into.add(String.valueOf(p.getTitle()));
            if (p instanceof PreferenceGroup)
                titles((PreferenceGroup) p, into);
        }
    }
}
