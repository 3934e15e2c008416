package com.fentaria.reader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/**
 * Android's part of Process for the app's processes: each has its own pid, and killProcess ends
 * the process that the pid names (see AppProcesses.pidOf and killed).
 */
@Implements(android.os.Process.class)
public class AppProcessKill extends ShadowProcess {
    @Implementation
    protected static int myPid() {
        return AppProcesses.myPid();
    }

    @Implementation
    protected static void killProcess(int pid) {
        if (!AppProcesses.killed(pid)) ShadowProcess.killProcess(pid);
    }

    /** This JVM's own pid. */
    static int jvmPid() {
        return ShadowProcess.myPid();
    }
}
