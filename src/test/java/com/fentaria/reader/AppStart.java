package com.fentaria.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part of a start, for the start runner and the tests: the process a component runs in
 * (read from the manifest), the application created in that process, activities started from
 * intents, screenshots. Test classes using it are annotated @LazyApplication(LazyLoad.ON).
 */
public final class AppStart {
    public static final String PACKAGE = "com.fentaria.reader";
    private static String manifest;

    private AppStart() {}

    private static String manifest() throws Exception {
        if (manifest == null) {
            Properties p = new Properties();
            try (FileInputStream in = new FileInputStream(
                    AppStart.class.getResource("/com/android/tools/test_config.properties").getPath())) {
                p.load(in);
            }
            manifest = new String(java.nio.file.Files.readAllBytes(new File(p.getProperty("android_merged_manifest")).toPath()), "UTF-8");
        }
        return manifest;
    }

    /** The process that the manifest gives a component class: "com.fentaria.reader" or "com.fentaria.reader:x". */
    public static String processOf(Class<?> component) {
        return processOf(component.getName());
    }

    public static String processOf(String className) {
        try {
            Matcher m = Pattern.compile("<(activity|service|receiver|provider)\\b[^>]*>").matcher(manifest());
            while (m.find()) {
                String tag = m.group();
                if (!tag.contains("android:name=\"" + className + "\"")) continue;
                Matcher p = Pattern.compile("android:process=\"([^\"]*)\"").matcher(tag);
                if (!p.find()) return PACKAGE;
                return p.group(1).startsWith(":") ? PACKAGE + p.group(1) : p.group(1);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(className + " is not in the manifest");
    }

    /** The device's storage: the app's data folder and external storage of this JVM. */
    private static File[] storage() {
        return new File[] {
            RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").toFile(),
            Environment.getExternalStorageDirectory()};
    }

    private static void copy(File from, File to) throws IOException {
        if (!from.exists()) return;
        try (Stream<Path> s = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path q = to.toPath().resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(q);
                else Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Saves this JVM's app data and external storage into dir, for a process started later. */
    public static void keep(File dir) throws IOException {
        idle();
        File[] s = storage();
        copy(s[0], new File(dir, "data"));
        copy(s[1], new File(dir, "sdcard"));
    }

    /**
     * Runs the start (class Start) in a new JVM, as Android starts a new process, with the given
     * system properties; its output goes to target/&lt;log&gt;. Returns its exit code.
     */
    public static int inNewProcess(String log, String... props) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        for (String p : new String[] {"robolectric.usePreinstrumentedJars", "robolectric.logging"}) {
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        for (String p : props) cmd.add("-D" + p);
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add("com.fentaria.reader.Start");
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target", log)).start().waitFor();
    }

    /**
     * Starts the intent's activity in its own process (the start in a new JVM, on this device's
     * storage), as Android does, and returns the intents that the activity started there.
     */
    public static List<Intent> inItsProcess(Intent intent) throws Exception {
        File dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "process").toFile();
        keep(dir);
        String log = dir.getName() + ".log";
        if (inNewProcess(log, "start.next=" + intent.toUri(Intent.URI_INTENT_SCHEME), "app.storage=" + dir) != 0) {
            throw new IllegalStateException(intent + " failed in its process; see target/" + log);
        }
        List<Intent> started = new ArrayList<>();
        for (String line : Files.readAllLines(new File("target", log).toPath())) {
            if (line.startsWith("START: ") && line.contains(" started intent:")) {
                started.add(Intent.parseUri(line.substring(line.indexOf(" started ") + 9), Intent.URI_INTENT_SCHEME));
            }
        }
        return started;
    }

    /**
     * The storage of a device on which the app has been started once (first-run set-up done in the
     * main process), made once per build in target/started-storage.
     */
    private static synchronized File started() throws Exception {
        File dir = new File("target/started-storage");
        File done = new File(dir, "done");
        try (FileChannel ch = FileChannel.open(new File("target/started-storage.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE); FileLock l = ch.lock()) {
            if (!done.exists()) {
                if (inNewProcess("started-storage.log", "start.keep=" + dir.getAbsolutePath()) != 0 || !new File(dir, "data").exists()) {
                    throw new IllegalStateException("the first start failed; see target/started-storage.log");
                }
                done.createNewFile();
            }
        }
        return dir;
    }

    /**
     * Puts this JVM in the given process (external storage mounted, as on a device) ("" or null = main, ":viewer" = com.fentaria.reader:viewer) and creates ReaderApp there.
     * A process other than the main one starts on the storage that a first start in the main
     * process left (or the one that -Dapp.storage names), as it would on a device.
     */
    public static Application start(String process) {
        String name = process == null || process.isEmpty() ? PACKAGE : process.startsWith(":") ? PACKAGE + process : process;
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = android.os.Process.myPid();
        info.processName = name;
        List<ActivityManager.RunningAppProcessInfo> list = ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
        list.add(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            String from = System.getProperty("app.storage");
            if (from == null && !PACKAGE.equals(name)) from = started().getPath();
            if (from != null) {
                File[] s = storage();
                copy(new File(from, "data"), s[0]);
                copy(new File(from, "sdcard"), s[1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        try {
            AppAccounts.register(app);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        idle();
        return app;
    }

    /** Runs the main looper and the app's background tasks until both are quiet. */
    public static void idle() {
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                if (l == Looper.getMainLooper() || shadowOf(l).isIdle() || !l.getThread().isAlive()) continue;
                try {
                    shadowOf(l).idle();
                } catch (IllegalStateException e) { // it quit meanwhile (e.g. a stopped service's worker)
                    try { l.getThread().join(1000); } catch (InterruptedException ie) { return; }
                    if (l.getThread().isAlive()) throw e;
                }
                busy = true;
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            AppProcesses.reap();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
    }

    /** Starts StartActivity with the intent (the launcher's when null) and returns the intent it started next, or null. */
    public static Intent route(Intent launch) {
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        launch.setClassName(PACKAGE, "com.cyvevo.reader.StartActivity");
        ActivityController<Activity> c = controller(launch).setup();
        // the first start sets the app up on a background task before it routes
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            idle();
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || c.get().isFinishing()) return next;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Creates, starts, resumes and shows the activity that the intent names. */
    public static <T extends Activity> T open(Intent intent) {
        ActivityController<T> c = controller(intent);
        c.setup().visible();
        idle();
        return c.get();
    }

    /** Saves a PNG of the activity's window as target/<name>.png. */
    public static File shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/" + name + ".png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        return f;
    }
}
