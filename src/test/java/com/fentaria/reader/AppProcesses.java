package com.fentaria.reader;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The runner's part of Android's service handling: a started or bound service of this app is
 * created from its real class, once, and gets onStartCommand / onBind / onUnbind / onDestroy as
 * Android would call them, posted to the main looper. While its calls run, the thread is in the
 * process that the manifest gives the service, with that process's own pid (Process.myPid,
 * Binder.getCallingPid and ActivityManager's running processes tell the processes apart), and the
 * app sees its name (the app caches it in GlobalUtils.sMyProcessName); a HandlerThread that a
 * process starts runs in it. A client in another process gets a binder whose
 * calls are marshalled and run in that process, and loses its connection when that process is
 * killed.
 */
@Implements(Instrumentation.class)
public class AppProcesses extends ShadowInstrumentation {
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<ServiceConnection, ServiceInfo> bound = new HashMap<>();
    private static final java.util.Set<String> started = new java.util.HashSet<>();
    /** The process that the thread runs in; null is this JVM's own process. */
    private static final ThreadLocal<String> current = new InheritableThreadLocal<String>() {
        @Override
        protected String childValue(String process) {
            return process != null && StackWalker.getInstance().walk(
                    s -> s.anyMatch(f -> f.getClassName().equals("android.os.HandlerThread"))) ? process : null;
        }
    };
    /** The pids of the simulated processes other than this JVM's own. */
    private static final Map<String, Integer> pids = new HashMap<>();
    private static int lastPid = 1000;
    private static int startId;

    private static ServiceInfo resolve(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (ri == null || ri.serviceInfo == null
                || !RuntimeEnvironment.getApplication().getPackageName().equals(ri.serviceInfo.packageName)) return null;
        return ri.serviceInfo;
    }

    /** Runs a call of a service in its own process. */
    static <T> T inProcess(String process, Callable<T> call) {
        String was = current.get();
        enter(process);
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            enter(was);
        }
    }

    /**
     * Puts the thread in the process, with what the app keeps per process: its name, and whether it
     * is the data holder (main) process. (Those are one per JVM here: the last thread to enter or
     * leave a process sets them.)
     */
    private static void enter(String process) {
        pidOf(process);
        current.set(process);
        String name = process == null ? jvmProcess() : process;
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppProcesses.class.getClassLoader(),
                "com.cyvevo.books.GlobalUtils"), "sMyProcessName", name.intern());
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(AppProcesses.class.getClassLoader(),
                "com.cyvevo.books.GA_TrackerCommands"), "is_data_holder", AppStart.PACKAGE.equals(name));
    }

    private static List<ActivityManager.RunningAppProcessInfo> running() {
        return ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
    }

    /** This JVM's own process: the one that AppStart.start listed with the JVM's pid. */
    private static String jvmProcess() {
        for (ActivityManager.RunningAppProcessInfo i : running()) {
            if (i.pid == AppProcessKill.jvmPid()) return i.processName;
        }
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    /** The pid of a process; a simulated one gets its own, listed with its name as a running process. */
    static synchronized int pidOf(String process) {
        if (process == null || process.equals(jvmProcess())) return AppProcessKill.jvmPid();
        Integer pid = pids.get(process);
        // one that is not running (or not on this test's device) starts with a new pid
        if (pid == null || running().stream().noneMatch(i -> i.pid == pids.get(process))) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            info.pid = pid = ++lastPid;
            info.processName = process;
            info.pkgList = new String[] {RuntimeEnvironment.getApplication().getPackageName()};
            running().add(info);
            pids.put(process, pid);
        }
        return pid;
    }

    /** Process.myPid: the pid of the process that the thread runs in. */
    static int myPid() {
        return pidOf(current.get());
    }

    private static String myProcess() {
        String p = current.get();
        return p == null ? jvmProcess() : p;
    }

    /** A binder of a service in another process: calls are marshalled and run in that process. */
    private static final class Remote extends Binder {
        private final IBinder service;
        private final String process;

        Remote(IBinder service, String process) {
            this.service = service;
            this.process = process;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // the service sees the caller's pid as Binder.getCallingPid
            ShadowBinder.CallingIdentity caller = ShadowBinder.CallingIdentity.newBuilder()
                    .setPid(android.os.Process.myPid()).setUid(android.os.Process.myUid())
                    .setUserHandle(android.os.Process.myUserHandle()).build();
            ShadowBinder.CallingIdentity was = ShadowBinder.setCallingIdentityForCurrentThread(caller);
            try {
                return inProcess(process, () -> service.transact(code, data, reply, flags));
            } finally {
                ShadowBinder.setCallingIdentityForCurrentThread(was);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Service service(ServiceInfo si, Intent intent) {
        Service s = services.get(si.name);
        if (s == null) {
            // creating a service may run other posted work, which may create services too
            s = inProcess(si.processName, () -> Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(si.name), intent).create().get());
            Service other = services.putIfAbsent(si.name, s);
            if (other != null) s = other;
        }
        return s;
    }

    private static void destroy(String name, String process) {
        Service s = services.remove(name);
        started.remove(name);
        if (s != null) inProcess(process, () -> { s.onDestroy(); return null; });
    }

    /** Destroys the services that stopped themselves and that nothing binds, as Android does. */
    static void reap() {
        for (Map.Entry<String, Service> e : new ArrayList<>(services.entrySet())) {
            if (Shadows.shadowOf(e.getValue()).isStoppedBySelf() && !isBound(e.getKey())) {
                destroy(e.getKey(), AppStart.processOf(e.getKey()));
            }
        }
    }

    private static boolean isBound(String name) {
        for (ServiceInfo si : bound.values()) if (si.name.equals(name)) return true;
        return false;
    }

    /**
     * Process.killProcess of a simulated process (this JVM's own process goes on): its services are
     * gone, its pid is no longer running, and the clients of its services are told so, as Android does.
     */
    static synchronized boolean killed(int pid) {
        String dead = pids.entrySet().stream().filter(e -> e.getValue() == pid).map(Map.Entry::getKey).findFirst().orElse(null);
        if (dead == null) return false;
        pids.remove(dead);
        running().removeIf(i -> i.pid == pid);
        services.keySet().removeIf(n -> dead.equals(AppStart.processOf(n)) && started.remove(n) | true);
        for (Iterator<Map.Entry<ServiceConnection, ServiceInfo>> it = bound.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ServiceConnection, ServiceInfo> e = it.next();
            if (dead.equals(e.getValue().processName)) {
                it.remove();
                ComponentName cn = new ComponentName(e.getValue().packageName, e.getValue().name);
                post(() -> e.getKey().onServiceDisconnected(cn));
            }
        }
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override @Implementation
    protected ComponentName startService(Intent intent) {
        super.startService(intent);
        ServiceInfo si = resolve(intent);
        if (si == null) return null;
        final int id = ++startId;
        started.add(si.name);
        post(() -> inProcess(si.processName, () -> service(si, intent).onStartCommand(intent, 0, id)));
        return new ComponentName(si.packageName, si.name);
    }

    @Override @Implementation
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ServiceInfo si = resolve(intent);
        if (si == null) return super.bindService(intent, conn, flags);
        String client = myProcess();
        post(() -> {
            Service s = service(si, intent);
            IBinder b = inProcess(si.processName, () -> s.onBind(intent));
            if (b != null && !si.processName.equals(client)) b = new Remote(b, si.processName);
            bound.put(conn, si);
            conn.onServiceConnected(new ComponentName(si.packageName, si.name), b);
        });
        return true;
    }

    @Override @Implementation
    protected void unbindService(ServiceConnection conn) {
        ServiceInfo si = bound.remove(conn);
        if (si == null) {
            super.unbindService(conn);
            return;
        }
        Service s = services.get(si.name);
        if (s == null || isBound(si.name)) return;
        // the last client is gone: onUnbind, and a service that was never started ends
        post(() -> {
            inProcess(si.processName, () -> s.onUnbind(new Intent().setClassName(si.packageName, si.name)));
            if (services.get(si.name) == s && !isBound(si.name) && !Shadows.shadowOf(s).isStoppedBySelf()
                    && !started.contains(si.name)) destroy(si.name, si.processName);
        });
    }

}
