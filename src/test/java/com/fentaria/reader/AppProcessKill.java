package com.fentaria.reader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Android's part of Process.killProcess for the app's other processes: see AppProcesses.killed. */
@Implements(android.os.Process.class)
public class AppProcessKill extends ShadowProcess {
    @Implementation
    protected static void killProcess(int pid) {
        if (!AppProcesses.killed()) ShadowProcess.killProcess(pid);
    }
}
