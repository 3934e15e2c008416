package com.cyvevo.reader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fentaria.reader.AppStart;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A first start of the app on fresh data, as the launcher makes it: ReaderApp in StartActivity's
 * process, StartActivity runs the set-up and routes.
 */
public final class FirstRun {

    private FirstRun() {
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(AppStart.PACKAGE, StartActivity.class.getName());
    }

    /** Starts the app and StartActivity; returns the started StartActivity (set-up running). */
    public static StartActivity begin() {
        AppStart.start(AppStart.processOf(StartActivity.class));
        return Robolectric.buildActivity(StartActivity.class, launcher()).setup().get();
    }

    /** Runs the main looper until the activity starts another one; returns that intent. */
    public static Intent next(Activity a, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next;
        while ((next = shadowOf(a).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            AppStart.idle();
            Thread.sleep(20);
        }
        assertNotNull("nothing was started", next);
        return next;
    }

    /** A whole first start: set-up done and routed. */
    public static Intent complete() throws InterruptedException {
        return next(begin(), 20000);
    }

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
