/*
 * Checks that picking an app in the translator preference stores an intent that names that app's
 * activity. The test registers a fake activity that takes SEND with text/plain, opens the options
 * screen narrowed to the context menu section, opens the preference's app list and clicks the row
 * for that package. It then parses the stored setting back into an Intent and compares its action
 * and component.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.cyvevo.preference.ChooseAppPreference;
import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * The context menu's settings: the translator app picked from the apps that take text is kept as
 * the intent the reader's translate item starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TranslatorChoiceTest {
    @Test
    public void pickedTranslatorIsKeptAsItsIntent() throws Exception {
        ReaderTests.startViewer();
        ComponentName app = new ComponentName("org.example.translator", "org.example.translator.TranslateActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // The filter takes text/plain, so a query for activities handling SEND with plain text can
        // list this activity in the preference's dialog.
        filter.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
        // EXTRA_SUBSET limits the options screen to the context menu section, where the translator
        // preference is found.
        OptionsActivity opt = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), OptionsActivity.class)
                .putExtra(OptionsActivity.EXTRA_SUBSET, "context menu"));
        ChooseAppPreference pref = (ChooseAppPreference) opt.getReaderPrefFragment().findPreference("prf.gui.translate.intent");
        assertNotNull(pref);
        // onClick is called through reflection, as a tap on the preference would, to open its list
        // dialog.
        ReflectionHelpers.callInstanceMethod(pref, "onClick");
        ListView list = ((AlertDialog) pref.getDialog()).getListView();
        // Scans the rows from last to first, reading each item's packageName field by reflection;
        // if no row matches, i ends at -1 and the assertion below fails instead of the click going
        // to a wrong row.
        int i = list.getCount() - 1;
        while (i >= 0 && !app.getPackageName().equals(ReflectionHelpers.getField(list.getItemAtPosition(i), "packageName")))
            i--;
        assertTrue(i >= 0);
        // The row view is passed as null; position and id are both the found index.
        list.performItemClick(null, i, i);
        ReaderTests.pass(200);

        // The setting is read back as an intent: URI string; a missing action or component here
        // means the choice was not kept as an explicit SEND intent.
        Intent kept = Intent.parseUri(ReaderContext.getJniWrapper().getPropertyValue("prf.gui.translate.intent"), Intent.URI_INTENT_SCHEME);
        assertEquals(Intent.ACTION_SEND, kept.getAction());
        assertEquals(app, kept.getComponent());
    }
}
