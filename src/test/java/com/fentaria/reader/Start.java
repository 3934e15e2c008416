package com.fentaria.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The start: does what Android does when the app is launched. It creates ReaderApp in the
 * process that the manifest gives StartActivity, starts StartActivity with the launcher intent
 * (or VIEW of the file given as -Dstart.view=PATH, or the intent given as -Dstart.intent=URI),
 * then follows the activity that it dispatches to in that activity's own process (a new JVM, as
 * a new process would be), prints which screen came up (and the activities that it started) and
 * saves target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String next = System.getProperty("start.next");
        if (next != null && !next.isEmpty()) {
            show(Intent.parseUri(next, 0));
            return;
        }
        Intent launch = null;
        String view = System.getProperty("start.view");
        String uri = System.getProperty("start.intent");
        if (view != null && !view.isEmpty()) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(view).getAbsoluteFile()));
        } else if (uri != null && !uri.isEmpty()) {
            launch = Intent.parseUri(uri, 0);
        }
        AppStart.start(AppStart.processOf("com.cyvevo.reader.StartActivity"));
        Intent routed = AppStart.route(launch);
        String keep = System.getProperty("start.keep");
        if (keep != null) {
            AppStart.keep(new File(keep));
            return;
        }
        if (routed == null || routed.getComponent() == null) {
            System.out.println("START: StartActivity stayed on its own screen (no activity was started)");
            return;
        }
        String cls = routed.getComponent().getClassName();
        System.out.println("START: StartActivity routed to " + cls + " in process " + AppStart.processOf(cls));
        follow(routed);
    }

    /** Runs the next activity in its own process: a new JVM running this class with start.next. */
    private void follow(Intent routed) throws Exception {
        File store = new File("target/start-storage");
        AppStart.keep(store);
        int rc = AppStart.inNewProcess("start-process.log", "start.next=" + routed.toUri(Intent.URI_INTENT_SCHEME),
                "app.storage=" + store.getAbsolutePath());
        for (String line : java.nio.file.Files.readAllLines(new File("target/start-process.log").toPath())) {
            if (line.startsWith("START:")) System.out.println(line);
        }
        if (rc != 0) throw new AssertionError("the routed activity failed to start in its process; see target/start-process.log");
    }

    private void show(Intent intent) throws Exception {
        String cls = intent.getComponent().getClassName();
        AppStart.start(AppStart.processOf(cls));
        Activity a = AppStart.open(intent);
        // let the screen's first delayed work run and draw, as half a second on a device would
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        AppStart.idle();
        File png = AppStart.shot(a, "start-" + a.getClass().getSimpleName());
        System.out.println("START: " + cls + " is showing \"" + a.getTitle() + "\"; screenshot " + png.getAbsolutePath());
        for (Intent next; (next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity()) != null; ) {
            System.out.println("START: " + cls + " started " + next.toUri(Intent.URI_INTENT_SCHEME));
        }
    }
}
