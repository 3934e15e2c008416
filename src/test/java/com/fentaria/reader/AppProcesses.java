package com.fentaria.reader;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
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
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * The runner's part of Android's service handling: a started or bound service of this app is
 * created from its real class, once, and gets onStartCommand / onBind / onUnbind / onDestroy as
 * Android would call them, posted to the main looper. While its calls run, the app sees the
 * process that the manifest gives the service (the app caches its process name in
 * GlobalUtils.sMyProcessName); a client in another process gets a binder whose calls are
 * marshalled and run in that process, and loses its connection when that process is killed.
 */
@Implements(Instrumentation.class)
public class AppProcesses extends ShadowInstrumentation {
    private static final Map<String, Service> services = new HashMap<>();
    private static final Map<ServiceConnection, ServiceInfo> bound = new HashMap<>();
    private static final java.util.Set<String> started = new java.util.HashSet<>();
    private static String current;
    private static int startId;

    private static ServiceInfo resolve(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (ri == null || ri.serviceInfo == null
                || !RuntimeEnvironment.getApplication().getPackageName().equals(ri.serviceInfo.packageName)) return null;
        return ri.serviceInfo;
    }

    /** Runs a call of a service in its own process. */
    static <T> T inProcess(String process, Callable<T> call) {
        // what the app keeps per process: its name, and whether it is the data holder (main) process
        Class<?> gu, ga;
        try {
            gu = Class.forName("com.cyvevo.books.GlobalUtils");
            ga = Class.forName("com.cyvevo.books.GA_TrackerCommands");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String saved = ReflectionHelpers.getStaticField(gu, "sMyProcessName");
        boolean holder = ReflectionHelpers.getStaticField(ga, "is_data_holder");
        String was = current;
        current = process;
        ReflectionHelpers.setStaticField(gu, "sMyProcessName", process == null ? null : process.intern());
        ReflectionHelpers.setStaticField(ga, "is_data_holder", RuntimeEnvironment.getApplication().getPackageName().equals(process));
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            current = was;
            ReflectionHelpers.setStaticField(gu, "sMyProcessName", saved);
            ReflectionHelpers.setStaticField(ga, "is_data_holder", holder);
        }
    }

    private static String myProcess() {
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo i : ((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (i.pid == pid) return i.processName;
        }
        return RuntimeEnvironment.getApplication().getPackageName();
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
            return inProcess(process, () -> service.transact(code, data, reply, flags));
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
     * A process killed while one of its services runs a call (this JVM's own process goes on):
     * its services are gone and their clients are told so, as Android does.
     */
    static boolean killed() {
        if (current == null || current.equals(myProcess())) return false;
        String dead = current;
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
        post(() -> {
            Service s = service(si, intent);
            IBinder b = inProcess(si.processName, () -> s.onBind(intent));
            if (b != null && !si.processName.equals(myProcess())) b = new Remote(b, si.processName);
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
