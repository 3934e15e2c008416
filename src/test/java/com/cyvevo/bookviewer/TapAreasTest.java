/*
 * Opens SettingsActivity, chooses the first tap-area plain, taps near the left edge of the area
 * editor, and in the dialog that follows picks GoPageDn from the expandable command list. After
 * the activity finishes, the binding is read back in two ways: from ReaderAreas at a point near
 * the left edge in scrn mode, and as JSON text in the "pb_areas_prefs" shared preferences.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.fentaria.reader.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tap areas set-up: a tap on an area of the plain asks for its command, and the command chosen
 * is what a tap there runs in the reader, kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TapAreasTest {
    @Test
    public void leftAreaBoundToNextPage() throws Exception {
        ReaderTests.startViewer();
        SettingsActivity act = AppStart.open(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        ListView plains = (ListView) act.findViewById(R.id.list_areas_plains);
        plains.performItemClick(plains.getChildAt(0), 0, 0);
        ReaderTests.pass(200);
        View areas = ((android.view.ViewGroup) act.findViewById(R.id.areas_editor_frame)).getChildAt(0);
        // The tap is at 1/24 of the width, 20 px on a 480 px editor. The lookup below uses 5% of
        // the width, so both points lie close to the left edge.
        float x = areas.getWidth() / 24f, y = areas.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        areas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        areas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ReaderTests.pass(200);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ExpandableListView cmds = (ExpandableListView) org.robolectric.Shadows.shadowOf(dlg).getView();
        CmdListAdapter adapter = (CmdListAdapter) cmds.getExpandableListAdapter();
        // Every group and child is searched, so GoPageDn is found wherever the adapter lists it.
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (adapter.getChild(g, c) == Cmd.GoPageDn) {
                    // The group is expanded first because only visible children have a flat list
                    // position.
                    cmds.expandGroup(g);
                    int flat = cmds.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The flat position selects the row; the child index is passed as the item id.
                    cmds.performItemClick(null, flat, c);
                }
        // The checks come after finish() and time passing, so they read what is left once the
        // activity closes.
        act.finish();
        ReaderTests.pass(200);
        assertEquals(Cmd.GoPageDn, ReaderAreas.getInstance(act).getCommandAtPos(0.05f, 0.5f, ReaderAreas.Mode.scrn, "tap", false));
        // The empty default means a missing key fails the contains check instead of throwing.
        String saved = act.getSharedPreferences("pb_areas_prefs", 0).getString("areas", "");
        assertTrue(saved, saved.contains("\"tap\":\"GoPageDn\""));
    }
}
