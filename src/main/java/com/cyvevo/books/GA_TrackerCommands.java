/*
 * Sends analytics events and timings either straight to Google Analytics or through
 * DataHolderConnector, depending on a static flag. initializeGa sets that flag and must run first;
 * until it does, the flag is false and everything goes to the connector. The helper methods build
 * labels from GA_TrackerName paths before handing them to event or timing.
 */
package com.cyvevo.books;

import android.app.Application;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.cyvevo.books.dataholder.DataHolderConnector;

public class GA_TrackerCommands {

    private static boolean is_data_holder;

    /**
     * The data holder side alone gets the GoogleAnalytics instance set up before any event is
     * sent.
     */
    public static void initializeGa(boolean data_holder) {
        is_data_holder = data_holder;
        if (is_data_holder) {
            GoogleAnalytics.getInstance(GlobalUtils.getApplication());
        }
    }

    public static void buttonPress(GA_TrackerName name) {
        event("user interaction", "button press", name.getName(),null);
    }

    public static void selectItem(GA_TrackerName name, String addValue,Long value) {
        // With addValue "Serif" and Reader_MenuFont_Select the label becomes
        // "Reader/MenuFont/Select/Serif"; with null it stays the bare path.
        String s = (addValue != null) ? "/" + addValue : "";
        event("user interaction", "select item", name.getName() + s, value);
    }

    public static void saveUserEntry(GA_TrackerName name, String entry) {
        // Unlike selectItem, a null entry is concatenated as the text "null".
        event("user interaction", "value entry", name.getName() + "/" + entry, null);
    }

    public static void applicationEvent(GA_TrackerName name, String entry, Long value) {
        event("application event", "occurrence of event", name.getName() + "/" + entry, value);
    }

    public static void event(String category, String action, String label, Long value) {
        if (is_data_holder) {
            Application app = GlobalUtils.getApplication();
            EasyTracker.getInstance(app).send(MapBuilder.createEvent(category,action,label,value).build());
        } else {
            DataHolderConnector dhConnector = GlobalUtils.getDataHolderConnector();
            // Without a connector the event is dropped without notice.
            if (dhConnector != null) {
                dhConnector.sendGoogleAnaliticsEvent(category, action, label, value);
            }
        }
    }

    public static void applicationTiming(GA_TrackerName name, String label, long intervalInMilliseconds) {
        timing("application response",name.getName(),label,intervalInMilliseconds);
    }

    public static void timing(String category, String name, String label, long intervalInMilliseconds) {
        if (is_data_holder) {
            Application app = GlobalUtils.getApplication();

            // MapBuilder.createTiming takes the interval second and name third, unlike this
            // method's own parameter order.
            EasyTracker.getInstance(app).send(MapBuilder.createTiming(category,intervalInMilliseconds,name, label).build());
        } else {
            DataHolderConnector dhConnector = GlobalUtils.getDataHolderConnector();
            if (dhConnector != null) {
                dhConnector.sendGoogleAnaliticsTiming(category, name, label, intervalInMilliseconds);
            }
        }
    }
}
