package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.preference.EditFloatPreference;
import com.fentaria.reader.AppStart;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader's settings edit the engine's properties: a value set in its editor is stored in the
 * engine and saved with the profile.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OptionsTest {
    @Test
    public void fontSizeEditedInTheSettingsIsKept() throws Exception {
        ReaderTests.startViewer();
        OptionsActivity opt = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class));
        EditFloatPreference fs = (EditFloatPreference) opt.getReaderPrefFragment().findPreference("prf.font_size");
        assertNotNull(fs);
        ReflectionHelpers.callInstanceMethod(fs, "onClick");
        AlertDialog dlg = (AlertDialog) fs.getDialog();
        ((TextView) dlg.findViewById(R.id.tv_editText)).setText("16");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderTests.pass(200);
        assertEquals(16f, ReaderContext.getJniWrapper().getPropertyFloat("prf.font_size", 0), 0.01f);
        opt.finish();
        ReaderTests.pass(200);
        String saved = new String(Files.readAllBytes(new File(GlobalUtils.getProfileDir(), "settings.properties").toPath()), "UTF-8");
        assertTrue(saved, saved.contains("prf.font_size=16"));
    }
}
