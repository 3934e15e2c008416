/*
 * Shows a dialog fragment under a tag inside one transaction, removing any fragment already
 * registered under that tag first so the new dialog takes its place. Failures in the lookup or in
 * showing are caught and logged rather than thrown.
 */
package com.cyvevo.bookland.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {

    public static void showDialogSafely(FragmentActivity context, DialogFragment dialogFragment, String tag) {

        FragmentManager fragmentManager = context.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = null;
        // A failed lookup does not block the show below.
        try {
            prev = fragmentManager.findFragmentByTag(tag);
            if (prev != null) {
                // committed together with the show below
                ft.remove(prev);
            }
        } catch (Exception e) {
            OSTLogger.e("can't close dialog" + tag, e);
        }


        try {
            dialogFragment.show(ft, tag);
        } catch (Exception e) {
            OSTLogger.e("can't show dialog with tag: " + tag, e);
        }

    }

}
