package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.widget.ExpandableListView;

import com.cyvevo.bookviewer.dialog.GestureDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Gestures: a gesture the reader does not know offers to bind it; bound to "next page" it turns
 * the page, and drawn again it turns the page at once; the gestures' editor lists it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GestureTest {
    @Test
    public void gestureBoundToNextPageTurnsIt() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("gesture.txt", 60));
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        for (int i = 0; i < 20; i++) // an "L"
            points.add(i < 10 ? new GesturePoint(50, 50 + i * 20, i * 10L) : new GesturePoint(50 + (i - 9) * 20, 230, i * 10L));
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));

        int scrn0 = ReaderTests.pos(ract).getScreNo();
        ract.frame.onGesturePerformed(gesture);
        ReaderTests.pass(300);
        GestureDialog dlg = (GestureDialog) ract.getFragment("gesture_dialog");
        dlg.getContentView().findViewById(R.id.cmd_gesture_add).performClick();
        ReaderTests.pass(300);
        ExpandableListView cmds = (ExpandableListView) Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        CmdListAdapter adapter = (CmdListAdapter) cmds.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (adapter.getChild(g, c) == Cmd.GoPageDn) {
                    cmds.expandGroup(g);
                    cmds.performItemClick(null, cmds.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                }
        ReaderTests.waitForPage(ract);
        int scrn1 = ReaderTests.pos(ract).getScreNo();
        assertTrue(scrn0 + " -> " + scrn1, scrn1 > scrn0);

        ract.frame.onGesturePerformed(gesture);
        ReaderTests.pass(500);
        ReaderTests.waitForPage(ract);
        assertTrue(ReaderTests.pos(ract).getScreNo() > scrn1);
        assertFalse(ract.isFragmentStarted("gesture_dialog"));

        // the gestures' editor lists the command with its gesture
        ract.onAction(null, Cmd.ConfigGestures);
        ReaderTests.pass(300);
        android.widget.Spinner sp = (android.widget.Spinner) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gedt_commands);
        boolean listed = false;
        for (int i = 0; i < sp.getCount(); i++)
            listed |= sp.getItemAtPosition(i).toString().startsWith(Cmd.GoPageDn.name() + ": 1");
        assertTrue(listed);

        // switching gestures off is kept in the display mode's own input setting, which the
        // reader reads when it chooses its gestures
        ract.onAction(null, Cmd.InputGesturingOff);
        ReaderTests.pass(300);
        assertFalse(ReaderContext.getJniWrapper().getPropertyBool("prf.gui.input.scrn.gesturing", true));
    }
}
