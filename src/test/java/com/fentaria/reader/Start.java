package com.fentaria.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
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
 * a new process would be), prints which screen came up and saves target/start-*.png.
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
        if (routed == null || routed.getComponent() == null) {
            System.out.println("START: StartActivity stayed on its own screen (no activity was started)");
            return;
        }
        String cls = routed.getComponent().getClassName();
        System.out.println("START: StartActivity routed to " + cls + " in process " + AppStart.processOf(cls));
        follow(routed);
    }

    /** Runs the next activity in its own process: a fresh JVM running this class with start.next. */
    private void follow(Intent routed) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(cp);
        for (String p : new String[] {"robolectric.usePreinstrumentedJars"}) {
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        cmd.add("-Dstart.next=" + routed.toUri(Intent.URI_INTENT_SCHEME));
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(Start.class.getName());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("START:") || line.contains("Exception") || line.startsWith("\tat com.cyvevo")) System.out.println(line);
            }
        }
        if (p.waitFor() != 0) throw new AssertionError("the routed activity failed to start in its process");
    }

    private void show(Intent intent) throws Exception {
        String cls = intent.getComponent().getClassName();
        AppStart.start(AppStart.processOf(cls));
        Activity a = AppStart.open(intent);
        File png = AppStart.shot(a, "start-" + a.getClass().getSimpleName());
        System.out.println("START: " + cls + " is showing \"" + a.getTitle() + "\"; screenshot " + png.getAbsolutePath());
    }
}
